package net.mivorio.dev734430.app825240;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's playback service (placeholder: the playing part is written separately); the playlist
 * managers tell it about loaded and expanded playlists.
 */
public class AudioService extends Service {

    /** What the player is doing; the name is stored and broadcast. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** Called from a playlist manager's worker thread when a saved playlist was loaded. */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called from a playlist manager's worker thread with the playlist that was expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
