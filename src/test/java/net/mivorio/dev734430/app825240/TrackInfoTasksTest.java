/*
 * Tests MetadataFetchTask against an in-process HTTP server whose reply body each test sets, and
 * tests LocalMetadataTask and AssetMetadataTask against metadata or exceptions registered on
 * Robolectric's ShadowMediaMetadataRetriever. Every callback result goes into got in call order:
 * station errors as "CODE URL" strings, ShoutcastInfo objects, and TrackInfoResult values or null.
 * await idles until a task finishes, and then each test checks how many results arrived and what
 * they are. The server records the path and User-Agent of the last request, so tests can check
 * what the station task asked for.
 */
package net.mivorio.dev734430.app825240;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The station status lookup against an in-process server, and the tag lookups on the retriever's shadow. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    /**
     * Written by the test thread and read by the server's handler thread, and request the other
     * way round, hence volatile.
     */
    private volatile String body = "";
    private volatile String request;
    private final List<Object> got = new ArrayList<>();

    /**
     * Errors become "code url" strings so a test can compare them with ERROR_BAD_ANSWER + " " +
     * streamUrl().
     */
    private final MetadataFetchTask.StationInfoCallback station = new MetadataFetchTask.StationInfoCallback() {
        @Override
        public void onError(String url, int code) {
            got.add(code + " " + url);
        }

        @Override
        public void onShoutcastInfo(ShoutcastInfo info) {
            got.add(info);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; streamUrl reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context at "/" answers every path with 200, so the task's request for /7.html
        // is served even though the URL names /stream.
        server.createContext("/", exchange -> {
            request = exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent");
            // ISO-8859-1 turns each char into one byte, so the declared length equals the bytes
            // written.
            byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/stream";
    }

    private static void await(AsyncTask<?, ?, ?> task) {
        // Idles for up to 30 s; the assert that follows turns a timeout into a failure.
        ScreenDriver.idleUntil(30_000, () -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    private void fetch(String url) throws InterruptedException {
        MetadataFetchTask task = new MetadataFetchTask(station);
        task.execute(url);
        await(task);
    }

    @Test
    public void aStationWithoutANameIsNamedBySongAndAskedAsABrowser() throws Exception {
        // Seven comma-separated fields; the seventh, "Tom &amp; Jerry, Live", holds a comma of its
        // own, yet the expected name keeps it whole and decodes &amp; to &.
        body = "<html><body>1,1,1,1,1,1,Tom &amp; Jerry, Live</body></html>";
        fetch(streamUrl());
        assertEquals(1, got.size());
        assertTrue(request, request.startsWith("/7.html Mozilla"));
        assertEquals("Tom & Jerry, Live", ((ShoutcastInfo) got.get(0)).getName());
    }

    @Test
    public void aFieldThatIsNoNumberGivesTheBadAnswerCodeThenTheEmptyInfo() throws Exception {
        // The third field "thirty" is not a number, so the expected order is onError with
        // ERROR_BAD_ANSWER, then onShoutcastInfo with the single shared empty instance, which
        // assertSame checks.
        body = "<html><body>12,1,thirty,500,10,128,Song</body></html>";
        fetch(streamUrl());
        assertEquals(2, got.size());
        assertEquals(MetadataFetchTask.ERROR_BAD_ANSWER + " " + streamUrl(), got.get(0));
        assertSame(ShoutcastInfo.empty(), got.get(1));
    }

    /**
     * Allows a null result, because the cast passes null through.
     */
    private TrackInfoResult tags(TrackInfoTask<?, TrackInfoResult> task) throws InterruptedException {
        await(task);
        assertEquals(1, got.size());
        return (TrackInfoResult) got.get(0);
    }

    @Test
    public void localFileTagsFromTheRetriever() throws Exception {
        String url = streamUrl().replace("/stream", "/song.mp3");
        // Metadata is keyed by the data source string, so the task must open exactly this URL; the
        // date "20080101T000000.000Z" is expected to give year "2008".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), METADATA_KEY_DATE, "20080101T000000.000Z");
        LocalMetadataTask task = new LocalMetadataTask(got::add);
        task.execute(url);
        assertEquals("2008", tags(task).year);

        got.clear();
        // A registered exception makes the retriever throw for this path, and the task is expected
        // to report null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"), new IllegalArgumentException());
        task = new LocalMetadataTask(got::add);
        task.execute("/sdcard/bad.mp3");
        assertNull(tags(task));
    }

    @Test
    public void anAssetThatCannotBeReadGivesNoTags() throws Exception {
        File file = File.createTempFile("asset", ".mp3");
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor broken = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // The exception is keyed by the same descriptor, offset 0 and length 64 as the
        // AssetFileDescriptor, so the retriever throws when the task opens it.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getFileDescriptor(), 0, 64),
                new IllegalArgumentException());
        AssetMetadataTask task = new AssetMetadataTask(got::add);
        task.execute(broken);
        assertNull(tags(task));
    }
}
