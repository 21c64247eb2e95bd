/*
 * Runs each playlist scenario once per screen, Audio436051 and Audio436064, under Robolectric,
 * with an HTTP server on loopback that serves the screen's m3u list. The server counts every list
 * request and can hold it open with a latch. setUp points Playlist.SERVER_BASE_URL at that server
 * and starts the system through ScreenDriver. It also records each broadcast of the screen's
 * manager in got, as "NAME" or "NAME:STATUS". Tests then launch screens, wait for those entries,
 * and check the rows, titles, the actions delivered to the manager and the saved JSON file.
 * tearDown opens the latch first, destroys the screens still alive, then clears the property, the
 * data source and the server.
 */
package net.mivorio.dev734430.app825240;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio436051 and Audio436064 with their expandable playlist, as the system and a user drive
 * them: it loads through the screen's playlist manager at start, Refresh expands it with its
 * progress shown, leaving saves it, coming back reloads it (a stale one is expanded again), and a
 * reload keeps the track that is playing current.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensPlaylistTest {
    /**
     * Package prefix with its trailing dot; class names, action and broadcast prefixes and extra
     * keys are all built by appending to it.
     */
    private static final String PKG = "net.mivorio.dev734430.app825240.";
    /**
     * Milliseconds in one day; the stale case backdates the saved time by two of these.
     */
    private static final long DAY = 86_400_000L;

    /**
     * The name chooses the activity class, asset folder, string-array prefix, playlist path and
     * saved file name for each run.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[] {"Audio436051"}, new Object[] {"Audio436064"});
    }

    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    /** The manager's broadcasts, by name and status: "PLAYLIST_NOT_LOADED:STALE". */
    private final List<String> got = new CopyOnWriteArrayList<>();
    /**
     * Incremented before the wait on gate, so a request still being held is already counted; tests
     * compare it to tell whether a load read the list.
     */
    private final AtomicInteger listRequests = new AtomicInteger();
    /**
     * Volatile because the server thread reads it while a test appends entries.
     */
    private volatile String m3u;
    /**
     * The listed file's path line, newline included, so an appended entry can point at the same
     * file.
     */
    private String listedFile;
    /**
     * A count of zero lets requests through at once; a test swaps in a latch of one to keep a
     * refresh in progress.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private HttpServer server;
    /**
     * Kept so tearDown can take every screen still alive through pause, stop and destroy.
     */
    private final List<ActivityController<? extends Activity>> launched = new ArrayList<>();

    public ScreensPlaylistTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        // Sorted because File.list gives no order, so audio[0] is the same file on every run.
        String[] audio = new File("src/main/assets", name).list();
        Arrays.sort(audio);
        // The listed radio is the arrays' own stream under another title, as in the stand-in's list.
        listedFile = "/files/" + name + "/" + audio[0] + "\n";
        m3u = "#EXTM3U\n#EXTINF:-1,Listed file\n" + listedFile + "#EXTINF:-1,Listed radio\n/stream/" + name + "\n";
        // Port 0 lets the system pick a free loopback port, read back below for the base URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/playlists/" + name + ".m3u", exchange -> {
            listRequests.incrementAndGet();
            try {
                // The 20-second limit keeps a latch left closed from holding the server thread for
                // good.
                gate.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Read after the wait, so entries appended while the request was held are what it
            // serves.
            byte[] body = m3u.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty(Playlist.SERVER_BASE_URL, "http://localhost:" + server.getAddress().getPort());
        ScreenDriver.startSystem();
        IntentFilter filter = new IntentFilter();
        // The five broadcasts of this screen's manager, each under prefix() + "broadcast.".
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix() + "broadcast." + broadcast);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(PKG + "PlaylistManager.extra.STATUS");
                // Keeps the action's last dot-separated segment plus ":" and the status when
                // present, e.g. a NOT_LOADED broadcast with status STALE is stored as
                // "PLAYLIST_NOT_LOADED:STALE".
                got.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Opened first so a request held by a test's latch can return before the server stops.
        gate.countDown();
        // Screens a test already destroyed are skipped.
        for (ActivityController<? extends Activity> controller : launched)
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
        ScreenDriver.stopSystem();
        System.clearProperty(Playlist.SERVER_BASE_URL);
        DataSource.reset();
        server.stop(0);
    }

    private String prefix() {
        return PKG + name + ".PlaylistManager.";
    }

    /**
     * setup() takes the activity through create, start and resume; the method returns the
     * controller just added.
     */
    private ActivityController<? extends Activity> launch() throws Exception {
        Class<? extends Activity> type = Class.forName(PKG + name).asSubclass(Activity.class);
        launched.add(Robolectric.buildActivity(type, new Intent(Intent.ACTION_MAIN)).setup());
        return launched.get(launched.size() - 1);
    }

    /**
     * Matches whole entries, so a broadcast that carries a status must be named with it.
     */
    private boolean await(String broadcast) {
        return ScreenDriver.idleUntil(20_000, () -> got.contains(broadcast));
    }

    /**
     * Zero while the list has no adapter, as right after launch.
     */
    private static int rows(Activity activity) {
        RecyclerView.Adapter<?> adapter = ScreenDriver.list(activity).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** The titles that the rows show, with the list laid out tall enough for all of them. */
    private static List<String> titles(Activity activity) {
        RecyclerView list = ScreenDriver.list(activity);
        // RecyclerView only makes child views for rows that fit, so it is measured and laid out
        // 480 by 4000 before the children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(ScreenDriver.text(list.getChildAt(i), R.id.row_title));
        return titles;
    }

    private static boolean progressShown(Activity activity) {
        MenuItem refresh = ScreenDriver.toolbarMenu(activity).findItem(R.id.refresh);
        return refresh.isActionViewExpanded() && refresh.getActionView().findViewById(R.id.refresh_progress).isShown();
    }

    /** The actions that the screen's manager was started with, e.g. "LOAD". */
    private List<String> managerActions() {
        // Scans the delivered intents in order, keeping those aimed at this screen's manager.
        List<String> actions = new ArrayList<>();
        for (Intent intent : ScreenDriver.delivered)
            if (intent.getAction() != null && intent.getAction().startsWith(prefix() + "action."))
                actions.add(intent.getAction().substring(prefix().length() + 7));
        return actions;
    }

    private File savedFile() {
        return new File(app.getFilesDir(), name + "_playlist.json");
    }

    /** Sets one field of the saved file, as time or another session would have left it. */
    private void rewrite(String field, long value) throws Exception {
        // Only the named field is replaced; the rest of the saved JSON is written back as read.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        json.put(field, value);
        Files.write(savedFile().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void loadsThroughItsManagerAtStart() throws Exception {
        // The "<name>_track_titles" string array, looked up by name; its first three titles head
        // the list.
        String[] titles = app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_titles", "array", app.getPackageName()));
        Activity screen = launch().get();
        // Right after setup no row shows yet, since loading finishes later.
        assertEquals(0, rows(screen));
        assertTrue(await("PLAYLIST_SAVED"));
        // LOAD then EXPAND, with no other manager action at start.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions());
        for (Intent intent : ScreenDriver.delivered)
            if ((prefix() + "action.LOAD").equals(intent.getAction()))
                assertEquals(name + "_playlist.json", intent.getStringExtra(PKG + "PlaylistManager.extra.FILENAME"));
        // No saved file yet: the arrays are expanded, shown, and saved by the manager.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        // The three array titles followed by the two m3u entries make five rows.
        assertEquals(Arrays.asList(titles[0], titles[1], titles[2], "Listed file", "Listed radio"), titles(screen));
        assertTrue(savedFile().isFile());
        assertFalse(progressShown(screen));
    }

    @Test
    public void refreshShowsProgressUntilExpanded() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        Activity screen = controller.get();
        assertTrue(await("PLAYLIST_SAVED"));
        // Cleared so the waits below see only the refresh's broadcasts.
        got.clear();
        gate = new CountDownLatch(1);
        // A sixth entry, served only when the held request is answered.
        m3u += "#EXTINF:-1,Listed later\n" + listedFile;
        assertTrue(ScreenDriver.selectOption(screen, R.id.refresh));
        // The manager is reading the list: the progress shows and the rows are the old ones.
        assertTrue(ScreenDriver.idleUntil(10_000, () -> listRequests.get() == 2));
        assertTrue(progressShown(screen));
        assertEquals(5, rows(screen));
        // Turned meanwhile, the screen shows the manager's playlist again at once.
        screen = ScreenDriver.rotate(controller).get();
        assertEquals(5, rows(screen));
        // Releasing the latch lets the held request return the six-entry list.
        gate.countDown();
        assertTrue(await("PLAYLIST_EXPANDED"));
        assertFalse(progressShown(screen));
        assertEquals("Listed later", titles(screen).get(5));
    }

    @Test
    public void leavingSavesItAndComingBackReloadsOrExpandsAStaleOne() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        assertTrue(await("PLAYLIST_SAVED"));
        // Deleted so a file found after stopping can only be the one saved on leaving.
        assertTrue(savedFile().delete());
        got.clear();
        controller.pause().stop();
        assertTrue(await("PLAYLIST_SAVED"));
        assertTrue(savedFile().isFile());
        // Back to a file saved two days ago: it is stale, so the arrays are expanded again.
        rewrite("saved", System.currentTimeMillis() - 2 * DAY);
        got.clear();
        controller.restart().resume();
        assertTrue(await("PLAYLIST_SAVED"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        // The launch's read plus this stale re-expansion.
        assertEquals(2, listRequests.get());
        // A new launch takes the fresh file without reading the list.
        controller.pause().stop().destroy();
        // A condition that never holds, so the call only waits out its span while the destroyed
        // screen settles.
        ScreenDriver.idleUntil(200, () -> false);
        got.clear();
        // Cleared so managerActions reports only this launch.
        ScreenDriver.delivered.clear();
        Activity screen = launch().get();
        // Waits for both the broadcast and the five rows.
        assertTrue(ScreenDriver.idleUntil(20_000, () -> got.contains("PLAYLIST_LOADED") && rows(screen) == 5));
        assertEquals("PLAYLIST_LOADED", got.get(0));
        assertFalse(managerActions().contains("EXPAND"));
        // Still two: the fresh file loaded without a list request.
        assertEquals(2, listRequests.get());
        assertEquals("Listed radio", titles(screen).get(4));
    }

    @Test
    public void reloadKeepsThePlayingTrackCurrent() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        assertTrue(await("PLAYLIST_SAVED"));
        AudioService audio = ScreenDriver.service(AudioService.class);
        // Lays the list out so child 4, the fifth row, exists to be clicked.
        titles(controller.get());
        ScreenDriver.list(controller.get()).getChildAt(4).performClick();
        assertTrue(ScreenDriver.idleUntil(10_000, () -> audio.isPlaying() && "Listed radio".equals(audio.getCurrentItem().title)));
        AudioItem playing = audio.getCurrentItem();
        Playlist before = audio.getPlaylist();
        got.clear();
        ScreenDriver.selectOption(controller.get(), R.id.refresh);
        assertTrue(await("PLAYLIST_EXPANDED"));
        // The refresh replaced the service's playlist object; assertPlaying then checks that the
        // same item stays current at index 4.
        assertNotSame(before, audio.getPlaylist());
        assertPlaying(4, playing, audio);
        // The file saved on leaving is made to name another track: the reload follows what plays.
        controller.pause().stop();
        assertTrue(await("PLAYLIST_SAVED"));
        // Index 0 disagrees with the item playing at index 4, so the next launch must follow the
        // service, not the file.
        rewrite("currentIndex", 0);
        controller.destroy();
        got.clear();
        before = audio.getPlaylist();
        controller = launch();
        assertTrue(await("PLAYLIST_LOADED"));
        ScreenDriver.idleUntil(200, () -> false);
        assertNotSame(before, audio.getPlaylist());
        assertPlaying(4, playing, audio);
        // Launched anew while its manager refreshes, it leaves the track playing too.
        gate = new CountDownLatch(1);
        int requests = listRequests.get();
        ScreenDriver.selectOption(controller.get(), R.id.refresh);
        // Waits only for the held request to arrive, not for it to finish.
        assertTrue(ScreenDriver.idleUntil(10_000, () -> listRequests.get() > requests));
        controller.pause().stop().destroy();
        launch();
        ScreenDriver.idleUntil(500, () -> false);
        assertPlaying(4, playing, audio);
    }

    /**
     * The service still plays, its current item matches per AudioItem.isSameItem, and its playlist
     * points at the same item at the given index.
     */
    private static void assertPlaying(int index, AudioItem item, AudioService audio) {
        assertTrue(audio.isPlaying());
        assertTrue(AudioItem.isSameItem(item, audio.getCurrentItem()));
        assertEquals(index, audio.getPlaylist().currentIndex());
        assertTrue(AudioItem.isSameItem(item, audio.getPlaylist().currentItem()));
    }
}
