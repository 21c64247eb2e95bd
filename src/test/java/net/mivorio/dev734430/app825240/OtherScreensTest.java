/*
 * Each test loops over the four screens. The local server answers .m3u paths with a one-entry
 * playlist. It answers every other path with the status body and an icy-name header, and counts
 * those status requests. Playlist.SERVER_BASE_URL points playlists at this server, ScreenDriver
 * starts the services that the screens use, and MediaMetadataRetriever returns fixed artist and
 * album tags for any asset.
 */
package net.mivorio.dev734430.app825240;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio436050, Audio436052, Audio436090 and Audio436109 as the system and a user drive them: each
 * opens with its playlist expanded by its manager from an in-process server, plays a tapped row
 * through AudioService, and shows a row's track info.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio436050.class,
            Audio436052.class, Audio436090.class, Audio436109.class);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Status requests so far, used to check that a station that answered nonsense is not asked
     * again.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Volatile because the server thread reads it. The track info test expects 12, 40, 100, 9 and
     * 128 to show as listeners, peak, maximum, unique listeners and bitrate.
     */
    private volatile String status = "<html><body>12,1,40,100,9,128,Song</body></html>";
    private HttpServer server;
    private AudioService audio;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean m3u = exchange.getRequestURI().getPath().endsWith(".m3u");
            if (!m3u) {
                statusRequests.incrementAndGet();
                // This header name is the "Radio Test" that the track info dialog is expected to
                // show.
                exchange.getResponseHeaders().add("icy-name", "Radio Test");
            }
            // The .m3u body has one relative entry titled "Listed file", which is expected as the
            // fourth row.
            byte[] body = (m3u ? "#EXTM3U\n#EXTINF:-1,Listed file\n/files/listed.ogg\n" : status).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Points playlist paths at this server's port.
        System.setProperty(Playlist.SERVER_BASE_URL, "http://localhost:" + server.getAddress().getPort());
        // The rows' adapter binds the cache service, the screen AudioService.
        ScreenDriver.startSystem();
        audio = ScreenDriver.service(AudioService.class);
        // Every asset that the retriever opens is this one data source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Tag artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ALBUM, "Tag album");
    }

    @After
    public void tearDown() {
        // Undoes the system, the data source transform, the property and the server, in that
        // order.
        ScreenDriver.stopSystem();
        DataSource.reset();
        System.clearProperty(Playlist.SERVER_BASE_URL);
        server.stop(0);
    }

    /** Opens the screen, whose manager the system runs to expand its playlist; waits for the rows. */
    private Activity open(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // The title must equal the string resource "<ScreenName>_activity_title".
        assertEquals(app.getString(app.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string",
                app.getPackageName())), activity.getTitle().toString());
        RecyclerView rows = ScreenDriver.list(activity);
        // The rows appear only after the manager has expanded the playlist, so this waits up to 15
        // s.
        assertTrue(ScreenDriver.idleUntil(15_000, () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0));
        return activity;
    }

    /** Opens the row's context menu, picks Track info and waits for dialog 2. */
    private Dialog trackInfo(Activity activity, int position) {
        // The menu item whose id is the row's position; its group is expected to be 6.
        MenuItem info = ScreenDriver.contextMenu(activity, position).findItem(position);
        assertEquals(6, info.getGroupId());
        assertTrue(activity.onContextItemSelected(info));
        // The dialog is expected to appear once the lookup ends; it is then closed with its
        // positive button, and its views are still read afterwards.
        assertTrue(ScreenDriver.idleUntil(15_000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        return dialog;
    }

    /** The dialog's shown texts, one a line. */
    private static String shown(Dialog dialog) {
        StringBuilder texts = new StringBuilder();
        // Only the fields the dialog made visible are included, one line each.
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE)
                texts.append(view.getText()).append('\n');
        }
        return texts.toString();
    }

    @Test
    public void opensAndListsItsRows() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            String[] titles = app.getResources().getStringArray(app.getResources().getIdentifier(
                    screen.getSimpleName() + "_track_titles", "array", app.getPackageName()));
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < ScreenDriver.list(activity).getAdapter().getItemCount(); i++)
                shown.add(ScreenDriver.text(ScreenDriver.row(activity, i), R.id.row_title));
            // Three titles come from the screen's "_track_titles" array, and the fourth is the
            // entry from the .m3u.
            assertEquals(Arrays.asList(titles[0], titles[1], titles[2], "Listed file"), shown);
        }
    }

    @Test
    public void tappedRowPlays() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            ScreenDriver.tapRow(open(screen), 1);
            ScreenDriver.deliverStartedServices();
            // Takes the last PLAY among the delivered intents.
            Intent play = ScreenDriver.delivered.stream().filter(i -> i.getAction() != null && i.getAction().endsWith(".action.PLAY"))
                    .reduce((earlier, later) -> later).orElseThrow(() -> new AssertionError("no .action.PLAY"));
            assertEquals(1, play.getIntExtra("net.mivorio.dev734430.app825240.extra.TRACK_INDEX", -1));
            // The playlist AudioService holds is expected to be in the folder named after the
            // screen, at index 1.
            assertEquals(screen.getSimpleName(), audio.getPlaylist().folder);
            assertEquals(1, audio.getPlaylist().currentIndex());
        }
    }

    @Test
    public void trackInfoShowsWhatTheLookupReturned() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            // Row 2 is the live stream and row 0 is the asset.
            String stream = shown(trackInfo(activity, 2));
            assertTrue(stream, stream.startsWith("Live radio\n\nRadio Test\n"));
            assertTrue(stream, stream.contains("Status: online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                    + "Maximum listeners: 100\nBitrate: 128 kbps\nA live stream on this machine\n"));
            String asset = shown(trackInfo(activity, 0));
            assertTrue(asset, asset.contains("Tag artist\nTag album\n"));
            assertTrue(asset, asset.endsWith("Spoken words shipped with the app\n"));
        }
    }

    @Test
    public void stationThatDoesNotAnswerShowsTheTracksOwnInfo() throws Exception {
        // A status body that cannot be read leaves only the track's own title and description.
        status = "garbage";
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            // The first look-up asks the server once; the second is expected to make no further
            // request.
            int asked = statusRequests.get();
            assertEquals("Live radio\nA live stream on this machine\n", shown(trackInfo(activity, 2)));
            assertEquals(asked + 1, statusRequests.get());
            // A station that answered nonsense is not asked again.
            assertEquals("Live radio\nA live stream on this machine\n", shown(trackInfo(activity, 2)));
            assertEquals(asked + 1, statusRequests.get());
        }
    }
}
