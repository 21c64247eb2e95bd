/*
 * Reads the stored player type from the app's private preferences, falling back to STREAM when
 * none is stored or the stored name matches no PlayerType constant.
 */
package net.mivorio.dev734430.app825240;

import android.content.Context;

/**
 * The app's playback preferences.
 */
public final class PodcastPreferences {

    static final String PREFERENCES = "net.mivorio.dev734430.app825240.PodcastPreferences";
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            // valueOf needs the exact constant name and throws IllegalArgumentException on any
            // other text.
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
