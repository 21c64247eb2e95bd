/*
 * Runs the same load, expand, save and cancel scenarios against six playlist manager services,
 * reaching each one through a Manager record of method references so that every test is a single
 * loop over MANAGERS. setUp starts a loopback HTTP server that answers every /playlists/ request
 * with the fixed M3U list, points Playlist.SERVER_BASE_URL at it, and registers one receiver for
 * all the managers' broadcasts. A test starts a service with an intent, waits for the matching
 * broadcast by running the main looper, and reads the result back through the manager's status
 * reader and current playlist. The gate and requested latches hold the server's reply, which keeps
 * an expand in progress until a cancel has been sent.
 */
package net.mivorio.dev734430.app825240;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The six playlist managers, started by the intents the screens send: load, expand, save and
 * cancel, with the broadcasts and the status kept in each manager's preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Action and broadcast names are this prefix plus the screen name, while every extra key uses
     * the one EXTRA prefix for all six managers.
     */
    private static final String PKG = "net.mivorio.dev734430.app825240.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * Two entries follow the screen's own tracks after an expand: the expand test checks that the
     * bare path is prefixed with base and that the absolute stream URL ends up under base as well.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:-1,Listed file\n/files/listed.ogg\n"
            + "#EXTINF:-1,Listed stream\nhttp://localhost:8765/stream/listed\n";

    /** A manager under its own names for the status and playlist statics. */
    private static final class Manager {
        final String screen;
        final Class<? extends IntentService> type;
        /**
         * The managers name their status reader differently (readStatus or getStatus), and the
         * function hides that difference.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * The cancel test needs all three predicates to be true during an expand, so the last four
         * managers are given their combined ...OrExpanding methods for loading and saving.
         */
        final Predicate<ContextWrapper> loading, expanding, saving;
        /**
         * Audio436090's getter is getPlaylist, and the others use getCurrentPlaylist.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;

        Manager(String screen, Class<? extends IntentService> type, Function<ContextWrapper, PlaylistStatus> status,
                Predicate<ContextWrapper> loading, Predicate<ContextWrapper> expanding, Predicate<ContextWrapper> saving,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
            this.screen = screen; this.type = type; this.status = status; this.loading = loading;
            this.expanding = expanding; this.saving = saving; this.current = current; this.setCurrent = setCurrent;
        }
    }

    private static final List<Manager> MANAGERS = Arrays.asList(
            new Manager("Audio436050", Audio436050_PlaylistManager.class, Audio436050_PlaylistManager::readStatus,
                    Audio436050_PlaylistManager::isLoading, Audio436050_PlaylistManager::isExpanding, Audio436050_PlaylistManager::isSaving,
                    Audio436050_PlaylistManager::getCurrentPlaylist, Audio436050_PlaylistManager::setCurrentPlaylist),
            new Manager("Audio436051", Audio436051_PlaylistManager.class, Audio436051_PlaylistManager::getStatus,
                    Audio436051_PlaylistManager::isLoading, Audio436051_PlaylistManager::isExpanding, Audio436051_PlaylistManager::isSaving,
                    Audio436051_PlaylistManager::getCurrentPlaylist, Audio436051_PlaylistManager::setCurrentPlaylist),
            new Manager("Audio436052", Audio436052_PlaylistManager.class, Audio436052_PlaylistManager::readStatus,
                    Audio436052_PlaylistManager::isLoadingOrExpanding, Audio436052_PlaylistManager::isExpanding, Audio436052_PlaylistManager::isSavingOrExpanding,
                    Audio436052_PlaylistManager::getCurrentPlaylist, Audio436052_PlaylistManager::setCurrentPlaylist),
            new Manager("Audio436064", Audio436064_PlaylistManager.class, Audio436064_PlaylistManager::readStatus,
                    Audio436064_PlaylistManager::isLoadingOrExpanding, Audio436064_PlaylistManager::isExpanding, Audio436064_PlaylistManager::isSavingOrExpanding,
                    Audio436064_PlaylistManager::getCurrentPlaylist, Audio436064_PlaylistManager::setCurrentPlaylist),
            new Manager("Audio436090", Audio436090_PlaylistManager.class, Audio436090_PlaylistManager::readStatus,
                    Audio436090_PlaylistManager::isLoadingOrExpanding, Audio436090_PlaylistManager::isExpanding, Audio436090_PlaylistManager::isSavingOrExpanding,
                    Audio436090_PlaylistManager::getPlaylist, Audio436090_PlaylistManager::setCurrentPlaylist),
            new Manager("Audio436109", Audio436109_PlaylistManager.class, Audio436109_PlaylistManager::readStatus,
                    Audio436109_PlaylistManager::isLoadingOrExpanding, Audio436109_PlaylistManager::isExpanding, Audio436109_PlaylistManager::isSavingOrExpanding,
                    Audio436109_PlaylistManager::getCurrentPlaylist, Audio436109_PlaylistManager::setCurrentPlaylist));

    /**
     * await removes a match while it iterates over this list, which a copy-on-write list allows
     * without a ConcurrentModificationException.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Every controller built here is destroyed in tearDown, so a test that destroys one itself
     * takes it out of this list first and no service is destroyed twice.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Null lets the server answer at once. A latch makes each request wait for it, read from the
     * server's handler thread and hence volatile.
     */
    private volatile CountDownLatch gate;
    /**
     * Counted down by the handler when a request arrives. The cancel test replaces it for each
     * manager before it waits for the next request.
     */
    private volatile CountDownLatch requested = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 takes any free port on the loopback address, and backlog 0 uses the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Any path under /playlists/ gets the same body, whatever the file that was asked for.
        server.createContext("/playlists/", exchange -> {
            requested.countDown();
            try {
                // After 20 s the wait gives up and the body is still sent, so a forgotten latch
                // delays a test but doesn't hang it.
                if (gate != null)
                    gate.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = M3U.getBytes("UTF-8");
            // The length is counted in UTF-8 bytes, which is what the body is written as.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        // The managers find the test server through this property, and tearDown clears it again.
        System.setProperty(Playlist.SERVER_BASE_URL, base);
        IntentFilter filter = new IntentFilter();
        // An intent matches only if the filter lists every category the intent carries, so the
        // default category is listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Six managers with five broadcasts each make 30 actions for the one receiver.
        for (Manager m : MANAGERS) {
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(PKG + m.screen + ".PlaylistManager.broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Releases any handler still blocked on the gate, so it doesn't wait out its 20 s while
        // the server stops.
        if (gate != null)
            gate.countDown();
        for (ServiceController<?> service : services)
            service.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        System.clearProperty(Playlist.SERVER_BASE_URL);
        server.stop(0);
    }

    private ServiceController<?> service(Manager m) {
        // Each call builds and creates a new instance, and the cancel test relies on this to get a
        // fresh manager.
        ServiceController<?> service = Robolectric.buildService(m.type).create();
        services.add(service);
        return service;
    }

    private Intent intent(Manager m, String action, String filename) {
        Intent intent = new Intent(PKG + m.screen + ".PlaylistManager.action." + action, null, app, m.type);
        // A null filename leaves the extra out, as the CANCEL intents need, but an empty string is
        // still put.
        return filename != null ? intent.putExtra(EXTRA + "FILENAME", filename) : intent;
    }

    private Intent loadIntent(Manager m, String filename, long maxAge) {
        return intent(m, "LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expandIntent(Manager m, String filename, boolean save) {
        Intent intent = intent(m, "EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        // Adds the screen's four resource arrays. arrayId maps "TRACK_TYPES" to the resource named
        // screen + "_track_types".
        for (String array : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"})
            intent.putExtra(EXTRA + array + "_RES_ID", arrayId(m, array.toLowerCase()));
        return intent;
    }

    private int arrayId(Manager m, String name) {
        // For "Audio436050" and "files" this looks up Audio436050_track_files, and for
        // "track_types" the replace gives Audio436050_track_types. A missing array gives 0.
        return app.getResources().getIdentifier(m.screen + "_track_" + name.replace("track_", ""), "array", app.getPackageName());
    }

    private static void send(ServiceController<?> service, Intent intent) {
        // Every send uses start id 1 and no flags.
        service.withIntent(intent).startCommand(0, 1);
    }

    /** The playlist a screen hands its manager before EXPAND: owner and key, no tracks. */
    private Playlist skeleton(Manager m) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The key and id tie the skeleton to its screen. The expand test expects the id back as
        // the PLAYLIST_ID extra and as the playlist's folder.
        builder.key = m.screen + "/playlist_825240";
        builder.expandMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.id = m.screen;
        return builder.build();
    }

    /** Delivers local broadcasts until the manager has sent this one. */
    private Intent await(Manager m, String broadcast) throws InterruptedException {
        // Polls at most 2000 times with 10 ms sleeps (about 20 s). Idling the main looper each
        // time lets queued local broadcasts reach the receiver.
        String action = PKG + m.screen + ".PlaylistManager.broadcast." + broadcast;
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    // Removing the match means that two awaits for the same action need two
                    // broadcasts, taken in the order they arrived.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + broadcast + " from " + m.screen + ", got " + received);
    }

    private static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
        // Polls for about 20 s at most, and the final assert checks the condition once more so
        // that a timeout fails the test.
        for (int i = 0; i < 2000 && !condition.get(); i++)
            Thread.sleep(10);
        assertTrue(condition.get());
    }

    private void save(Manager m, Playlist playlist, String filename) throws InterruptedException {
        // SAVE writes the manager's current playlist, so that playlist is set before the intent is
        // sent.
        m.setCurrent.accept(playlist);
        send(service(m), intent(m, "SAVE", filename));
        assertEquals(filename, await(m, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
    }

    @Test
    public void expandFetchesTheM3uTracksThenSaves() throws Exception {
        // A single AudioService serves all six managers in turn.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        services.add(audio);
        for (Manager m : MANAGERS) {
            m.setCurrent.accept(skeleton(m));
            // AudioService holds the skeleton, as after a screen's tap, and takes over its expansion.
            audio.get().setPlaylist(m.current.get());
            send(service(m), expandIntent(m, m.screen + "_playlist.json", true));
            assertEquals(m.screen, await(m, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist p = m.current.get();
            // Same object: the expanded tracks go into the playlist that AudioService already
            // holds, not into a copy.
            assertSame(p, audio.get().getPlaylist());
            assertEquals(m.screen, p.folder);
            // Five tracks: three from the screen's resource arrays (indices 0 to 2) and the two
            // M3U entries at indices 3 and 4.
            assertEquals(5, p.size());
            assertTrue(p.itemAt(0).isAsset());
            assertTrue(p.uriAt(1).startsWith(base + "/files/" + m.screen + "/"));
            assertTrue(p.itemAt(1).isCacheable());
            assertTrue(p.itemAt(2).source.isLiveStream());
            assertEquals("Listed file", p.itemAt(3).title);
            assertEquals(base + "/files/listed.ogg", p.uriAt(3));
            assertEquals(AudioItem.Source.FILE, p.itemAt(3).source);
            assertEquals(base + "/stream/listed", p.uriAt(4));
            assertTrue(p.itemAt(4).source.isLiveStream());
            // SAVE_AFTER_EXPANDING was true, so the save broadcast follows the expanded one.
            await(m, "PLAYLIST_SAVED");
            assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
            assertTrue(app.getFileStreamPath(m.screen + "_playlist.json").isFile());
        }
    }

    @Test
    public void savedPlaylistLoadsBackWithTheSameTracks() throws Exception {
        for (Manager m : MANAGERS) {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).withResources(app, arrayId(m, "files"),
                    arrayId(m, "titles"), arrayId(m, "descriptions"), arrayId(m, "types"));
            builder.key = m.screen + "/playlist_825240";
            builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            Playlist playlist = builder.build();
            // A non-zero index shows whether the current position survives the save and load.
            playlist.setCurrentIndex(3);
            save(m, playlist, "saved.json");
            // Clearing the current playlist means the one checked afterwards can only have come
            // from the file.
            m.setCurrent.accept(null);
            // A maximum age of one day keeps the file just written fresh.
            send(service(m), loadIntent(m, "saved.json", 86400000L));
            assertEquals("saved.json", await(m, "PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
            Playlist loaded = m.current.get();
            // A new object that sameAs and sameTracks still find equal to the saved playlist.
            assertTrue(loaded != playlist && loaded.sameAs(playlist) && loaded.sameTracks(playlist));
            assertEquals(5, loaded.size());
            assertEquals(3, loaded.currentIndex());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
        }
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        for (Manager m : MANAGERS) {
            save(m, skeleton(m), "old.json");
            // Sleeping 5 ms makes the file older than the 1 ms maximum age sent next, so the load
            // reports STALE.
            Thread.sleep(5);
            ServiceController<?> service = service(m);
            send(service, loadIntent(m, "old.json", 1L));
            assertEquals("STALE", await(m, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.STALE, m.status.apply(app));
            // A missing file comes back as PLAYLIST_NOT_LOADED, not as ERROR.
            send(service, loadIntent(m, "missing.json", 86400000L));
            assertEquals("NOT_FOUND", await(m, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            // An empty filename counts as a load error, reported on the ERROR broadcast and stored
            // as the status.
            send(service, loadIntent(m, "", 86400000L));
            assertEquals("ERROR_LOADING", await(m, "ERROR").getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(app));
        }
    }

    @Test
    public void cancelEndsARunningExpandOrLoad() throws Exception {
        // Closed from the start, so the expand's M3U request blocks on the server.
        gate = new CountDownLatch(1);
        File pipe = app.getFileStreamPath("pipe.json");
        // mkfifo needs the files directory to exist before it can make the pipe.
        pipe.getParentFile().mkdirs();
        for (Manager m : MANAGERS) {
            // Expanding waits for the m3u list, which the server holds back until the cancel.
            m.setCurrent.accept(skeleton(m));
            requested = new CountDownLatch(1);
            ServiceController<?> service = service(m);
            send(service, expandIntent(m, "expanded.json", true));
            // The request has reached the server and is now held at the gate.
            assertTrue(requested.await(20, TimeUnit.SECONDS));
            waitFor(() -> m.status.apply(app) == PlaylistStatus.EXPANDING);
            assertTrue(m.expanding.test(app) && m.loading.test(app) && m.saving.test(app));
            send(service, intent(m, "CANCEL", null));
            // destroy returns its controller, which is taken out of the list here so that tearDown
            // doesn't destroy it twice.
            services.remove(service.destroy());
            // The fetch can only finish after the cancel, and the manager then reports
            // CANCELLED_EXPANDING.
            gate.countDown();
            assertEquals("CANCELLED_EXPANDING", await(m, "ERROR").getStringExtra(EXTRA + "STATUS"));
            gate = new CountDownLatch(1);
            // Loading waits on a named pipe until the cancel has been sent.
            assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
            ServiceController<?> loader = service(m);
            send(loader, loadIntent(m, "pipe.json", 86400000L));
            waitFor(() -> m.loading.test(app));
            assertFalse(m.expanding.test(app) || m.saving.test(app));
            send(loader, intent(m, "CANCEL", null));
            services.remove(loader.destroy());
            // Opening the write end lets the reader's open return, and closing it at once gives
            // the reader end of file.
            new FileOutputStream(pipe).close();
            assertEquals("CANCELLED_LOADING", await(m, "ERROR").getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status.apply(app));
            // The expand was cancelled before its save, so no expanded file was written.
            assertFalse(app.getFileStreamPath("expanded.json").exists());
            // The next manager's mkfifo would fail if the path already existed.
            assertTrue(pipe.delete());
            // A cancel before the expand starts is its only report; the unnamed load then reports next.
            ServiceController<?> early = service(m);
            send(early, intent(m, "CANCEL", null));
            send(early, expandIntent(m, "expanded.json", true));
            send(early, loadIntent(m, "", 86400000L));
            // Both replies use the ERROR action, and await takes them in arrival order.
            assertEquals("CANCELLED_EXPANDING", await(m, "ERROR").getStringExtra(EXTRA + "STATUS"));
            assertEquals("ERROR_LOADING", await(m, "ERROR").getStringExtra(EXTRA + "STATUS"));
        }
    }
}
