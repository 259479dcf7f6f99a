/*
 * Reads the player type stored by name under player_type, falling back to STREAM when none is
 * stored.
 */
package com.valdedor.bara;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the default shared preferences.
 */
class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "player_type";

    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored name is not a PlayerType constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
