/*
 * Runs FileDownloader intents against a local HttpServer. The server counts requests and answers
 * in four ways: 3 MiB of audio/mpeg, a text/html page for .html paths, a body-less 500 under
 * /broken, and a body cut off after 1 MiB under /cut. The download broadcasts are collected as
 * whole intents. await idles the main looper until an action shows up, and the tests check the
 * order of actions and the extras that each intent carries.
 */
package net.mivorio.dev734430.app825240;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * An extra that the tests expect to come back unchanged on every broadcast.
     */
    private static final String EXTRA_CACHE_FILE = "net.mivorio.dev734430.app825240.extra.AUDIO_CACHE_FILENAME";
    private static final int MIB = 1024 * 1024;

    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Requests the server has received; the overwrite test expects none.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private File folder;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A new temporary folder each test, used as TO_PATH.
        folder = Files.createTempDirectory("downloads").toFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // sendResponseHeaders with 0 starts a chunked body; throwing after 1 MiB ends the
            // exchange before the body is complete.
            if (path.startsWith("/cut")) {
                // A body that breaks off after 1 MiB
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(new byte[MIB]);
                throw new IllegalStateException("connection dropped");
            }
            // Anything other than /cut, .html and /broken gets the 3 MiB audio body.
            boolean page = path.endsWith(".html");
            int status = path.startsWith("/broken") ? 500 : 200;
            int size = 3 * MIB;
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 sends the 500 with no body.
            exchange.sendResponseHeaders(status, status == 200 ? size : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] chunk = new byte[64 * 1024];
                // 3 MiB in 64 KiB chunks is 48 writes.
                for (int sent = 0; status == 200 && sent < size; sent += chunk.length) {
                    out.write(chunk);
                }
            } catch (Exception e) {
                // The client went away.
            }
        });
        server.start();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING_FILE, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED_FILE, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED))
            filter.addAction(action);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private Intent request(String path) {
        return new Intent(context, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url(path))
                .putExtra(FileDownloader.EXTRA_TO_PATH, folder.getPath())
                .putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*")
                .putExtra(EXTRA_CACHE_FILE, "audio_cache.dat");
    }

    private ServiceController<FileDownloader> start(Intent intent) {
        // create() and onStartCommand with startId 1.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    /** Delivers local broadcasts until one with the action arrives, for at most 20 s. */
    private Intent await(String action) throws InterruptedException {
        // 2000 rounds of 10 ms is the 20 s limit.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts)
                if (intent.getAction().equals(action))
                    return intent;
            Thread.sleep(10);
        }
        // The failure lists what did arrive, by short action name.
        throw new AssertionError("no " + action + " in " + actions());
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts)
            actions.add(intent.getAction().replaceAll(".*\\.", ""));
        return actions;
    }

    @Test
    public void downloadsIntoTheFolderWithProgressAndTheRequestExtras() throws Exception {
        start(request("/music/track.mp3"));

        Intent done = await(FileDownloader.BROADCAST_DOWNLOADED_FILE);
        File file = new File(folder, "track.mp3");
        // The file name comes from the URL's last segment, and the reported TO_PATH is the file's
        // absolute path, not the folder.
        assertEquals(file.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(3 * MIB, file.length());
        // A 3 MiB body is expected to give exactly one PROGRESS between DOWNLOADING and
        // DOWNLOADED.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        Intent progress = broadcasts.get(1);
        long progressBytes = progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0);
        // That PROGRESS reports at least 2 MiB but less than the 3 MiB total.
        assertTrue(progressBytes >= 2 * MIB && progressBytes < 3 * MIB);
        assertEquals(3 * MIB, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        for (Intent intent : broadcasts) {
            assertEquals(url("/music/track.mp3"), intent.getStringExtra(FileDownloader.EXTRA_FROM_URI));
            assertEquals("audio_cache.dat", intent.getStringExtra(EXTRA_CACHE_FILE));
        }
    }

    @Test
    public void unacceptableTypeServerErrorAndMissingParameterReportErrors() throws Exception {
        // text/html is listed as unacceptable, so the page is expected to end in an error and
        // leave no file.
        start(request("/page.html").putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                new ArrayList<>(Arrays.asList("text/html"))));
        assertEquals("Unacceptable content-type.", await(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertFalse(new File(folder, "page.html").exists());

        broadcasts.clear();
        start(request("/broken/track.mp3"));
        // The server's 500 is expected to appear in the error message.
        assertTrue(await(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("500"));

        broadcasts.clear();
        // A body cut off partway is expected to give an error and leave no partial file behind.
        start(request("/cut/track.mp3").putExtra(FileDownloader.EXTRA_OVERWRITE, false));
        await(FileDownloader.BROADCAST_ERROR);
        assertFalse(new File(folder, "track.mp3").exists());

        broadcasts.clear();
        // A null TO_PATH is expected to fail before any DOWNLOADING, so ERROR is the only action
        // heard.
        start(request("/music/track.mp3").putExtra(FileDownloader.EXTRA_TO_PATH, (String) null));
        assertEquals(context.getString(R.string.error_invalid_parameters),
                await(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertEquals(Arrays.asList("ERROR"), actions());
    }

    @Test
    public void existingFileIsKeptWhenOverwriteIsOff() throws Exception {
        File existing = new File(folder, "track.mp3");
        // With overwrite off, the existing file is reported as downloaded, keeps its content and
        // causes no request.
        Files.write(existing.toPath(), "kept".getBytes());

        start(request("/music/track.mp3").putExtra(FileDownloader.EXTRA_OVERWRITE, false));

        assertEquals(existing.getAbsolutePath(), await(FileDownloader.BROADCAST_DOWNLOADED_FILE).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals("kept", new String(Files.readAllBytes(existing.toPath())));
        assertEquals(0, requests.get());
    }

    @Test
    public void aCancelWithoutExtrasCancelsAndItsQueuedIntentIsReported() throws Exception {
        // A cancel intent with no extras is expected to give CANCELLED and then an ERROR, since it
        // carries no source or target.
        start(new Intent(FileDownloader.ACTION_CANCEL, null, context, FileDownloader.class));

        await(FileDownloader.BROADCAST_ERROR);
        assertEquals(Arrays.asList("CANCELLED", "ERROR"), actions());
    }
}
