/*
 * Tests the Track info dialog on two screens, one run per activity class. openScreen starts an
 * HTTP server on loopback, with its own thread pool. The server answers /7.html with a body, a
 * code and a hold latch that tests set, and counts those requests when asked and when answered. It
 * serves an m3u with a stream and an untagged file for any .m3u path, asset files under /files/,
 * and 404 for other paths. The untagged file gets only an artist tag in the shadow media
 * retriever, and the screen is launched and awaited until it has five rows. Tests pick context
 * item 6 on a row, then read dialog 2, the info, or dialog 3, the progress, through the shadow
 * activity.
 */
package net.mivorio.dev734430.app825240;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info (a row's context item of group 6) on Audio436051 and Audio436064 as a user opens it:
 * a live stream's station status from an in-process server's /7.html, a file's or an asset's tags
 * from the media retriever, the failures, cancelling the lookup and a rotation.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTrackInfoTest {
    /**
     * Per the first test, this shows as 12 listeners (9 unique), peak 40, maximum 100, 128 kbps
     * and status online.
     */
    private static final String STATUS = "<html><body>12,1,40,100,9,128,Some Song</body></html>";
    /**
     * The order shown() reads fields in; each has a <field>_text view and, except title, a
     * <field>_heading view.
     */
    private static final String FIELDS = "title artist album year shoutcast description";

    private final Class<? extends Activity> screen;
    /**
     * Counted on arrival, before the hold; answered counts only after the exchange closes, so a
     * test can wait for a held request to finish.
     */
    private final AtomicInteger asked = new AtomicInteger();
    private final AtomicInteger answered = new AtomicInteger();
    /** The /7.html answer; null: the server hangs up without one. */
    private volatile String answer = STATUS;
    /**
     * Used for /7.html only when there is a body to send.
     */
    private volatile int code = 200;
    /**
     * /7.html waits on this up to 20 seconds; a count of zero means no wait.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    /**
     * A cached pool, so a held /7.html request does not keep the other paths waiting.
     */
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private HttpServer server;
    private ActivityController<? extends Activity> controller;

    public ScreensTrackInfoTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio436051.class}, {Audio436064.class}});
    }

    @Before
    public void openScreen() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            if (path.equals("/7.html")) {
                asked.incrementAndGet();
                try {
                    hold.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                exchange.getResponseHeaders().add("icy-name", "Radio Test");
                body = answer == null ? null : answer.getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith(".m3u")) {
                // Each .m3u path gets these two entries, which the tests reach as rows 3 and 4.
                body = ("#EXTM3U\n#EXTINF:-1,Listed radio\n" + base + "/stream/listed\n#EXTINF:-1,Untagged\n" + base
                        + "/files/untagged.ogg\n").getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/files/") && new File("src/main/assets", path.substring(7)).isFile()) {
                body = Files.readAllBytes(new File("src/main/assets", path.substring(7)).toPath());
            }
            if (body != null) {
                exchange.sendResponseHeaders(path.equals("/7.html") ? code : 200, body.length);
                exchange.getResponseBody().write(body);
            } else if (!path.equals("/7.html")) {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
            // Counted after closing, so a rise means the client has had its reply.
            if (path.equals("/7.html"))
                answered.incrementAndGet();
        });
        server.setExecutor(threads);
        server.start();
        System.setProperty(Playlist.SERVER_BASE_URL, base);
        ScreenDriver.startSystem();
        // Only the artist is set, so the untagged row shows "artist: Only artist" and no other
        // tag.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "/files/untagged.ogg"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Only artist");
        controller = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_MAIN)).setup();
        assertTrue(ScreenDriver.idleUntil(20000, () -> ScreenDriver.list(controller.get()).getAdapter() != null
                && ScreenDriver.list(controller.get()).getAdapter().getItemCount() == 5));
    }

    @After
    public void closeScreen() {
        // The screen's receivers go, so that they don't hear the next test's broadcasts.
        controller.pause().stop().destroy();
        ScreenDriver.stopSystem();
        // Releases any held /7.html request before the server stops.
        hold.countDown();
        System.clearProperty(Playlist.SERVER_BASE_URL);
        server.stop(0);
        threads.shutdownNow();
    }

    private Dialog dialog(int id) {
        // Dialog 2 is the info dialog and dialog 3 the progress dialog, as the tests use them.
        return shadowOf(controller.get()).getDialogById(id);
    }

    /** Closes an open info dialog with OK, picks Track info on the row and waits for dialog 2. */
    private String info(int row) {
        // Dismissed with OK first, so the wait below sees a newly shown dialog 2 rather than the
        // old one.
        if (dialog(2) != null) {
            ((AlertDialog) dialog(2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the main looper so the dismissal takes effect.
            shadowOf(Looper.getMainLooper()).idle();
        }
        ScreenDriver.selectContextItem(controller.get(), row, 6);
        assertTrue(ScreenDriver.idleUntil(10000, () -> dialog(2) != null && dialog(2).isShowing()));
        // The progress dialog must be gone once the info shows.
        assertNull(dialog(3));
        return shown();
    }

    /** The info dialog's shown fields, one a line; a field's heading shows exactly when its text does. */
    private String shown() {
        StringBuilder texts = new StringBuilder();
        for (String field : FIELDS.split(" ")) {
            TextView text = dialog(2).findViewById(id(field + "_text"));
            // A visible text adds e.g. "artist: Only artist\n"; a hidden one adds nothing.
            if (text.getVisibility() == View.VISIBLE)
                texts.append(field).append(": ").append(text.getText()).append('\n');
            // The title has no heading, so only the other fields are checked against theirs.
            if (!field.equals("title"))
                assertEquals(field, text.getVisibility(), dialog(2).findViewById(id(field + "_heading")).getVisibility());
        }
        return texts.toString();
    }

    private int id(String name) {
        return controller.get().getResources().getIdentifier(name, "id", controller.get().getPackageName());
    }

    private String folder() {
        // Asset folders and album names use the activity's simple name.
        return screen.getSimpleName();
    }

    @Test
    public void streamShowsItsStationStatus() {
        // Row 2 is the screen's stream; the icy-name header follows its title after a blank line.
        assertEquals("title: Live radio\n\nRadio Test\nshoutcast: Status: online\nListeners: 12 (9 unique)\n"
                + "Peak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps\n"
                + "description: A live stream on this machine\n", info(2));
        assertEquals(1, asked.get());
        // Zero listeners and an empty song field; only the opening lines are compared.
        answer = "<html><body>0,0,40,100,0,64,</body></html>";
        String listed = info(3);
        assertTrue(listed, listed.startsWith("title: Listed radio\n\nRadio Test\nshoutcast: Status: offline\n"
                + "Listeners: 0 (0 unique)\n"));
    }

    @Test
    public void stationWithoutStatusShowsTheTracksOwnInfo() {
        String own = "title: Live radio\ndescription: A live stream on this machine\n";
        // A 500 leaves only the track's own title and description.
        code = 500;
        assertEquals(own, info(2));
        assertEquals(own, info(2));
        assertEquals("an HTTP error is asked again", 2, asked.get());
        code = 200;
        answer = null;
        assertEquals(own, info(2));
        int asking = asked.get(); // the HTTP client asks twice when the server hangs up
        assertEquals(own, info(2));
        assertEquals("no answer is not asked again", asking, asked.get());
        // A body without the comma fields falls back too.
        answer = "<html><body>Welcome</body></html>";
        assertEquals("title: Listed radio\ndescription: Tracks listed by an m3u playlist\n", info(3));
        info(3);
        assertEquals("nonsense is not asked again", asking + 1, asked.get());
        // Asking row 2 after row 3 failed asks again.
        assertEquals(own, info(2));
        assertEquals("only the last bad stream is remembered", asking + 2, asked.get());
        controller = ScreenDriver.rotate(controller);
        assertEquals(own, info(2));
        assertEquals("a rotation keeps the bad stream", asking + 2, asked.get());
    }

    @Test
    public void fileAndAssetShowTheirTags() {
        // Expected tags differ per screen, read from each screen's own files.
        boolean is51 = screen == Audio436051.class;
        assertEquals("title: Downloadable tone " + (is51 ? "440" : "523") + "\nartist: Mivorio Tones\nalbum: " + folder()
                + " Samples\nyear: " + (is51 ? "2018" : "2017") + "\ndescription: An audio file on this machine\n", info(1));
        assertEquals("title: Spoken " + (is51 ? "one" : "two") + "\nartist: Mivorio Voices\nalbum: " + folder()
                + " Samples\nyear: " + (is51 ? "2019" : "2020") + "\ndescription: Spoken words shipped with the app\n", info(0));
        assertEquals("title: Untagged\nartist: Only artist\ndescription: Tracks listed by an m3u playlist\n", info(4));
        // Files and assets never touch /7.html.
        assertEquals(0, asked.get());
    }

    @Test
    public void assetThatCannotBeOpenedIsReported() {
        // The current playlist of the manager that matches the screen.
        Playlist playlist = screen == Audio436051.class ? Audio436051_PlaylistManager.getCurrentPlaylist()
                : Audio436064_PlaylistManager.getCurrentPlaylist();
        // An asset named "missing.ogg" that the test expects to fail to open.
        playlist.tracks.set(4, new AudioItem("missing.ogg", "Missing", "Gone", AudioItem.Source.ASSET));
        ScreenDriver.selectContextItem(controller.get(), 4, 6);
        // Waits until no progress dialog is present.
        assertTrue(ScreenDriver.idleUntil(5000, () -> dialog(3) == null));
        // The screens differ: Audio436051 shows a toast of two joined strings and no dialog, while
        // Audio436064 shows the item's own title and description.
        if (screen == Audio436051.class) {
            ScreenDriver.idleUntil(300, () -> false);
            assertNull(dialog(2));
            assertEquals(controller.get().getString(R.string.unable_to_get_track_info) + " "
                    + controller.get().getString(R.string.unable_to_load_asset, "missing.ogg"), ShadowToast.getTextOfLatestToast());
        } else {
            assertTrue(dialog(2).isShowing());
            assertEquals("title: Missing\ndescription: Gone\n", shown());
        }
    }

    @Test
    public void cancellingTheProgressStopsTheLookup() {
        // Holds /7.html so the progress dialog stays up.
        hold = new CountDownLatch(1);
        ScreenDriver.selectContextItem(controller.get(), 2, 6);
        assertTrue(ScreenDriver.idleUntil(10000, () -> asked.get() == 1));
        Dialog progress = dialog(3);
        progress.cancel();
        // Read before releasing, so the wait below sees this held request complete.
        int before = answered.get();
        hold.countDown();
        assertTrue(ScreenDriver.idleUntil(10000, () -> answered.get() > before));
        // Leaves time for a late result; neither dialog may show after cancelling.
        ScreenDriver.idleUntil(1000, () -> false);
        assertFalse(progress.isShowing());
        assertNull(dialog(3));
        assertNull(dialog(2));
    }

    @Test
    public void rotationBringsBackTheOpenDialog() {
        String stream = info(2);
        Activity before = controller.get();
        controller = ScreenDriver.rotate(controller);
        assertNotSame(before, controller.get());
        assertTrue(dialog(2).isShowing());
        assertEquals(stream, shown());
        // The dialog came back after rotation without asking the server again.
        assertEquals(1, asked.get());
        String file = info(1);
        // A file's info also returns after rotation unchanged.
        controller = ScreenDriver.rotate(controller);
        assertEquals(file, shown());
    }

    @Test
    public void rotationDuringTheLookupAsksAgain() {
        hold = new CountDownLatch(1);
        ScreenDriver.selectContextItem(controller.get(), 2, 6);
        assertTrue(ScreenDriver.idleUntil(10000, () -> asked.get() == 1));
        controller = ScreenDriver.rotate(controller);
        assertTrue(dialog(3).isShowing());
        hold.countDown();
        assertTrue(ScreenDriver.idleUntil(10000, () -> dialog(2) != null && dialog(2).isShowing()));
        // Two requests: one before the rotation, one from the new screen.
        assertEquals(2, asked.get());
        assertTrue(shown().startsWith("title: Live radio\n\nRadio Test\nshoutcast: Status: online\n"));
        assertNull(dialog(3));
    }
}
