/*
 * Supplies the rows of a home-screen widget's game list. onDataSetChanged reads colours, sizes and
 * display switches from the factory's preferences manager. It builds the two date formats and then
 * copies this widget's games into the local games list. getViewAt and getLoadingView build each
 * row from those cached fields. These fields keep Java defaults (null colours, zero sizes) until
 * onDataSetChanged has run. The games list is only touched while holding lock, which copyGames
 * also takes, so a row is never built from a partly copied list.
 */
package com.sytezo.scoreswidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.sytezo.frameworks.utilities.ColorUtil;
import com.sytezo.frameworks.utilities.StackTraceUtil;
import com.sytezo.frameworks.utilities.StringUtil;
import com.sytezo.scoreswidget.model.Game;
import com.sytezo.scoreswidget.model.Games;
import com.sytezo.scoreswidget.util.ScoresWidgetConstants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ScoresRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private static final boolean USE_EMPTY_LOGO_CACHE = true;

    protected final Context context;
    protected final int appWidgetId;
    /**
     * Local copy of this widget's games; cleared and refilled only by copyGames, and read by
     * position in updateView.
     */
    protected final Games games = new Games();
    /**
     * Guards games; getCount, updateView and copyGames all synchronize on it.
     */
    private final Object lock = new Object();
    /**
     * Source of preferences, logging, the shared games list and the placeholder logo.
     */
    private final IScoresFactory factory;
    private int logoSizeInPixels;
    private boolean showSingleLogo;
    /**
     * Game colours are kept as strings because they are inserted straight into <font color='...'>
     * markup, unlike loadingTextColor and recordTextColor, which are applied as ints.
     */
    private String scheduledGameTextColor;
    private String laterTodayGameTextColor;
    private String inProgressGameTextColor;
    private String finishedGameTextColor;
    private String winningTeamTextColor;
    private boolean useCustomWinningTeamTextColor;
    private int loadingTextColor;
    private String teamRankTextColor;
    /**
     * Stored with its alpha passed through ColorUtil.updateAlpha with 255; the original alpha is
     * kept separately in teamRankBackgroundAlpha and applied through setImageAlpha.
     */
    private int teamRankBackgroundColor;
    private int teamRankBackgroundAlpha;
    private float recordRankTextSize;
    private int recordTextColor;
    /**
     * Placeholder shown for a missing logo and in the loading row; rebuilt in onDataSetChanged for
     * the current logo size.
     */
    private Bitmap emptyLogo;
    private boolean displayTeamRanks;
    private boolean displayTeamRecords;
    private SimpleDateFormat todayGamesDateFormat;
    private SimpleDateFormat futureGamesDateFormat;
    private float gameTextSize;

    public ScoresRemoteViewsFactory(Context context, Intent intent, IScoresFactory factory) {
        super();

        this.context = context;
        this.factory = factory;
        // Falls back to -1 when there is no intent and to INVALID_APPWIDGET_ID when the extra is
        // missing; it selects which widget's games and single-logo setting are used.
        appWidgetId = intent != null ? intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) : -1;
    }

    @Override
    public int getCount() {
        synchronized (lock) {
            return games.size();
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, consistent with hasStableIds returning false.
        return position;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // A fresh RemoteViews per call, so every per-row view state must be set by updateView.
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.scores_widget_list_item_14);
        updateView(position, view);
        return view;
    }

    /**
     * Fills one row in two phases: it reads the game into locals under the lock, then sets views
     * outside it. The locals' initial values are what a row shows when the position is out of
     * range, the game is null or reading throws: an empty caption in the later-today colour and
     * placeholder logos, with home placed on the right.
     */
    protected void updateView(int position, RemoteViews view) {

        String caption = "";
        String awayRecord = null;
        String homeRecord = null;
        int leftImageID;
        int rightImageID;
        int leftPossessionImageID;
        int rightPossessionImageID;
        Bitmap awayLogo = null;
        Bitmap homeLogo = null;
        int awayRankID;
        int homeRankID;
        int awayRecordID;
        int homeRecordID;
        int awayRankBackgroundID;
        int homeRankBackgroundID;
        int awayRankPanelID;
        int homeRankPanelID;
        String textColor = laterTodayGameTextColor;
        Integer awayTeamRank = null;
        Integer homeTeamRank = null;
        boolean gameFinished = false;
        String homeSide = "R";
        boolean homeOnLeft = true;
        boolean homeTeamHasPossession = false;
        boolean awayTeamHasPossession = false;

        synchronized (lock) {

            try {

                // Guards against positions that are stale after copyGames shrank the list; such
                // rows fall through to the defaults above.
                if (position >= 0 && position <= getCount() - 1) {

                    Game game = games.get(position);

                    if (game != null) {

                        caption = game.getHtmlDisplayCaption(context, todayGamesDateFormat, futureGamesDateFormat);

                        textColor = getGameTextColor(game);

                        homeLogo = game.getHomeLogoAsBitmap(logoSizeInPixels, logoSizeInPixels);
                        awayLogo = game.getAwayLogoAsBitmap(logoSizeInPixels, logoSizeInPixels);

                        // homeOnLeft only matters in single-logo mode; the two-logo layout is
                        // driven by homeSide instead.
                        homeOnLeft = game.home;
                        // Possession is coded as "H" for the home team and "A" for away; any other
                        // value, or null, shows no indicator.
                        homeTeamHasPossession = game.possession != null && game.possession.equals("H");
                        awayTeamHasPossession = game.possession != null && game.possession.equals("A");

                        awayTeamRank = game.awayTeamRank;
                        homeTeamRank = game.homeTeamRank;

                        // Prefer series records when both are present and non-empty
                        if (StringUtil.hasValue(game.homeSeriesRecord) && StringUtil.hasValue(game.awaySeriesRecord) && !game.homeSeriesRecord.equals("0-0") && !game.awaySeriesRecord.equals("0-0")) {
                            // For example, series records "2-1" and "1-2" win over the season
                            // records, but if either side is "0-0" or empty both season records
                            // are used, so the two sides never mix kinds.
                            homeRecord = game.homeSeriesRecord;
                            awayRecord = game.awaySeriesRecord;
                        } else {
                            homeRecord = game.homeRecord;
                            awayRecord = game.awayRecord;
                        }

                        if (StringUtil.hasValue(game.homeSide)) {
                            homeSide = game.homeSide;
                        }

                        gameFinished = game.finished();
                    } else {
                        factory.getLogManager().logToFile(context, String.format("GetViewAt %s: Game is null", position));
                    }
                } else {
                    factory.getLogManager().logToFile(context, String.format("GetViewAt %s: Index is out of range (0 to %s is current range)", position, getCount() - 1));
                }
            } catch (Exception ex) {
                // The exception is only logged; the row is still rendered with whatever locals
                // were set before the failure.
                factory.getLogManager().logToFile(context, String.format("GetViewAt %s Exception:\n%s", position, StackTraceUtil.getStackTrace(ex)));
            }
        }

        // A game without a logo bitmap still gets an image of the expected size.
        if (homeLogo == null) {
            homeLogo = getEmptyLogo();
        }

        if (awayLogo == null) {
            awayLogo = getEmptyLogo();
        }

        // The whole caption is wrapped in the state colour chosen by getGameTextColor.
        String captionHtml = String.format("<font color='%s'>%s</font>", textColor, caption);

        if (useCustomWinningTeamTextColor && gameFinished) {
            // The bold run marks the winning team: "A <b>B</b>" becomes "<font color='T'>A
            // </font><font color='W'><b>B</b></font><font color='T'>…", closing the state colour,
            // colouring the bold text with the winning colour, then reopening the state colour.
            captionHtml = captionHtml.replaceAll("<b>", String.format("</font><font color='%s'><b>", winningTeamTextColor)).replaceAll("</b>", String.format("</b></font><font color='%s'>", textColor));
        }

        // Adds 4dp above the first row and below the last; at density 2.0 that is 8 px. With a
        // single row, position 0 matches the first branch only, so it gets top padding alone.
        if (position == 0 || position == getCount() - 1) {
            int padding = Math.round(4.0f * context.getResources().getDisplayMetrics().density);

            if (position == 0) {
                view.setViewPadding(R.id.listViewRowPadding, 0, padding, 0, 0);
            } else if (position == getCount() - 1) {
                view.setViewPadding(R.id.listViewRowPadding, 0, 0, 0, padding);
            }

        }

        view.setTextViewText(R.id.caption, Html.fromHtml(captionHtml, Html.FROM_HTML_MODE_LEGACY));
        // TextView.setTextSize(float) takes the value in scaled pixels.
        view.setFloat(R.id.caption, "setTextSize", gameTextSize);

        view.setViewVisibility(R.id.rightTeamIcon, showSingleLogo ? View.GONE : View.VISIBLE);

        if (showSingleLogo) {
            // Single-logo mode uses only the left slot, showing the home logo when the game says
            // home is on the left and otherwise the away logo.
            view.setImageViewBitmap(R.id.leftTeamIcon, homeOnLeft ? homeLogo : awayLogo);
            // The left indicator shows only when the team whose logo is displayed has possession.
            view.setViewVisibility(R.id.footballPossessionLeft, (homeOnLeft && homeTeamHasPossession) || (!homeOnLeft && awayTeamHasPossession) ? View.VISIBLE : View.GONE);
            view.setViewVisibility(R.id.footballPossessionRight, View.GONE);

            handleTeamRank(view, homeOnLeft ? homeTeamRank : awayTeamRank, R.id.leftTeamRankLabel, R.id.leftTeamRankBackground, R.id.leftTeamRankPanel);
            view.setViewVisibility(R.id.rightTeamRankPanel, View.GONE);

            // Records are hidden in single-logo mode regardless of displayTeamRecords.
            view.setViewVisibility(R.id.rightTeamRecord, View.GONE);
            view.setViewVisibility(R.id.leftTeamRecord, View.GONE);
        } else {
            // "L" keeps home on the left widgets; any other value, including the "R" default,
            // swaps them. In the swapped branch leftImageID names the right icon, so the left* IDs
            // always carry the home team and the right* IDs the away team.
            if (homeSide.equals("L")) {
                leftImageID = R.id.leftTeamIcon;
                rightImageID = R.id.rightTeamIcon;
                leftPossessionImageID = R.id.footballPossessionLeft;
                rightPossessionImageID = R.id.footballPossessionRight;
                homeRankID = R.id.leftTeamRankLabel;
                awayRankID = R.id.rightTeamRankLabel;
                homeRankBackgroundID = R.id.leftTeamRankBackground;
                awayRankBackgroundID = R.id.rightTeamRankBackground;
                homeRankPanelID = R.id.leftTeamRankPanel;
                awayRankPanelID = R.id.rightTeamRankPanel;
                homeRecordID = R.id.leftTeamRecord;
                awayRecordID = R.id.rightTeamRecord;
            } else {
                leftImageID = R.id.rightTeamIcon;
                rightImageID = R.id.leftTeamIcon;
                leftPossessionImageID = R.id.footballPossessionRight;
                rightPossessionImageID = R.id.footballPossessionLeft;
                homeRankID = R.id.rightTeamRankLabel;
                awayRankID = R.id.leftTeamRankLabel;
                homeRankBackgroundID = R.id.rightTeamRankBackground;
                awayRankBackgroundID = R.id.leftTeamRankBackground;
                homeRankPanelID = R.id.rightTeamRankPanel;
                awayRankPanelID = R.id.leftTeamRankPanel;
                homeRecordID = R.id.rightTeamRecord;
                awayRecordID = R.id.leftTeamRecord;
            }

            view.setImageViewBitmap(leftImageID, homeLogo);
            view.setImageViewBitmap(rightImageID, awayLogo);
            view.setViewVisibility(leftPossessionImageID, homeTeamHasPossession ? View.VISIBLE : View.GONE);
            view.setViewVisibility(rightPossessionImageID, awayTeamHasPossession ? View.VISIBLE : View.GONE);

            handleTeamRank(view, homeTeamRank, homeRankID, homeRankBackgroundID, homeRankPanelID);
            handleTeamRank(view, awayTeamRank, awayRankID, awayRankBackgroundID, awayRankPanelID);

            handleTeamRecord(view, homeRecord, homeRecordID);
            handleTeamRecord(view, awayRecord, awayRecordID);
        }

        // Done last, so every row, including a default-filled one, reports its position on click.
        handleFillInIntent(view, position);
    }

    /**
     * Attaches the row position under EXTRA_GAMEINDEX; the platform merges this fill-in intent
     * into the list's click template, so the click handler can look the game up by index.
     */
    protected void handleFillInIntent(RemoteViews view, int position) {
        Intent fillInIntent = new Intent();

        Bundle extras = new Bundle();
        extras.putInt(ScoresWidgetConstants.EXTRA_GAMEINDEX, position);
        fillInIntent.putExtras(extras);

        view.setOnClickFillInIntent(R.id.listViewRow, fillInIntent);
    }

    /**
     * Shows the rank only when ranks are displayed on top of logos and the game has one. The
     * background image is tinted with the opaque rank colour, and the stored alpha is applied
     * separately. Otherwise the whole panel is hidden.
     */
    private void handleTeamRank(RemoteViews view, Integer rank, int rankID, int rankBackgroundID, int rankPanelID) {
        if (displayTeamRanks && rank != null) {
            view.setTextViewText(rankID, Html.fromHtml(String.format("<font color='%s'>%s</font>", teamRankTextColor, String.valueOf(rank.intValue())), Html.FROM_HTML_MODE_LEGACY));
            view.setFloat(rankID, "setTextSize", recordRankTextSize);
            view.setInt(rankBackgroundID, "setColorFilter", teamRankBackgroundColor);
            view.setInt(rankBackgroundID, "setImageAlpha", teamRankBackgroundAlpha);
            view.setViewVisibility(rankPanelID, View.VISIBLE);
        } else {
            view.setViewVisibility(rankPanelID, View.GONE);
        }
    }

    /**
     * Hides the record when records are switched off, when it is empty, or when it is "0-0".
     */
    private void handleTeamRecord(RemoteViews view, String record, int recordID) {
        if (displayTeamRecords && StringUtil.hasValue(record) && !record.equals("0-0")) {
            view.setTextViewText(recordID, record);
            view.setTextColor(recordID, recordTextColor);
            view.setFloat(recordID, "setTextSize", recordRankTextSize);
            view.setViewVisibility(recordID, View.VISIBLE);
        } else {
            view.setViewVisibility(recordID, View.GONE);
        }
    }

    private Bitmap getEmptyLogo() {
        return emptyLogo;
    }

    @Override
    public int getViewTypeCount() {
        // Every data row uses the same layout; the loading row has its own layout, which the
        // platform handles apart from this count.
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Shown while a real row is being built: the caption uses the scheduled colour as an int, and
     * both logo slots show placeholders.
     */
    @Override
    public RemoteViews getLoadingView() {
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.scores_widget_list_item_loading);

        view.setFloat(R.id.caption, "setTextSize", gameTextSize);
        view.setTextColor(R.id.caption, loadingTextColor);

        view.setImageViewBitmap(R.id.leftTeamIcon, getEmptyLogo());
        view.setImageViewBitmap(R.id.rightTeamIcon, getEmptyLogo());

        return view;
    }

    @Override
    public void onCreate() {

    }

    /**
     * Reloads every setting on each refresh, so preference changes take effect on the next data
     * update. The order matters: logo size is read before emptyLogo is built, and copyGames runs
     * last.
     */
    @Override
    public void onDataSetChanged() {

        logoSizeInPixels = factory.getPreferencesManager().getLogoSizeInPixels(context);
        showSingleLogo = factory.getPreferencesManager().getShowSingleLogo(context, appWidgetId);
        gameTextSize = factory.getPreferencesManager().getGameTextSize(context);
        scheduledGameTextColor = factory.getPreferencesManager().getGameTextColorAsString(context, ScoresWidgetConstants.GameStateColor.SCHEDULED);
        laterTodayGameTextColor = factory.getPreferencesManager().getGameTextColorAsString(context, ScoresWidgetConstants.GameStateColor.LATER_TODAY);
        inProgressGameTextColor = factory.getPreferencesManager().getGameTextColorAsString(context, ScoresWidgetConstants.GameStateColor.IN_PROGRESS);
        finishedGameTextColor = factory.getPreferencesManager().getGameTextColorAsString(context, ScoresWidgetConstants.GameStateColor.FINISHED);
        // Same scheduled colour as above, but as an int for setTextColor on the loading row.
        loadingTextColor = factory.getPreferencesManager().getGameTextColor(context, ScoresWidgetConstants.GameStateColor.SCHEDULED);

        emptyLogo = factory.getEmptyLogo(logoSizeInPixels);

        teamRankTextColor = factory.getPreferencesManager().getTeamRankTextColor(context);
        teamRankBackgroundColor = factory.getPreferencesManager().getTeamRankBackgroundColor(context);
        // The alpha must be read before the colour is overwritten; for 0x80FF0000 this stores 128.
        teamRankBackgroundAlpha = Color.alpha(teamRankBackgroundColor);
        teamRankBackgroundColor = ColorUtil.updateAlpha(teamRankBackgroundColor, 255);
        recordRankTextSize = factory.getPreferencesManager().getRankRecordTextSize(context);
        // Ranks appear only for the on-top-of-logo display type; any other type hides the rank
        // panels.
        displayTeamRanks = factory.getPreferencesManager().getTeamRankDisplayType(context) == ScoresWidgetConstants.TEAMRANKDISPLAY_ONTOPOFTEAMLOGO;
        displayTeamRecords = factory.getPreferencesManager().getDisplayTeamRecords(context);
        recordTextColor = factory.getPreferencesManager().getRecordTextColor(context);
        useCustomWinningTeamTextColor = factory.getPreferencesManager().getBooleanSetting(context, R.string.useCustomWinningTeamTextColorKey, R.bool.useCustomWinningTeamTextColorDefault);
        winningTeamTextColor = factory.getPreferencesManager().getGameTextColorAsString(context, ScoresWidgetConstants.GameStateColor.WINNING_TEAM);

        // "M/d" and the "h:mm a" below remain the patterns when the system format is not a
        // SimpleDateFormat.
        SimpleDateFormat localeDateFormat = new SimpleDateFormat("M/d", Locale.US);
        DateFormat systemDateTimeFormat = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());

        // Use the system date pattern with the year part removed
        if (systemDateTimeFormat instanceof SimpleDateFormat) {
            // Removes the year letters plus any non-letters around them: "M/d/yyyy" becomes "M/d",
            // "yyyy-MM-dd" becomes "MM-dd" and "d.M.yyyy" becomes "d.M".
            localeDateFormat.applyPattern(((SimpleDateFormat) systemDateTimeFormat).toPattern().replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", ""));
        }

        SimpleDateFormat localeTimeFormat = new SimpleDateFormat("h:mm a", Locale.US);
        systemDateTimeFormat = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());

        if (systemDateTimeFormat instanceof SimpleDateFormat) {
            localeTimeFormat.applyPattern(((SimpleDateFormat) systemDateTimeFormat).toPattern());
        }

        // Both formats use Locale.US, so the literal "Today," and the day-name abbreviation from
        // "E" are English. The future pattern reads like "E M/d, h:mm a" with the system-derived
        // date and time parts.
        todayGamesDateFormat = new SimpleDateFormat(String.format("'Today,' %s", localeTimeFormat.toPattern()), Locale.US);
        futureGamesDateFormat = new SimpleDateFormat(String.format("E %s',' %s", localeDateFormat.toPattern(), localeTimeFormat.toPattern()), Locale.US);

        // Runs after all settings and formats are ready, so rows built from the new list use the
        // new values.
        copyGames();
    }

    /**
     * Clears and refills under the lock so readers see either the old list or the complete new
     * one; the shared list filters by appWidgetId.
     */
    protected void copyGames() {
        synchronized (lock) {
            games.clear();
            factory.getGamesList().copyTo(context, appWidgetId, games);
            factory.getLogManager().logToFile(context, String.format("Listview update message received: Preparing to display %s %s", games.size(), games.size() == 1 ? "game" : "games"));
        }
    }

    /**
     * A scheduled game uses the later-today colour when it is today and the scheduled colour
     * otherwise. Any state other than scheduled, in progress or finished also gets the scheduled
     * colour.
     */
    public String getGameTextColor(Game game) {
        switch (game.getGameState()) {
            case SCHEDULED:
                return !game.isGameToday(context) ? scheduledGameTextColor : laterTodayGameTextColor;
            case IN_PROGRESS:
                return inProgressGameTextColor;
            case FINISHED:
                return finishedGameTextColor;
            default:
                return scheduledGameTextColor;
        }
    }

    @Override
    public void onDestroy() {

    }
}
