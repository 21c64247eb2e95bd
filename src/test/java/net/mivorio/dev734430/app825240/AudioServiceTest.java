/*
 * Drives a bound AudioService with intents passed straight to onStartCommand, idling the main
 * looper after each so that posted work runs. ShadowMediaPlayer stands in for the decoder: two.ogg
 * is given a 4000 ms duration, and a missing file is made to throw. Error broadcasts are recorded
 * as short strings. Each test starts from a three-track playlist: one asset and two http files.
 */
package net.mivorio.dev734430.app825240;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String BASE = "http://localhost/files/";
    /**
     * The playlist id that the playlist is built with and that PLAYLIST_ID carries in the load
     * test.
     */
    private static final String OWNER = "net.mivorio.dev734430.app825240.Audio436051";
    /**
     * Each error broadcast as the action's last segment plus "=value" for each extra except the
     * player type, for example "ERROR=Unable to play Gone".
     */
    private final List<String> events = new ArrayList<String>();
    private Context context;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The media info a device's decoder would give: the played file's duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + "two.ogg"), new ShadowMediaPlayer.MediaInfo(4000, 0));
        playlist = list(item("spoken_one.ogg", "One"), item(BASE + "two.ogg", "Two"), item(BASE + "three.ogg", "Three"));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The greedy ".*\\." strips everything up to the last dot, which leaves "ERROR".
                String event = intent.getAction().replaceAll(".*\\.", "");
                for (String key : intent.getExtras() != null ? intent.getExtras().keySet() : new ArrayList<String>()) {
                    if (!key.endsWith("PLAYER_TYPE"))
                        event += "=" + intent.getExtras().get(key);
                }
                events.add(event);
            }
        }, filter);
        Intent bind = new Intent("net.mivorio.dev734430.app825240.audio.action.START");
        // The binder's reference gives the service instance; the cast to
        // ServiceBinder<AudioService> is unchecked.
        service = ((ServiceBinder<AudioService>) Robolectric.buildService(AudioService.class).create().get().onBind(bind)).service.get();
        service.setPlaylist(playlist);
    }

    private static AudioItem item(String uri, String title) {
        // http URIs get a "file" source and any other URI an "asset" source.
        return new AudioItem(uri, title, "", AudioItem.Source.of(uri.startsWith("http") ? "file" : "asset", uri));
    }

    private static Playlist list(AudioItem... items) {
        return new Playlist(OWNER, "Audio436051/playlist", new ArrayList<AudioItem>(Arrays.asList(items)));
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action);
        // A negative index sends the intent without TRACK_INDEX.
        if (index >= 0)
            intent.putExtra("net.mivorio.dev734430.app825240.extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        send(service.getPlayAction(), index);
    }

    /**
     * Checks the service state, the current index, the duration and the state the playlist itself
     * holds.
     */
    private void assertPlaying(int index, int duration) {
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(index, playlist.currentIndex());
        assertEquals(duration, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
    }

    @Test
    public void failingSourceBroadcastsError() {
        // The shadow throws an IOException for gone.ogg, which is appended as index 3.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BASE + "gone.ogg"), new IOException("not found"));
        playlist.tracks.add(item(BASE + "gone.ogg", "Gone"));
        play(3);
        assertEquals("ERROR=Unable to play Gone", events.get(events.size() - 1));
        // After the error the service is still expected to report itself prepared.
        assertTrue(service.isPrepared());
    }

    @Test
    public void playWithoutItsPlaylistWaitsForTheManagerToLoadIt() {
        // With no playlist set, the intent carries everything needed to have the manager load one:
        // its id, its action prefix and a load PendingIntent.
        service.setPlaylist(null);
        Intent intent = new Intent(service.getPlayAction());
        intent.putExtra("net.mivorio.dev734430.app825240.extra.TRACK_INDEX", 0);
        intent.putExtra("net.mivorio.dev734430.app825240.extra.PLAYLIST_ID", OWNER);
        intent.putExtra("net.mivorio.dev734430.app825240.extra.TITLE", "Two");
        intent.putExtra("net.mivorio.dev734430.app825240.extra.PLAYLIST_MANAGER_PREFIX", Audio436051_PlaylistManager.getActionPrefix());
        intent.putExtra("net.mivorio.dev734430.app825240.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 1,
                        Audio436051_PlaylistManager.createLoadIntent(context, "Audio436051_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 1);
        // The service is expected to send the load PendingIntent, which starts the manager with
        // its LOAD action.
        assertEquals(Audio436051_PlaylistManager.getActionPrefix() + "action.LOAD",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        // Once the playlist arrives, the track that plays is index 1, "Two", matched by TITLE,
        // although TRACK_INDEX was 0; its duration is 4000.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertPlaying(1, 4000);
    }
}
