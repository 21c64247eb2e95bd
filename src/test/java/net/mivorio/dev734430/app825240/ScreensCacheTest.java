/*
 * Checks each screen's row context menus against a fresh system for every test. setUp starts a
 * loopback HTTP server that serves asset files, an m3u and a status page, points Playlist at it
 * through a system property and starts the system. launch then opens the screen playing row 2 and
 * looks up both services. The helpers read a row's menu as a set of group ids and select items by
 * group, so each test checks what a row offers before and after an action, plus the resulting
 * service and row state. The hold flag and release latch let one test stall a download mid-body,
 * and tearDown opens the latch before stopping anything.
 */
package net.mivorio.dev734430.app825240;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.mivorio.dev734430.app825240.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The rows' cache actions on Audio436051 and Audio436064, as a user and the system drive them: a
 * row's context menu offers the actions that fit its track and cache entry, each action reaches
 * AudioCacheService (downloads through FileDownloader from an in-process server) or AudioService,
 * and the row shows the entry's new state.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensCacheTest {
    /**
     * The tone listed by the served m3u; it is also Audio436051's own file, so on that screen the
     * m3u row and row 1 name the same path.
     */
    private static final String TONE = "Audio436051/tone_440.ogg";
    private final Class<? extends Activity> screen;
    private final String file;
    /**
     * Count 1, so a single countDown, in the cancel test or in tearDown, frees every handler
     * waiting in serve to send the rest of its body.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /** While set, the file's body stops after its first MiB until release. */
    private volatile boolean hold;
    private HttpServer server;
    private String base;
    private String fileUri;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private AudioService audio;
    private AudioCacheService cache;

    public ScreensCacheTest(Class<? extends Activity> screen) {
        this.screen = screen;
        // The cache tests act on row 1 through fileUri, built from this path, and compare the
        // stored download against this asset.
        this.file = screen == Audio436051.class ? TONE : "Audio436064/tone_523.ogg";
    }

    /**
     * Each test runs once per screen class, passed to the constructor; {0} names each run after
     * its class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[] { Audio436051.class }, new Object[] { Audio436064.class });
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 takes a free port, read back below into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Handlers run on pool threads, so a reply stalled by hold does not hold up the other
        // requests the screen makes in the meantime.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        fileUri = base + "/files/" + file;
        // Set before startSystem and cleared only after stopSystem in tearDown.
        System.setProperty(Playlist.SERVER_BASE_URL, base);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        ScreenDriver.startSystem();
    }

    @After
    public void tearDown() {
        // Opened first, so a handler still waiting in serve writes the rest of its body at once
        // instead of waiting out its 20 s.
        release.countDown();
        if (controller != null)
            controller.pause().stop().destroy();
        ScreenDriver.stopSystem();
        System.clearProperty(Playlist.SERVER_BASE_URL);
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // substring(7) drops "/files/", e.g. /files/Audio436051/tone_440.ogg reads
        // src/main/assets/Audio436051/tone_440.ogg; any other path not ending in .m3u gets the
        // one-line status page.
        byte[] body = path.startsWith("/files/") ? Files.readAllBytes(Paths.get("src/main/assets", path.substring(7)))
                : path.endsWith(".m3u") ? ("#EXTM3U\n#EXTINF:-1,Listed\n" + base + "/files/" + TONE + "\n").getBytes()
                : "<html><body>1,1,1,1,1,128,Song</body></html>".getBytes();
        boolean slow = hold && path.startsWith("/files/");
        // A held reply announces 4 MiB (4 << 20) but first sends 1 MiB of zeros. It then sends the
        // other 3 MiB once release opens, or stops short of the announced length if 20 s pass.
        exchange.sendResponseHeaders(200, slow ? 4 << 20 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(slow ? new byte[1 << 20] : body);
            out.flush();
            if (slow && release.await(20, TimeUnit.SECONDS))
                out.write(new byte[3 << 20]);
        } catch (IOException | InterruptedException e) {
            // the downloader went away
        }
    }

    /** Opens the screen as launched to play its live stream (row 2) and waits until it plays. */
    private void launch() {
        // AutoPlayTrack 2 asks the screen to start row 2; the await confirms that it plays and
        // that its source is a live stream.
        controller = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2)).setup();
        activity = controller.get();
        audio = ScreenDriver.service(AudioService.class);
        cache = ScreenDriver.service(AudioCacheService.class);
        await(() -> audio.isPlaying() && audio.getCurrentItem().source.isLiveStream());
    }

    private static void await(BooleanSupplier condition) {
        // idleUntil's result is asserted, so a condition still false after 20 000 ms fails the
        // test here.
        assertTrue(ScreenDriver.idleUntil(20_000, condition));
    }

    private Set<Integer> groups(int row) {
        Menu menu = ScreenDriver.contextMenu(activity, row);
        // A TreeSet collapses group ids that several items share, so each offered group appears
        // once.
        Set<Integer> groups = new TreeSet<>();
        for (int i = 0; i < menu.size(); i++)
            groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    private boolean offers(int row, Integer... groups) {
        // True when every given group is on the menu; with no groups given it is always true.
        return groups(row).containsAll(Arrays.asList(groups));
    }

    private boolean offersNone(int row, Integer... groups) {
        // removeAll returns true when it removed anything, so the negation holds only if none of
        // the given groups is on the menu.
        return !groups(row).removeAll(Arrays.asList(groups));
    }

    private String cacheText(int row) {
        return ScreenDriver.text(ScreenDriver.row(activity, row), R.id.row_cache_state);
    }

    private void select(int row, int group) {
        assertTrue(ScreenDriver.selectContextItem(activity, row, group));
    }

    @Test
    public void thePlayingRowPausesResetsResumesAndStopsThroughAudioService() {
        launch();
        assertTrue(offers(2, 16, 17, 18));
        assertTrue(offersNone(2, 11, 12, 14));
        assertTrue(offers(0, 14));
        assertTrue(offersNone(0, 11, 12, 13, 16, 17, 19));
        // Playing past 500 ms first makes the later reset to 0 observable.
        await(() -> audio.getPosition() > 500);
        select(2, 16);
        await(audio::isPaused);
        assertTrue(offers(2, 15, 17, 18));
        select(2, 18);
        // Read right after select while still paused, so no playback can have moved the position
        // away from 0.
        assertEquals(0, audio.getPosition());
        select(2, 15);
        await(audio::isPlaying);
        select(2, 17);
        await(() -> audio.getPlaybackState() == AudioService.PlaybackState.Stopped);
        // Once stopped, row 2 loses every transport group and offers 14 like the idle rows.
        assertTrue(offers(2, 14));
        assertTrue(offersNone(2, 15, 16, 17, 18));
    }

    @Test
    public void noRowOffersADownloadWhileStorageIsMissing() {
        launch();
        // Changed after launch, so the menu checks show that the offered groups follow the storage
        // state at the time the menu opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(offersNone(1, 11, 12));
        assertTrue(offers(1, 14));
    }

    @Test
    public void resetPositionClearsAPositionStoredInTheCatalog() throws Exception {
        // Written to the app's files directory before launch, so the catalog holds fileUri with
        // state NONE, an empty path and a stored position of 5000.
        Files.write(RuntimeEnvironment.getApplication().getFileStreamPath("audio_cache.dat").toPath(),
                ("{\"" + fileUri + "\":{\"keep\":false,\"state\":\"NONE\",\"path\":\"\",\"position\":5000}}").getBytes());
        launch();
        await(() -> cache.getItem(fileUri).position == 5000);
        assertTrue(offers(1, 11, 12, 14, 18));
        select(1, 18);
        // Here the reset removes the whole entry rather than zeroing its position, and group 18
        // then leaves row 1's menu.
        assertFalse(cache.contains(fileUri));
        assertTrue(offersNone(1, 18));
    }

    @Test
    public void downloadStoresTheFileAndDeleteRemovesIt() throws Exception {
        launch();
        // An empty cache text marks a row with no cache entry; the same empty text returns after
        // delete.
        assertEquals("", cacheText(1));
        assertTrue(offers(1, 11, 12, 14));
        assertTrue(offersNone(1, 13, 19));
        select(1, 12);
        await(() -> "DOWNLOADED".equals(cacheText(1)));
        CacheItem item = cache.getItem(fileUri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        // A download started from group 12 is marked keep, unlike the entry written by hand in the
        // reset test.
        assertTrue(item.keep);
        // Byte-for-byte equal to the asset, which holds because hold is off and the server sends
        // the real file.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets", file)), Files.readAllBytes(Paths.get(item.path)));
        assertTrue(offers(1, 19, 14));
        assertTrue(offersNone(1, 11, 12, 13));
        select(1, 19);
        await(() -> "".equals(cacheText(1)));
        // Delete removes both the stored file and the cache entry, and the row offers downloading
        // again.
        assertFalse(new File(item.path).exists());
        assertFalse(cache.contains(fileUri));
        assertTrue(offers(1, 11, 12));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceStored() {
        launch();
        select(1, 11);
        // Group 11 must both store the file and move playback from the live stream on row 2 to
        // this track.
        await(() -> fileUri.equals(audio.getCurrentItem().uri) && audio.isPlaying());
        assertTrue(cache.isDownloaded(fileUri));
        assertEquals("DOWNLOADED", cacheText(1));
    }

    @Test
    public void cancelStopsARunningDownload() {
        // Set before launch, so row 1's download stalls after its first MiB and stays DOWNLOADING
        // for the checks below.
        hold = true;
        launch();
        select(1, 12);
        await(() -> "DOWNLOADING".equals(cacheText(1)));
        assertTrue(offers(1, 13));
        assertTrue(offersNone(1, 11, 12, 19));
        select(1, 13);
        await(() -> "CANCELLED".equals(cacheText(1)));
        // Read before release, so the test can later wait for this exact file to be gone.
        String path = cache.getPath(fileUri);
        // Lets the server finish the body, so the downloader runs to its end and sends its last
        // report.
        release.countDown();
        await(() -> !new File(path).exists());
        // The downloader's last report follows the file's removal: it must not undo the cancel.
        ScreenDriver.idleUntil(1000, () -> false);
        assertEquals("CANCELLED", cacheText(1));
        assertFalse(cache.isDownloaded(fileUri));
        assertTrue(offers(1, 11, 12));
    }
}
