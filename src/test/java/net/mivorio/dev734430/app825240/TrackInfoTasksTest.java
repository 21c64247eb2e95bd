package net.mivorio.dev734430.app825240;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The station status lookup against an in-process server, and the tag lookups on the retriever's shadow. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    private volatile int status = 200;
    private volatile String body = "";
    private volatile String icyName;
    private volatile String request;
    private final CountDownLatch asked = new CountDownLatch(1);
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private final List<Object> got = new ArrayList<>();

    private final MetadataFetchTask.FileChooserCallback station = new MetadataFetchTask.FileChooserCallback() {
        @Override
        public void onError(String message, int code) {
            got.add(code + " " + message);
        }

        @Override
        public void onShoutcastInfo(ShoutcastInfo info) {
            got.add(info);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            request = exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent");
            asked.countDown();
            try {
                hold.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
            if (icyName != null) {
                exchange.getResponseHeaders().add("icy-name", icyName);
            }
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        hold.countDown();
        server.stop(0);
    }

    private String streamUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/stream";
    }

    private static void await(AsyncTask<?, ?, ?> task) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    private void fetch(String url) throws InterruptedException {
        MetadataFetchTask task = new MetadataFetchTask(station);
        task.execute(url);
        await(task);
    }

    @Test
    public void stationStatusGivesTheFields() throws Exception {
        body = "<html><body>12,1,34,500,10,128,Tom &amp; Jerry, Live</body></html>";
        icyName = "Radio X";
        fetch(streamUrl());
        ShoutcastInfo info = (ShoutcastInfo) got.get(0);
        assertEquals(1, got.size());
        assertTrue(request, request.startsWith("/7.html Mozilla"));
        assertEquals("Radio X", info.getName());
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(34, info.peakListeners);
        assertEquals(500, info.maxListeners);
        assertEquals(10, info.uniqueListeners);
        assertEquals(128, info.bitrate);

        icyName = null;
        body = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>0,0,3,32,0,64,</body></html>";
        fetch(streamUrl());
        info = (ShoutcastInfo) got.get(1);
        assertEquals("", info.getName());
        assertEquals(0, info.status);

        body = "<html><body>1,1,1,1,1,1,Tom &amp; Jerry, Live</body></html>";
        fetch(streamUrl());
        assertEquals("Tom & Jerry, Live", ((ShoutcastInfo) got.get(2)).getName());
    }

    @Test
    public void failuresGiveTheirCodeThenTheEmptyInfo() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String closed = "http://localhost:" + closedPort + "/stream";
        fetch(closed);
        fetch("not a url");
        status = 500;
        fetch(streamUrl());
        status = 200;
        body = "<html><body>12,1,thirty,500,10,128,Song</body></html>";
        fetch(streamUrl());
        body = "<html><body>Welcome</body></html>";
        fetch(streamUrl());
        assertEquals(10, got.size());
        assertEquals(MetadataFetchTask.ERROR_NO_ANSWER + " " + closed, got.get(0));
        assertEquals(MetadataFetchTask.ERROR_NO_ANSWER + " not a url", got.get(2));
        assertEquals(MetadataFetchTask.ERROR_HTTP_STATUS + " " + streamUrl(), got.get(4));
        assertEquals(MetadataFetchTask.ERROR_BAD_ANSWER + " " + streamUrl(), got.get(6));
        assertEquals(MetadataFetchTask.ERROR_BAD_ANSWER + " " + streamUrl(), got.get(8));
        for (int i = 1; i < 10; i += 2) {
            assertSame(ShoutcastInfo.empty(), got.get(i));
        }
    }

    @Test
    public void cancelStopsTheLookup() throws Exception {
        body = "<html><body>12,1,34,500,10,128,Song</body></html>";
        hold = new CountDownLatch(1);
        MetadataFetchTask task = new MetadataFetchTask(station);
        task.execute(streamUrl());
        assertTrue(asked.await(20, TimeUnit.SECONDS));
        task.cancel(true);
        hold.countDown();
        await(task);
        assertTrue(got.isEmpty());
    }

    private TrackInfoResult tags(TrackInfoTask<?, TrackInfoResult> task) throws InterruptedException {
        await(task);
        assertEquals(1, got.size());
        return (TrackInfoResult) got.get(0);
    }

    @Test
    public void localFileTagsFromTheRetriever() throws Exception {
        String url = streamUrl().replace("/stream", "/song.mp3");
        DataSource source = DataSource.toDataSource(url);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Song ");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DATE, "20080101T000000.000Z");
        LocalMetadataTask task = new LocalMetadataTask(got::add);
        task.execute(url);
        TrackInfoResult result = tags(task);
        assertEquals("Song", result.title);
        assertEquals("Artist", result.artist);
        assertNull(result.album);
        assertEquals("2008", result.year);

        got.clear();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"), new IllegalArgumentException());
        task = new LocalMetadataTask(got::add);
        task.execute("/sdcard/bad.mp3");
        assertNull(tags(task));
    }

    @Test
    public void assetTagsFromTheRetriever() throws Exception {
        File file = File.createTempFile("asset", ".mp3");
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DATE, "20080101");
        AssetMetadataTask task = new AssetMetadataTask(got::add);
        task.execute(asset);
        TrackInfoResult result = tags(task);
        assertNull(result.title);
        assertNull(result.artist);
        assertEquals("Album", result.album);
        assertEquals("1999", result.year);

        got.clear();
        AssetFileDescriptor broken = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getFileDescriptor(), 0, 64),
                new IllegalArgumentException());
        task = new AssetMetadataTask(got::add);
        task.execute(broken);
        assertNull(tags(task));
    }
}
