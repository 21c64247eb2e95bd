/*
 * Drives each screen through its music controls and menus, using a simulated media player and a
 * loopback HTTP server. setUp starts the server, whose m3u adds a listed stream and the folder's
 * tone to each screen's three titled tracks. It also sets the base URL property, starts the
 * system, gives both listed streams a 30 s duration in ShadowMediaPlayer, and registers a receiver
 * that logs the playing index at each track change. open and loaded wait for the five rows.
 * clockUntil, await and rowState advance the main looper's clock, so playback, progress and
 * blinking move on without real waiting, while tearDown unregisters the receiver and stops the
 * screen, the system and the server.
 */
package net.mivorio.dev734430.app825240;

import static java.nio.charset.StandardCharsets.UTF_8;
import static net.mivorio.dev734430.app825240.AudioService.PlaybackState.Paused;
import static net.mivorio.dev734430.app825240.AudioService.PlaybackState.Playing;
import static net.mivorio.dev734430.app825240.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio436051 and Audio436064 as a user drives them: each opens from its launch intent with its
 * playlist expanded from an in-process server, plays a tapped row through AudioService, and its
 * music controls pause, resume, stop, move, seek and switch the shuffle and repeat modes, which
 * the service follows at a track's end.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // a phone tall enough to show all five rows
