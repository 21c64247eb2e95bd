/*
 * Tests AudioCacheService against a local HttpServer. The server answers each path with the same
 * short audio/mpeg body, and paths under /gone with status 500. The service's helper services
 * (AudioCacheLoader, AudioCacheSaver, FileDownloader, AudioCacheUpdater) do not run by themselves
 * here: the test takes each one's started intent and runs it. It then polls the main looper until
 * the expected local broadcast has been recorded. Every test begins with a service that has
 * switched to audio_cache.dat and finished loading it. Before that, the in-memory map for that
 * name is cleared so that the file is what gets read.
 */
package net.mivorio.dev734430.app825240;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.mivorio.dev734430.app825240.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** AudioCacheService driven as the screens and the system drive it, against an in-process HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The package prefix on which the actions, broadcasts and extras are built; count and the
     * filter prepend it.
     */
    private static final String P = "net.mivorio.dev734430.app825240.";
    private static final String CATALOG = "audio_cache.dat";
    /**
     * The body of every 200 answer; a downloaded file is compared with it byte for byte.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();
    /**
     * Actions of the recorded broadcasts, in arrival order; count scans them, and start and the
     * tests clear them.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent.getAction());
        }
    };
    /**
     * service is the instance reached through the binder; it is null after a restart's destroy, so
     * tearDown does not destroy it twice.
     */
    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Drops any catalog held in memory under this name, so that the first load reads the file.
        AudioCacheService.putCacheMap(CATALOG, null);
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Paths under /gone still send the body, but with status 500, which the download is
            // expected to treat as a failure.
            exchange.sendResponseHeaders(path.startsWith("/gone") ? 500 : 200, AUDIO.length);
            // A write that fails because the client closed early is ignored.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        // Only these seven actions are recorded, and only from broadcasts that carry
        // CATEGORY_DEFAULT.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCacheLoader.broadcast.LOADED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheSaver.broadcast.SAVED" })
            filter.addAction(P + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        start();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        if (service != null)
            controller.destroy();
        server.stop(0);
    }

    /** A new service instance, bound as the screens bind it, that opens the shared catalog. */
    private void start() throws Exception {
        // create() runs onCreate; the instance is then taken from the binder's service reference,
        // the way a bound screen reaches it.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).service.get();
        // Switching starts AudioCacheLoader, whose intent is run next. The prefix count then waits
        // for exactly one loader broadcast, LOADED or FILE_NOT_FOUND.
        service.switchCacheFile(CATALOG);
        run(AudioCacheLoader.class);
        await(() -> count("AudioCacheLoader.broadcast.") == 1);
        // Cleared so that each test's counts start from zero.
        heard.clear();
    }

    /** Destroys the service, lets its save at destroy end as the given SAVED, and starts anew from the file. */
    private void restartFromTheSavedCatalog(int saves) throws Exception {
        // Destroying starts a save. That saver is run, and the restart waits until saves SAVED
        // broadcasts have been heard in total.
        controller.destroy();
        service = null;
        run(AudioCacheSaver.class);
        await(() -> count("AudioCacheSaver.broadcast.SAVED") == saves);
        // Clears the map held in memory, so the new instance reads the entries back from the saved
        // file.
        AudioCacheService.putCacheMap(CATALOG, null);
        start();
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** The next started intent for the named service, skipping others. */
    private Intent next(String className) {
        // getNextStartedService removes each intent as it reads it, so intents for other classes
        // that come first are consumed and lost.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(className))
                return intent;
        return null;
    }

    /** Runs the next started intent of an IntentService as the system would. */
    private <T extends Service> ServiceController<T> run(Class<T> type) {
        Intent intent = next(type.getName());
        assertNotNull(type.getSimpleName() + " not started", intent);
        // The intent is started with startId 1, and its results are awaited by the caller.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private int count(String action) {
        int n = 0;
        // This is a prefix match, so an action of "AudioCacheLoader.broadcast." counts LOADED and
        // FILE_NOT_FOUND alike.
        for (String a : heard)
            n += a.startsWith(P + action) ? 1 : 0;
        return n;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 30 s, idling the main looper each round so that queued local
        // broadcasts reach recorder.
        for (long end = System.currentTimeMillis() + 30_000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            // Fails once the deadline has passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** Downloads as a screen without a binding does, by the DOWNLOAD intent. */
    private File download(String uri) throws Exception {
        // Delivered through onStartCommand with startId 3, as a started and unbound caller would
        // send it. The path is then read from the service, not built here.
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri))
                .startCommand(0, 3);
        run(FileDownloader.class);
        await(() -> count("AudioCache.broadcast.DOWNLOADED") == 1);
        return new File(service.getPath(uri));
    }

    @Test
    public void downloadStoresFileAndEntryAndANewInstanceReadsTheSavedCatalog() throws Exception {
        // The %20 in the name is why the stored file's path comes from the service and is not
        // derived from the URL.
        String uri = url("/music/track%201.mp3");
        File file = download(uri);
        CacheItem item = service.getItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        // A DOWNLOAD request is expected to mark the entry as kept.
        assertTrue(item.keep);
        assertEquals(file.getPath(), item.path);
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        service.setPosition(uri, 4321);
        // After the restart, the downloaded entry is expected back with its 4321, while this
        // position-only entry at 0 is expected to be gone.
        service.setPosition(url("/other.mp3"), 0);
        restartFromTheSavedCatalog(1);
        item = service.getItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertEquals(file.getPath(), service.getPath(uri));
        assertEquals(4321, item.position);
        assertTrue(service.isDownloaded(uri));
        assertFalse(service.contains(url("/other.mp3")));
    }

    @Test
    public void deleteIntentRemovesTheFileAndTheEntry() throws Exception {
        String uri = url("/music/a.mp3");
        File file = download(uri);
        assertTrue(file.exists());
        // DELETE is sent with startId 2; it is expected to remove both the file and the entry.
        controller.withIntent(new Intent(P + "AudioCache.action.DELETE")
                .putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 2);
        await(() -> count("AudioCache.broadcast.DELETED") == 1);
        assertFalse(file.exists());
        assertFalse(service.contains(uri));
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void downloadWithAutoplaySendsThePlayIntentOnceTheFileIsThere() throws Exception {
        String uri = url("/music/b.mp3");
        download(uri);
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        // A PendingIntent for AudioService's PLAY action, with the request code taken from
        // IdGenerator.next.
        PendingIntent autoplay = PendingIntent.getService(app, IdGenerator.next(), play, 0);
        // The file is already cached, so the test expects ALREADY_IN_CACHE and the autoplay PLAY
        // intent in place of a new download.
        assertTrue(service.download(uri, false, true, autoplay));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertEquals(play.getAction(), next(P + "AudioService").getAction());
        // The service is also expected to have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadIsMarkedErrorAndNoStorageStartsNone() throws Exception {
        String uri = url("/gone/c.mp3");
        // download returns true when a FileDownloader was started; the 500 answer then ends in
        // ERROR.
        assertTrue(service.download(uri));
        run(FileDownloader.class);
        await(() -> count("AudioCache.broadcast.ERROR") == 1);
        assertEquals(CacheState.ERROR, service.getItem(uri).state);
        assertFalse(service.isDownloaded(uri));

        // With external storage removed, download is expected to return false, start no
        // FileDownloader and leave the foreground.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(service.download(url("/music/d.mp3")));
        assertNull(next(FileDownloader.class.getName()));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anUnreadableCatalogIsReportedAndLeavesTheCacheUsable() throws Exception {
        // Malformed JSON is written into the app's files directory under the name the service
        // switches to.
        Files.write(app.getFileStreamPath("bad.dat").toPath(), "{not json".getBytes());
        service.switchCacheFile("bad.dat");
        run(AudioCacheLoader.class);
        // An unreadable file gives ERROR and no LOADED, and a download still works afterwards.
        await(() -> count("AudioCache.broadcast.ERROR") == 1);
        assertEquals(0, count("AudioCacheLoader.broadcast.LOADED"));
        assertTrue(download(url("/music/f.mp3")).exists());
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInItsOwnCatalog() throws Exception {
        String uri = url("/music/e.mp3");
        assertTrue(service.download(uri));
        // The downloader's intent is held back until the service has switched to other.dat and
        // loaded it.
        Intent request = next(FileDownloader.class.getName());
        service.switchCacheFile("other.dat");
        run(AudioCacheLoader.class);
        // The held request runs now. When it ends it starts AudioCacheUpdater, which is waited for
        // by peeking so the intent is not consumed.
        Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        await(() -> shadowOf(app).peekNextStartedService() != null);
        run(AudioCacheUpdater.class);
        await(() -> count("AudioCache.broadcast.DOWNLOADED") == 1);
        // The finished download is not added to other.dat's catalog.
        assertFalse(service.contains(uri));

        // Switching back, with the in-memory map cleared, shows the entry in its own catalog, at
        // the TO_PATH the request carried.
        AudioCacheService.putCacheMap(CATALOG, null);
        service.switchCacheFile(CATALOG);
        run(AudioCacheLoader.class);
        await(() -> count("AudioCacheLoader.broadcast.LOADED") == 1);
        assertTrue(service.isDownloaded(uri));
        assertEquals(request.getStringExtra(P + "extra.TO_PATH"), service.getPath(uri));
    }

    @Test
    public void entriesFromBeforeTheFirstSwitchAndChangesDuringASaveAreKept() throws Exception {
        String uri = url("/music/g.mp3");
        // This instance is created unbound, and a position is recorded before the first switch.
        controller.destroy();
        AudioCacheService.putCacheMap(CATALOG, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.setPosition(uri, 1234);
        service.switchCacheFile(CATALOG);
        run(AudioCacheLoader.class);
        await(() -> count("AudioCacheLoader.broadcast.") == 1);
        // Loading the catalog keeps the 1234 that was recorded earlier.
        assertEquals(1234, service.getItem(uri).position);
        heard.clear();

        // A change and a second save after the saver wrote the file, while its SAVED is on the way
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE");
        // SAVE_CACHE is sent with startId 2, and the saver it starts is run.
        controller.withIntent(save).startCommand(0, 2);
        run(AudioCacheSaver.class);
        // Waits for the saver's file, then changes the entry and asks for a second save while the
        // first SAVED is still undelivered.
        do Thread.sleep(20); while (!app.getFileStreamPath(CATALOG).exists());
        service.setPosition(uri, 5678);
        controller.withIntent(save).startCommand(0, 3);
        await(() -> count("AudioCacheSaver.broadcast.SAVED") == 1);
        // The restart waits for the second SAVED and then expects to read the 5678 from the file.
        restartFromTheSavedCatalog(2);
        assertEquals(5678, service.getItem(uri).position);
    }
}
