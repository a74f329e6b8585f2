/*
 * Drives the RemoteViewsFactory that fills the widget's list and checks each row: caption text and
 * colour spans, team logos, records, ranks and the football possession marker. One test gets its
 * games through a full update. The other writes two crafted games straight to the cache, then
 * changes display preferences and calls onDataSetChanged so the factory reloads before rows are
 * read again. Each row's RemoteViews is applied to a FrameLayout to get a real view. Helpers then
 * read text only when shown, the colour span at a caption index, and one logo pixel.
 */
package com.sytezo.scoreswidget;

import static com.sytezo.scoreswidget.CachedGames.game;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.sytezo.frameworks.utilities.ImageUtil;
import com.sytezo.scoreswidget.model.Game;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WidgetRowsTest extends ScoresTestBase {

    @Test
    public void rowsShowTheUpdatedGames() {
        setIgnoringBatteryOptimizations(true);
        int id = addWidget();
        selectTeams(id, "nfl", "LAK");
        factory.getScoresServiceManager().updateNow(context, "User clicked widget");
        runStartedIntentService();

        // rows builds a new factory and loads its data once before counting.
        RemoteViewsFactory rows = rows(id);
        assertEquals(2, rows.getCount());
        // by start time: Lakeside at Granite Ridge (final), then Bayport at Lakeside (live, home ball)
        View live = row(rows, 1);
        // The caption separates the teams with two non-breaking spaces.
        assertEquals("Bayport 14\u00a0\u00a0Lakeside 21 - 3rd Qtr 8:40", shown(live, R.id.caption));
        // Index 3 falls inside the first team name, so it reads the game's state colour:
        // in-progress for the live row, finished for row 0.
        assertEquals(context.getColor(R.color.inProgressGameTextColor), colourAt(live, 3));
        assertEquals(context.getColor(R.color.finishedGameTextColor), colourAt(row(rows, 0), 3));
        // Lakeside is at home and drawn on the right, so its logo, record and possession marker
        // are all on the right.
        assertEquals(logo("LAK"), pixel(live, R.id.rightTeamIcon));
        assertEquals(logo("BAY"), pixel(live, R.id.leftTeamIcon));
        assertEquals("8-3", shown(live, R.id.rightTeamRecord));
        assertEquals("6-5", shown(live, R.id.leftTeamRecord));
        assertEquals(View.VISIBLE, live.findViewById(R.id.footballPossessionRight).getVisibility());
        assertEquals(View.GONE, live.findViewById(R.id.footballPossessionLeft).getVisibility());
        // a row asked for past the end is drawn blank
        assertEquals("", shown(row(rows, 2), R.id.caption));
    }

    @Test
    public void rowRulesFollowTheDisplaySettings() {
        // home on the left with its rank and series records, away logo missing
        Game home = game("nfl", "BAY", "LAK", "InProgress", 7, 14);
        // homeSide L puts the home team on the left, so its red logo, rank 4 and the home
        // possession marker show on the left, and the missing away logo gives a 0 pixel on the
        // right.
        home.homeSide = "L";
        home.possession = "H";
        home.homeTeamRank = 4;
        home.homeSeriesRecord = "2-1";
        home.awaySeriesRecord = "1-2";
        home.homeRecord = "8-3";
        home.awayRecord = "6-5";
        home.homeLogo = png(Color.RED);
        // the followed team is away; a "0-0" series falls back to records, a "0-0" record is hidden
        Game away = game("nfl", "GRA", "OLD", "Finished", 10, 3);
        // The markup in captionFormat is kept in the caption; later, index 2 falls in the bold
        // winning home text and index 14 further on, outside it.
        away.captionFormat = "<b>Granite 10</b>  Old Mill 3 - Final";
        // home false marks the followed team as away, so single-logo mode later shows the away
        // team's blue logo and rank 9.
        away.home = false;
        away.possession = "H";
        away.awayTeamRank = 9;
        away.homeSeriesRecord = "0-0";
        away.awaySeriesRecord = "1-0";
        away.homeRecord = "2-9";
        away.awayRecord = "0-0";
        away.awayLogo = png(Color.BLUE);
        // Writes these two games for widget id 7 straight to the cache, with no update run.
        CachedGames.write(context, CachedGames.response(5, 7, home, away));
        RemoteViewsFactory rows = rows(7);

        View a = row(rows, 0), b = row(rows, 1);
        assertEquals(Color.RED, pixel(a, R.id.leftTeamIcon));
        assertEquals(0, pixel(a, R.id.rightTeamIcon));
        assertEquals(View.VISIBLE, a.findViewById(R.id.footballPossessionLeft).getVisibility());
        assertEquals("4", shown(a, R.id.leftTeamRankLabel));
        // The away team in row a has no rank set here, so its rank panel is gone.
        assertEquals(View.GONE, a.findViewById(R.id.rightTeamRankPanel).getVisibility());
        assertEquals("2-1", shown(a, R.id.leftTeamRecord));
        assertEquals("1-2", shown(a, R.id.rightTeamRecord));
        assertEquals(Color.BLUE, pixel(b, R.id.leftTeamIcon));
        assertEquals(View.VISIBLE, b.findViewById(R.id.footballPossessionRight).getVisibility());
        assertEquals("9", shown(b, R.id.leftTeamRankLabel));
        assertEquals(View.GONE, b.findViewById(R.id.rightTeamRankPanel).getVisibility());
        // In row b the away team is on the left, so the home record 2-9 shows on the right and the
        // away record 0-0 leaves the left one hidden.
        assertEquals("2-9", shown(b, R.id.rightTeamRecord));
        assertNull(shown(b, R.id.leftTeamRecord));
        assertEquals(context.getColor(R.color.finishedGameTextColor), colourAt(b, 2));

        // single logo: the followed team's logo, rank and possession; winner in its own colour
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.showSingleLogoKey), true)
                .putBoolean(context.getString(R.string.useCustomWinningTeamTextColorKey), true).commit();
        // onDataSetChanged rereads the settings, so rows built after it follow the new
        // preferences.
        rows.onDataSetChanged();
        a = row(rows, 0);
        b = row(rows, 1);
        assertEquals(Color.RED, pixel(a, R.id.leftTeamIcon));
        assertEquals(View.GONE, a.findViewById(R.id.rightTeamIcon).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.footballPossessionLeft).getVisibility());
        // In single-logo mode both record views are hidden.
        assertNull(shown(a, R.id.leftTeamRecord));
        assertNull(shown(a, R.id.rightTeamRecord));
        assertEquals(Color.BLUE, pixel(b, R.id.leftTeamIcon));
        assertEquals("9", shown(b, R.id.leftTeamRankLabel));
        // The possession belongs to the home team, which single-logo mode does not show in row b,
        // so the marker is gone.
        assertEquals(View.GONE, b.findViewById(R.id.footballPossessionLeft).getVisibility());
        assertEquals(context.getColor(R.color.winningTeamTextColorDefault), colourAt(b, 2));
        // With custom winning colour on, the winner's text takes the winning colour while the rest
        // keeps the finished colour.
        assertEquals(context.getColor(R.color.finishedGameTextColor), colourAt(b, 14));

        // rank display type 2 leaves the ranks to the server's names
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.teamRankDisplayTypeKey), "2").commit();
        rows.onDataSetChanged();
        assertEquals(View.GONE, row(rows, 1).findViewById(R.id.leftTeamRankPanel).getVisibility());
    }

    private RemoteViewsFactory rows(int appWidgetId) {
        RemoteViewsFactory rows = Robolectric.buildService(ScoresRemoteViewsService.class).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        rows.onDataSetChanged();
        return rows;
    }

    private View row(RemoteViewsFactory rows, int position) {
        // Inflates the RemoteViews into a real view tree so findViewById and visibility checks
        // work.
        return rows.getViewAt(position).apply(context, new FrameLayout(context));
    }

    /** The text of a shown view, null when it is hidden. */
    private static String shown(View row, int id) {
        TextView view = row.findViewById(id);
        // A view counts as hidden when it or its direct parent is not VISIBLE, since records and
        // ranks can be hidden through their panels.
        return view.getVisibility() == View.VISIBLE && ((View) view.getParent()).getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static int colourAt(View row, int index) {
        Spanned caption = (Spanned) ((TextView) row.findViewById(R.id.caption)).getText();
        // Takes the first ForegroundColorSpan covering the one character at index; if no span
        // covers it, the array is empty and this throws.
        return caption.getSpans(index, index + 1, ForegroundColorSpan.class)[0].getForegroundColor();
    }

    /** A pixel of the shown logo: the stand-in draws each team's logo in one colour from its id. */
    private static int pixel(View row, int id) {
        ImageView view = row.findViewById(id);
        // Pixel (1,1) lies inside even the 4 by 4 bitmaps png makes.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1);
    }

    private static int logo(String teamID) {
        // Opaque alpha plus the low 24 bits of the team id's String hash; the rows test expects
        // fetched logos in exactly this colour.
        return 0xFF000000 | (teamID.hashCode() & 0xFFFFFF);
    }

    private static byte[] png(int colour) {
        // A 4 by 4 bitmap in one colour, turned into bytes the way game logos are stored.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return ImageUtil.getByteArrayFromBitmap(bitmap);
    }
}
