/*
 * Game whose state and today flag are fixed at construction. It overrides getGameState and the
 * one-argument isGameToday so that callers see these values whatever the fields hold; the
 * two-argument isGameToday is not overridden.
 */
package com.sytezo.scoreswidget.model;

import android.content.Context;

public class MockGame extends Game {

    private final GameState gameState;
    private final boolean gameToday;

    public MockGame(GameState gameState, boolean gameToday) {
        this.gameState = gameState;
        this.gameToday = gameToday;
    }

    @Override
    public GameState getGameState() {
        return this.gameState;
    }

    @Override
    public boolean isGameToday(Context context) {
        return gameToday;
    }
}
