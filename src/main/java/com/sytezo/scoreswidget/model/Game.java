/*
 * Models one game: teams, scores, logos, start time, a state caption and a display caption format.
 * State checks compare the caption case-insensitively against the three GAMESTATE strings.
 * highlight and justFinished also look at previousData, an earlier snapshot of the same game, to
 * catch the moment it turns final. getGameState folds these checks into the GameState enum. clone
 * copies every field except previousData, which it leaves null.
 */
package com.sytezo.scoreswidget.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.sytezo.frameworks.utilities.ImageUtil;
import com.sytezo.frameworks.utilities.StringUtil;
import com.sytezo.scoreswidget.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Game implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Captions are matched case-insensitively in inProgress and finished; any caption other than
     * in progress or finished ends up as SCHEDULED in getGameState.
     */
    public static final String GAMESTATE_SCHEDULED = "Scheduled";
    public static final String GAMESTATE_INPROGRESS = "InProgress";
    public static final String GAMESTATE_FINISHED = "Finished";
    public static final String POSSESSION_AWAY = "A";
    public static final String POSSESSION_HOME = "H";

    public enum GameState {
        SCHEDULED,
        IN_PROGRESS,
        FINISHED;

    }

    public String sportID;
    public String gameID;
    public String homeTeamID;
    public String awayTeamID;
    public String homeSpeechName;
    public String awaySpeechName;
    public String homeLogoUrl;
    public byte[] homeLogo = null;
    public String awayLogoUrl;
    public byte[] awayLogo = null;
    public Date dateAndTimeUtc;
    /**
     * True when the user's team is the home side; it picks the speech name in
     * getYourTeamSpeechName and must match in the sameGame fallback.
     */
    public boolean home = true;
    public String gameStateCaption;
    public String captionFormat;
    public String speechCaption;
    /**
     * Used only to detect the change to finished. Being transient, it is null after
     * deserialization, and clone sets it to null as well.
     */
    public transient Game previousData = null;
    public int homeScore;
    public int awayScore;
    public String speechTeam;
    public String gameUrl;
    public String possession = null;
    public String homeSeriesRecord = null;
    public String awaySeriesRecord = null;

    public String homeSide = null;
    public Integer homeTeamRank = null;
    public Integer awayTeamRank = null;
    public String homeRecord = null;
    public String awayRecord = null;
    public String data = null;

    /**
     * Matches on gameID when both games have one. Otherwise sport, both team ids and the home flag
     * must match, and this game's scores must be at least the other's. For example, 3-2 against
     * 2-2 matches, but 2-2 against 3-2 does not.
     */
    public boolean sameGame(Game game) {
        if (StringUtil.hasValue(this.gameID) && StringUtil.hasValue(game.gameID)) {
            return this.gameID.equalsIgnoreCase(game.gameID);
        }

        return sportID.equalsIgnoreCase(game.sportID) &&
                homeTeamID.equalsIgnoreCase(game.homeTeamID) &&
                awayTeamID.equalsIgnoreCase(game.awayTeamID) &&
                home == game.home &&
                homeScore >= game.homeScore &&
                awayScore >= game.awayScore;
    }

    /**
     * A scheduled game counts only when includeScheduledGames is set and its start time has been
     * reached. A scheduled game with no start time is never in progress.
     */
    public boolean inProgress(boolean includeScheduledGames) {
        if (gameStateCaption == null) {
            return false;
        }

        if (gameStateCaption.equalsIgnoreCase(GAMESTATE_INPROGRESS)) {
            return true;
        }

        if (includeScheduledGames && gameStateCaption.equalsIgnoreCase(GAMESTATE_SCHEDULED)) {
            if (dateAndTimeUtc == null) {
                return false;
            }

            // compareTo >= 0 means now is at or after the start, so a game exactly at its start
            // time already counts.
            return new Date().compareTo(dateAndTimeUtc) >= 0;
        }

        return false;
    }

    public boolean finished() {
        if (gameStateCaption == null) {
            return false;
        }

        return gameStateCaption.equalsIgnoreCase(GAMESTATE_FINISHED);
    }

    /**
     * True for anything inProgress(true) accepts. A finished game is true only while previousData
     * is not yet finished, so it is highlighted once when it goes final; a finished game with no
     * previousData is not highlighted.
     */
    public boolean highlight() {
        if (inProgress(true)) {
            return true;
        }

        if (finished()) {
            //define highlight as the moment at which game goes final, not while it stays final
            if (previousData == null) {
                return false;
            }
            return !previousData.finished();
        }

        return false;
    }

    /**
     * Same transition test as the finished branch of highlight, but games still in progress give
     * false.
     */
    public boolean justFinished() {
        if (finished()) {
            if (previousData == null) {
                return false;
            }
            return !previousData.finished();
        }

        return false;
    }

    /*
     * format the caption to be shown in scores.  also handle date and time within the caption format if necessary
     */
    public String getHtmlDisplayCaption(Context context, SimpleDateFormat gameTodayCaptionFormat, SimpleDateFormat gameWeekCaptionFormat) {
        //format the string
        String formattedCaption = captionFormat.replace("Bottom", "Btm");
        // The {GDT} token becomes the start time, formatted with the today format when isGameToday
        // holds and with the week format otherwise.
        if (formattedCaption.contains("{GDT}")) {
            String formattedDate;
            if (isGameToday(context)) {
                formattedDate = gameTodayCaptionFormat.format(dateAndTimeUtc);
            }
            else {
                formattedDate = gameWeekCaptionFormat.format(dateAndTimeUtc);
            }

            formattedCaption = formattedCaption.replace("{GDT}", formattedDate);
        }

        // replaceAll uses a regex, and each non-overlapping pair of spaces becomes two &nbsp;
        // entities so HTML keeps the gap. "Top  7th" becomes "Top&nbsp;&nbsp;7th", while a run of
        // three spaces keeps its last space plain.
        formattedCaption = formattedCaption.replaceAll("  ", "&nbsp;&nbsp;");
        return formattedCaption;
    }

    /**
     * The day window runs from the resource hour on the given calendar's date to that hour on the
     * next day, with smaller fields zeroed. The result is true only if the given now is strictly
     * after the window start and the game is strictly inside it. With an hour of 4 and now at
     * 10:00 on day D, the window is D 04:00 to D+1 04:00, so a game at D+1 02:00 is today. If now
     * is 03:00 on D, the first check fails and no game is today.
     */
    public boolean isGameToday(Context context, Calendar gameTimeTodayHourMinute) {
        int hour = context.getResources().getInteger(R.integer.isGameTodayHour);

        Calendar start = (Calendar)gameTimeTodayHourMinute.clone();
        start.set(Calendar.HOUR_OF_DAY, hour);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);

        Calendar gameCal = Calendar.getInstance();
        gameCal.setTime(this.dateAndTimeUtc);

        Calendar end = (Calendar)gameTimeTodayHourMinute.clone();
        end.add(Calendar.DAY_OF_YEAR, 1);
        end.set(Calendar.HOUR_OF_DAY, hour);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);

        return gameTimeTodayHourMinute.after(start) && gameCal.after(start) && gameCal.before(end);
    }

    //get if the game is today, using the configured start hour of the day
    public boolean isGameToday(Context context) {
        return isGameToday(context, Calendar.getInstance());
    }

    /**
     * Scales the stored home logo bytes to the requested size through ImageUtil.
     */
    public Bitmap getHomeLogoAsBitmap(int width, int height) {
        return ImageUtil.getScaledBitmap(this.homeLogo, width, height);
    }

    public Bitmap getAwayLogoAsBitmap(int width, int height) {
        return ImageUtil.getScaledBitmap(this.awayLogo, width, height);
    }

    public String getYourTeamSpeechName() {
        return (this.home ? this.homeSpeechName : this.awaySpeechName);
    }

    /**
     * highlight is checked first, so two cases report IN_PROGRESS: scheduled games past their
     * start, and a game that went final since previousData. Only a finished game without that
     * transition reports FINISHED.
     */
    public GameState getGameState() {
        if (this.highlight()) {
            return GameState.IN_PROGRESS;
        }
        else if (this.finished()) {
            return GameState.FINISHED;
        }
        else {
            // return scheduled if state is anything other than inprogress/finished (could be a delay or something)
            return GameState.SCHEDULED;
        }
    }

    /**
     * Logo arrays and the start Date are copied, so the clone does not share them with the
     * original; strings and rank Integers are shared.
     */
    @Override
    public Game clone() {
        Game clonedGame = new Game();

        clonedGame.gameID = this.gameID;
        clonedGame.homeTeamID = this.homeTeamID;
        clonedGame.awayTeamID = this.awayTeamID;
        clonedGame.homeSpeechName = this.homeSpeechName;
        clonedGame.awaySpeechName = this.awaySpeechName;
        clonedGame.homeLogoUrl = this.homeLogoUrl;
        clonedGame.awayLogoUrl = this.awayLogoUrl;
        clonedGame.homeLogo = (this.homeLogo != null ? this.homeLogo.clone() : null);
        clonedGame.awayLogo = (this.awayLogo != null ? this.awayLogo.clone() : null);
        clonedGame.home = this.home;
        clonedGame.dateAndTimeUtc = (this.dateAndTimeUtc != null ? new Date(this.dateAndTimeUtc.getTime()) : null);
        clonedGame.sportID = this.sportID;
        clonedGame.gameStateCaption = this.gameStateCaption;
        clonedGame.captionFormat = this.captionFormat;
        clonedGame.speechCaption = this.speechCaption;
        clonedGame.homeScore = this.homeScore;
        clonedGame.awayScore = this.awayScore;
        clonedGame.previousData = null;
        clonedGame.speechTeam = this.speechTeam;
        clonedGame.gameUrl = this.gameUrl;
        clonedGame.possession = this.possession;
        clonedGame.homeTeamRank = this.homeTeamRank;
        clonedGame.awayTeamRank = this.awayTeamRank;
        clonedGame.homeRecord = this.homeRecord;
        clonedGame.awayRecord = this.awayRecord;

        clonedGame.homeSide = this.homeSide;
        clonedGame.homeSeriesRecord = this.homeSeriesRecord;
        clonedGame.awaySeriesRecord = this.awaySeriesRecord;
        clonedGame.data = this.data;

        return clonedGame;
    }

    /**
     * Returns an empty string, so logging or concatenating a Game shows none of its fields.
     */
    @Override
    public String toString() {
        return "";
    }
}
