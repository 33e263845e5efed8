/*
 * Reads which player type the app uses from the private shared preferences file that also holds
 * the repeat and shuffle settings, and defaults to STREAM when nothing is stored.
 */
package com.cydevia.laguharrisj;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        // PlayerType.valueOf throws IllegalArgumentException if the stored string names no
        // constant, so only constant names may be written under PLAYER_TYPE.
        return PlayerType.valueOf(context.getSharedPreferences("com.cydevia.laguharrisj.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