public class ScreensPlaybackTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each test runs once per screen class, passed to the constructor and named after it.
        return Arrays.asList(new Object[] {Audio436051.class}, new Object[] {Audio436064.class});
    }

    private final Class<? extends Activity> screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /** The service's current index at each TRACK_CHANGED broadcast. */
    private final List<Integer> trackChanges = new ArrayList<>();
    /**
     * Reads the index from the service rather than from the intent, so each entry records where
     * the playlist stood when the broadcast was delivered.
     */
    private final BroadcastReceiver trackChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            trackChanges.add(audio().getPlaylist().currentIndex());
        }
    };
    private HttpServer server;
    private ActivityController<? extends Activity> controller;

    public ScreensPlaybackTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Read before start; create already bound the socket, so the port here is the real one.
        String base = "http://localhost:" + server.getAddress().getPort();
        // The files, each screen's m3u (a second stream and the folder's tone), stream and status.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            // "/files/" is 7 characters, so the rest is a path under src/main/assets.
            if (path.startsWith("/files/")) {
                body = Files.readAllBytes(new File("src/main/assets", path.substring(7)).toPath());
            } else if (path.startsWith("/playlists/")) {
                // Strips "/playlists/" (11 characters) and ".m3u" (4), e.g.
                // /playlists/Audio436064.m3u gives the folder Audio436064.
                String folder = path.substring(11, path.length() - 4);
                // Takes the first asset in that folder whose name starts with "tone"; File.list
                // gives no set order, and get() throws if the folder has none.
                String tone = Arrays.stream(new File("src/main/assets", folder).list()).filter(n -> n.startsWith("tone")).findFirst().get();
                // The two entries, titled "Listed stream" and "Listed tone", become rows 3 and 4
                // after the screen's three titled tracks.
                body = ("#EXTM3U\n#EXTINF:-1,Listed stream\n" + base + "/stream/" + folder + "/listed\n#EXTINF:-1,Listed tone\n"
                        + base + "/files/" + folder + "/" + tone + "\n").getBytes(UTF_8);
            } else {
                // Every other path, /stream/ included, gets this one-line status page.
                body = "<html><body>1,1,1,10,1,128,Song</body></html>".getBytes(UTF_8);
            }
            // No executor is set, so handlers run one at a time on the server's own thread; none
            // of them blocks.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty(Playlist.SERVER_BASE_URL, base);
        ScreenDriver.startSystem();
        // MediaInfo(30_000, 0) gives each screen's listed stream URL a 30 000 ms duration and no
        // preparation delay in the shadow player.
        for (String folder : new String[] {"Audio436051", "Audio436064"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/stream/" + folder + "/listed"), new ShadowMediaPlayer.MediaInfo(30_000, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(trackChanged, filter);
    }

    /** Leaves nothing registered in the shared broadcast manager or playing for the next test. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(trackChanged);
        if (controller != null)
            controller.pause().stop().destroy();
        ScreenDriver.stopSystem();
        DataSource.reset();
        System.clearProperty(Playlist.SERVER_BASE_URL);
        server.stop(0);
    }

    private static AudioService audio() {
        return ScreenDriver.service(AudioService.class);
    }

    /** Opens the screen from its launch intent and waits for its expanded playlist's five rows. */
    private Activity open(Class<? extends Activity> type) {
        // A launcher start of the given class; unlike the cache tests, no track is named to play.
        controller = Robolectric.buildActivity(type, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, type)).setup();
        // setup() runs the activity through create, start and resume; loaded then waits on the
        // list's adapter.
        return loaded(controller.get());
    }

    private static Activity loaded(Activity activity) {
        // Five rows: the screen's three titled tracks plus the two the m3u adds.
        assertTrue(ScreenDriver.idleUntil(20_000, () -> ScreenDriver.list(activity).getAdapter() != null
                && ScreenDriver.list(activity).getAdapter().getItemCount() == 5));
        return activity;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void advanceClock(long millis) {
        // Moves the paused main looper's clock forward and runs whatever falls due, so timers and
        // progress updates fire without real time passing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the looper clock on (at most 10 s) until the condition holds: playback needs no real time. */
    private static boolean clockUntil(BooleanSupplier condition) {
        // Each step checks the condition with a zero timeout before advancing 30 ms, so a
        // condition that already holds costs no clock time.
        for (int i = 0; i < 200 && !ScreenDriver.idleUntil(0, condition); i++)
            advanceClock(30);
        // Checked once more, so a condition met by the final advance still counts.
        return condition.getAsBoolean();
    }

    /** Waits until the service is in the state on the track at the index. */
    private static void await(AudioService.PlaybackState state, int index) {
        // The failure message names the wanted state and index, e.g. "Paused at 2".
        assertTrue(state + " at " + index, clockUntil(() -> audio().getPlaybackState() == state
                && audio().getPlaylist().currentIndex() == index));
    }

    /** Waits until the control shows the text (null: not shown). */
    private static void expectShown(Activity activity, int id, String text) {
        // Waits first and asserts afterwards, so a timeout fails with the expected and actual text
        // instead of a bare false.
        ScreenDriver.idleUntil(2000, () -> text.equals(shown(activity, id)));
        assertEquals(text, shown(activity, id));
    }

    private static String shown(Activity activity, int id) {
        return ScreenDriver.text(activity.findViewById(android.R.id.content), id);
    }

    /** The resource of the row's state icon, 0 for none. */
    private static int rowState(Activity activity, int position) {
        // Advancing 50 ms first lets pending row updates run before the icon is read.
        advanceClock(50);
        Drawable icon = ((ImageView) ScreenDriver.row(activity, position).findViewById(R.id.row_state)).getDrawable();
        // getCreatedFromResId gives the resource the drawable was loaded from, comparable with
        // R.drawable ids.
        return icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
    }

    private Object tint(Activity activity, int id) {
        // Compared with equals only, so the tests need a mode's tint to differ from another
        // mode's, never a particular colour.
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    @Test
    public void opensWithItsTitleRowsControlsAndMenu() {
        Activity activity = open(screen);
        Resources res = app.getResources();
        String name = screen.getSimpleName();
        // The title's resource name is built from the class's simple name, e.g.
        // Audio436051_activity_title.
        assertEquals(app.getString(res.getIdentifier(name + "_activity_title", "string", app.getPackageName())),
                activity.getTitle().toString());
        String[] titles = res.getStringArray(res.getIdentifier(name + "_track_titles", "array", app.getPackageName()));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 5; i++)
            rows.add(ScreenDriver.text(ScreenDriver.row(activity, i), R.id.row_title));
        // The first three rows come from the screen's own titles array, the last two from the m3u.
        assertEquals(Arrays.asList(titles[0], titles[1], titles[2], "Listed stream", "Listed tone"), rows);
        for (int id : new int[] {R.id.track_title, R.id.prev, R.id.stop, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat, R.id.seekbar, R.id.time_current, R.id.time_total})
            assertTrue(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
        // Exactly one of play and pause is visible at any time.
        assertTrue(activity.findViewById(R.id.play).isShown() != activity.findViewById(R.id.pause).isShown());
        Menu menu = ScreenDriver.optionsMenu(activity);
        // findItem returns null, so the share item is absent from the menu, not merely hidden.
        assertNull(menu.findItem(R.id.share));
        for (int id : new int[] {R.id.refresh, R.id.goto_current_track, R.id.stop})
            assertTrue(menu.findItem(id).isVisible());
        Menu shuffle = menu.findItem(R.id.shuffle_mode).getSubMenu();
        Menu repeat = menu.findItem(R.id.repeat_mode).getSubMenu();
        // The shuffle submenu has exactly two entries and the repeat submenu three, with both off
        // entries ticked at the start.
        assertEquals(2, shuffle.size());
        assertTrue(shuffle.findItem(R.id.shuffle_mode_off).isChecked());
        assertNotNull(shuffle.findItem(R.id.shuffle_mode_on));
        assertEquals(3, repeat.size());
        assertTrue(repeat.findItem(R.id.repeat_mode_off).isChecked());
        assertNotNull(repeat.findItem(R.id.repeat_mode_single));
        assertNotNull(repeat.findItem(R.id.repeat_mode_all));
    }

    @Test
    public void tappedRowPlaysWithTitleTimesAndRowState() {
        Activity activity = open(screen);
        ScreenDriver.tapRow(activity, 2);
        await(Playing, 2);
        expectShown(activity, R.id.track_title, "Live radio");
        expectShown(activity, R.id.time_total, "0:30");
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The bar's max is the track length in milliseconds, matching the 0:30 shown as the total.
        assertEquals(30_000, bar.getMax());
        int progress = bar.getProgress();
        String time = shown(activity, R.id.time_current);
        // 2.5 s of looper time must move the bar by at least 1000 ms and change the shown time.
        advanceClock(2500);
        assertTrue(bar.getProgress() >= progress + 1000);
        assertNotEquals(time, shown(activity, R.id.time_current));
        // Only the playing row carries the play icon; row 1 has no icon at all.
        assertEquals(R.drawable.ic_play, rowState(activity, 2));
        assertEquals(0, rowState(activity, 1));
        assertTrue(activity.findViewById(R.id.pause).isShown());
    }

    @Test
    public void pauseBlinksPlayResumesStopShowsNoTrack() {
        Activity activity = open(screen);
        ScreenDriver.tapRow(activity, 2);
        await(Playing, 2);
        // Plays 1.5 s first so the paused position is above 0.
        advanceClock(1500);
        click(activity, R.id.pause);
        await(Paused, 2);
        int at = audio().getPosition();
        assertTrue(at > 0);
        View time = activity.findViewById(R.id.time_current);
        List<Integer> blinks = new ArrayList<>();
        // Sampled every 500 ms, the paused time display alternates invisible and visible, starting
        // hidden.
        for (int i = 0; i < 4; i++) {
            advanceClock(500);
            blinks.add(time.getVisibility());
        }
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE), blinks);
        assertEquals(R.drawable.ic_pause, rowState(activity, 2));
        assertTrue(activity.findViewById(R.id.play).isShown());

        click(activity, R.id.play);
        await(Playing, 2);
        // Resume continues from the paused position rather than restarting, within a 1000 ms
        // margin.
        assertTrue(audio().getPosition() >= at && audio().getPosition() < at + 1000);
        advanceClock(1000);
        // Once playing again the display stays visible, so the blinking has stopped.
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(activity.findViewById(R.id.pause).isShown());

        click(activity, R.id.stop);
        // Stop keeps index 2 current while the title, the time and the row icon are cleared.
        await(Stopped, 2);
        expectShown(activity, R.id.track_title, app.getString(R.string.no_track));
        assertEquals("0:00", shown(activity, R.id.time_current));
        assertEquals(0, rowState(activity, 2));
        assertTrue(activity.findViewById(R.id.play).isShown());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        Activity activity = open(screen);
        ScreenDriver.tapRow(activity, 2);
        await(Playing, 2);
        click(activity, R.id.next);
        // Next moves to index 3, the m3u's listed stream, and keeps playing.
        await(Playing, 3);
        expectShown(activity, R.id.track_title, "Listed stream");
        click(activity, R.id.prev);
        await(Playing, 2);
        expectShown(activity, R.id.track_title, "Live radio");
        // Stopped, next moves the current track without playing it.
        click(activity, R.id.stop);
        await(Stopped, 2);
        click(activity, R.id.next);
        await(Stopped, 3);
    }

    @Test
    public void whileAnotherScreensPlaylistPlaysThisScreenStaysIdle() {
        // The other screen, whose playlist will be playing while this one is open.
        Class<? extends Activity> other = screen == Audio436051.class ? Audio436064.class : Audio436051.class;
        ScreenDriver.tapRow(open(other), 2);
        await(Playing, 2);
        // The other screen is destroyed while its track keeps playing; the service still holds
        // that playlist when this screen opens.
        controller.pause().stop().destroy();
        Activity activity = open(screen);
        // The service's playlist id is the other screen's class name, not this one's.
        assertEquals(other.getName(), audio().getPlaylist().id);
        // Next and previous move only this screen's selection.
        click(activity, R.id.next);
        click(activity, R.id.next);
        assertTrue(ScreenDriver.row(activity, 1).isSelected());
        click(activity, R.id.prev);
        assertTrue(ScreenDriver.row(activity, 0).isSelected());
        assertFalse(ScreenDriver.row(activity, 1).isSelected());
        // The nexts and the prev above moved only the selected row; the service is still playing
        // index 2.
        await(Playing, 2);
        // The other playlist's track changes and pause reach this screen's receiver and are ignored.
        app.startService(new Intent(AudioService.ACTION_NEXT, null, app, AudioService.class));
        await(Playing, 3);
        app.startService(new Intent(AudioService.ACTION_PAUSE, null, app, AudioService.class));
        await(Paused, 3);
        advanceClock(1000);
        View time = activity.findViewById(R.id.time_current);
        // Three samples 500 ms apart stay visible, so the other playlist's pause starts no
        // blinking here.
        for (int i = 0; i < 3; i++, advanceClock(500))
            assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(app.getString(R.string.no_track), shown(activity, R.id.track_title));
        assertEquals("0:00", shown(activity, R.id.time_current));
        assertEquals("0:00", shown(activity, R.id.time_total));
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
        assertTrue(activity.findViewById(R.id.play).isShown());
        // Row 3 gets no pause icon, although index 3 is paused in the other playlist.
        assertEquals(0, rowState(activity, 3));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Activity activity = open(screen);
        ScreenDriver.tapRow(activity, 2);
        await(Playing, 2);
        // dragSeekBar moves the bar to 20 000 ms, and the service position must land within 500 ms
        // of it.
        ScreenDriver.dragSeekBar(activity, 20_000);
        assertTrue(audio().getPosition() >= 20_000 && audio().getPosition() < 20_500);
        expectShown(activity, R.id.time_current, "0:20");
        advanceClock(1000);
        // After 1 s of play the bar keeps advancing from the seek point rather than jumping back.
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 20_000);
    }

    @Test
    public void buttonsAndMenuSwitchModesKeptAcrossRestartAndShownByTint() {
        Activity activity = open(screen);
        // Captured before any change, so later tints are compared against the off look.
        Object shuffleOff = tint(activity, R.id.indicator_shuffle);
        Object repeatOff = tint(activity, R.id.indicator_repeat);
        click(activity, R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        Object shuffleOn = tint(activity, R.id.indicator_shuffle);
        assertNotEquals(shuffleOff, shuffleOn);
        // Each repeat click steps OFF, then ONE_TRACK, then ALL_TRACKS, announcing each mode with
        // a toast.
        click(activity, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        click(activity, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        Object repeatOn = tint(activity, R.id.indicator_repeat);
        assertNotEquals(repeatOff, repeatOn);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());

        // recreate() builds a new activity instance; loaded waits for its rows, and its tints and
        // ticked items must show the modes the service kept.
        activity = loaded(controller.recreate().get());
        assertEquals(shuffleOn, tint(activity, R.id.indicator_shuffle));
        assertEquals(repeatOn, tint(activity, R.id.indicator_repeat));
        Menu menu = ScreenDriver.optionsMenu(activity);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        // The submenus switch back; their ticked entry tells the mode.
        ScreenDriver.selectOption(activity, R.id.shuffle_mode_off);
        ScreenDriver.selectOption(activity, R.id.repeat_mode_off);
        assertEquals(shuffleOff, tint(activity, R.id.indicator_shuffle));
        assertEquals(repeatOff, tint(activity, R.id.indicator_repeat));
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, audio().getRepeatMode());
        menu = ScreenDriver.optionsMenu(activity);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        ScreenDriver.selectOption(activity, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        // Repeat one uses the same tint as repeat all, so the indicator shows only whether any
        // repeat is on.
        assertEquals(repeatOn, tint(activity, R.id.indicator_repeat));
        // The button steps on from ONE_TRACK, the mode set through the menu, to ALL_TRACKS.
        click(activity, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void atATracksEndTheNextFollowsTheModes() {
        Activity activity = open(screen);
        // Repeat off: the last track's end stops.
        ScreenDriver.tapRow(activity, 4);
        await(Playing, 4);
        await(Stopped, 4);
        expectShown(activity, R.id.track_title, app.getString(R.string.no_track));
        // Repeat one replays the same track.
        click(activity, R.id.indicator_repeat);
        // Cleared right before the tap, so the first two entries are the tap's change and the
        // change at that track's end, both index 1 under repeat one.
        trackChanges.clear();
        ScreenDriver.tapRow(activity, 1);
        assertTrue(clockUntil(() -> trackChanges.size() >= 2));
        assertEquals(Arrays.asList(1, 1), trackChanges.subList(0, 2));
        // Repeat all wraps from the last track to the first.
        click(activity, R.id.indicator_repeat);
        trackChanges.clear();
        ScreenDriver.tapRow(activity, 4);
        assertTrue(clockUntil(() -> trackChanges.size() >= 2));
        assertEquals(Arrays.asList(4, 0), trackChanges.subList(0, 2));
        await(Playing, 0);
        expectShown(activity, R.id.track_title, ScreenDriver.text(ScreenDriver.row(activity, 0), R.id.row_title));
        // Shuffle: the next track is the one after it in the playlist's shuffled order.
        click(activity, R.id.indicator_shuffle);
        ScreenDriver.tapRow(activity, 1);
        await(Playing, 1);
        Playlist playlist = audio().getPlaylist();
        assertEquals(Playlist.PlaylistMode.SHUFFLE, playlist.shuffleMode);
        // advance runs on the service's own playlist object to learn the shuffled successor of
        // index 1. setCurrentIndex then puts it back to 1, and the service's advance at the
        // track's end is expected to pick that same index.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        int next = playlist.currentIndex();
        playlist.setCurrentIndex(1);
        // Cleared after the index is restored, so only track changes from here on are compared.
        trackChanges.clear();
        assertTrue(clockUntil(() -> !trackChanges.isEmpty()));
        assertEquals(next, (int) trackChanges.get(0));
    }
}
