/*
 * Shows a preview of the widget filled with six hard-coded mock games instead of live scores.
 * onCreate builds the mock list and then a remote views factory that serves it. onStart renders
 * the widget layout through the widget display manager and inflates it into the inner panel. It
 * then fills the layout's list through an adapter that asks that factory for each row's
 * RemoteViews, so the widget layout and its rows draw from the same mockGames list.
 */
package com.sytezo.scoreswidget.activities.global_settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;

import com.sytezo.frameworks.utilities.ImageUtil;
import com.sytezo.scoreswidget.IScoresFactory;
import com.sytezo.scoreswidget.R;
import com.sytezo.scoreswidget.ScoresFactory;
import com.sytezo.scoreswidget.ScoresRemoteViewsFactory;
import com.sytezo.scoreswidget.managers.WidgetDisplayManager;
import com.sytezo.scoreswidget.model.CurrentSettings;
import com.sytezo.scoreswidget.model.Game;
import com.sytezo.scoreswidget.model.Games;
import com.sytezo.scoreswidget.model.MockGame;

public class QuickPreviewActivity extends Activity {
    /**
     * Filled once in onCreate; the preview factory copies from it and the adapter indexes it by
     * position.
     */
    private final Games mockGames = new Games();
    private final IScoresFactory factory = ScoresFactory.getInstance();
    private LinearLayout innerPanel;
    private ScoresRemoteViewsFactory remoteViewsFactory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_quickpreview);

        innerPanel = findViewById(R.id.quickPreviewInnerPanel);
        final var closeButton = (Button)findViewById(R.id.quickPreviewCloseButton);
        closeButton.setOnClickListener((v) -> finish());

        addGame(Game.GameState.IN_PROGRESS, true, "In Progress Game Example"    , "InProgress" , R.drawable.football    , R.drawable.football    , null, null, "21-9" , "18-12" , "H");
        addGame(Game.GameState.IN_PROGRESS, true, "Team Rank Example"           , "InProgress" , R.drawable.basketball  , R.drawable.basketball  , 5   , 20  , "10-1" , "5-6"   , null);
        addGame(Game.GameState.FINISHED   , true, "Finished Game Example"       , "Finished"   , R.drawable.baseball    , R.drawable.baseball    , null, null, "90-50", "83-57" , null);
        addGame(Game.GameState.FINISHED   , true, "<b>Away Team 8</b>  Home Team 6 - Final", "Finished", R.drawable.baseball , R.drawable.baseball    , null, null, "54-30", "60-24" , null);
        addGame(Game.GameState.SCHEDULED  , true, "Later Today Game Example"    , "Scheduled"  , R.drawable.football    , R.drawable.football    , null, null, "30-15", "20-25" , null);
        addGame(Game.GameState.SCHEDULED  , false, "Scheduled Game Example"     , "Scheduled"  , R.drawable.basketball  , R.drawable.basketball  , null, null, "30-15", "20-25" , null);

        // Created after all addGame calls, so the mock list is complete when the constructor calls
        // onDataSetChanged.
        remoteViewsFactory = new MockScoresRemoteViewsFactory(this, null, factory);
    }

    private void addGame(Game.GameState gameState, boolean enabled, String captionFormat, String gameStateCaption,
                         int homeImageRes, int visitorImageRes, Integer homeRank, Integer visitorRank,
                         String homeRecord, String visitorRecord, String possession)
    {
        var game = new MockGame(gameState, enabled);
        game.captionFormat = captionFormat;
        game.gameStateCaption = gameStateCaption;
        // Each logo is decoded from a drawable and stored in the game as a byte array.
        game.homeLogo = ImageUtil.getByteArrayFromBitmap(BitmapFactory.decodeResource(getResources(), homeImageRes));
        game.awayLogo = ImageUtil.getByteArrayFromBitmap(BitmapFactory.decodeResource(getResources(), visitorImageRes));
        game.homeTeamRank = homeRank;
        game.awayTeamRank = visitorRank;
        game.homeRecord = homeRecord;
        game.awayRecord = visitorRecord;
        game.possession = possession;
        mockGames.add(game);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Rebuilt on every start with a fresh CurrentSettings, so the preview reflects settings
        // changed while the activity was hidden.
        var rv = new RemoteViews(getPackageName(), R.layout.scores_widget_layout_v2);
        factory.getWidgetDisplayManager().updateRemoteView(
                rv,
                this,
                null,
                mockGames,
                -1,
                "12:00:00 PM",
                WidgetDisplayManager.UpdateWidgetType.AFTER_UPDATE,
                null,
                true,
                new CurrentSettings(this, factory),
                true,
                null, true
        );

        // Old views are removed first so a restart replaces the preview instead of stacking a
        // second copy.
        innerPanel.removeAllViews();
        innerPanel.addView(rv.apply(this, innerPanel));

        // The list belongs to the layout just inflated from the RemoteViews, so it is looked up in
        // innerPanel after apply.
        var listview = (ListView)innerPanel.findViewById(R.id.listView);

        var adapter = new GameArrayAdapter(this, 0, mockGames);
        listview.setAdapter(adapter);
    }

    class GameArrayAdapter extends ArrayAdapter<Game> {
        private final Context context;

        /**
         * The resource id 0 is never used for inflation because getView is overridden.
         */
        public GameArrayAdapter(Context context, int textViewResourceId, Games allGames) {
            super(context, textViewResourceId, allGames);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call builds a new view from the factory's RemoteViews for that position and
            // ignores convertView, so no row view is recycled.
            return remoteViewsFactory.getViewAt(position).apply(context, parent);
        }
    }

    class MockScoresRemoteViewsFactory extends ScoresRemoteViewsFactory {
        public MockScoresRemoteViewsFactory(Context context, Intent intent, IScoresFactory factory) {
            super(context, intent, factory);
            onDataSetChanged();
        }

        /**
         * Left empty, so preview rows carry no fill-in intent.
         */
        @Override protected void handleFillInIntent(RemoteViews rv, int position) {}

        // Uses the local mock games instead of loading real data.
        @Override protected void copyGames() {
            // Clear-then-add keeps the factory's list equal to mockGames on every data refresh, in
            // the same order the adapter uses.
            games.clear();
            games.addAll(mockGames);
        }
    }
}
