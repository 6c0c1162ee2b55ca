/*
 * Answers which player to use; the context is taken but not read, and the answer never varies.
 */
package com.belvodor.lagudidikempotlengkap;

import android.content.Context;

/**
 * Player settings. No screen offers a choice of player, so the player type is always STREAM.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
