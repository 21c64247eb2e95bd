/*
 * Marks one track as downloaded in a named catalog and writes that catalog to its file. When
 * AudioCacheService holds an instance under that name, the edits go to that instance, so any
 * status listener it has hears them. Otherwise the catalog is read or made, edited and written,
 * but never published. The foreground start and the answer reuse AudioCacheSaver.startInForeground
 * and AudioCacheLoader.sendReply.
 */
package net.mivorio.dev734430.app825240;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

import net.mivorio.dev734430.app825240.CacheItem.CacheState;

/**
 * Records a finished download (SET_DOWNLOADED: KEY, the track's URI, and PATH, its file) in a
 * catalog other than the current one (AUDIO_CACHE_FILENAME): the published catalog of that name,
 * else its file, else a new catalog. It saves that file in the foreground and answers SAVED,
 * ERROR or CANCELLED with the request's extras (AUTOPLAY and AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "net.mivorio.dev734430.app825240.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "net.mivorio.dev734430.app825240.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "net.mivorio.dev734430.app825240.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev734430.app825240.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "net.mivorio.dev734430.app825240.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "net.mivorio.dev734430.app825240.extra.KEY";
    static final String EXTRA_PATH = "net.mivorio.dev734430.app825240.extra.PATH";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is called on creation because a service started with startForegroundService must
        // call startForeground promptly.
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action = BROADCAST_ERROR;
        String error = null;
        // The action must be SET_DOWNLOADED and all three extras must be non-empty; any other
        // request answers ERROR with the invalid-parameters message.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || fileName == null || fileName.length() == 0
                || key == null || key.length() == 0 || path == null || path.length() == 0) {
            error = getString(R.string.error_invalid_parameters);
        } else {
            try {
                // A name that holds a path separator makes getFileStreamPath throw
                // IllegalArgumentException, which the catch below turns into ERROR.
                File file = getFileStreamPath(fileName);
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null)
                    map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
                // A relative PATH is placed inside the catalog's cache directory, while an
                // absolute one is kept as it is.
                map.setFileName(key, path);
                map.setDownloaded(key, true);
                map.setState(key, CacheState.DOWNLOADED);
                // Cancelling skips only the write, so a published catalog still keeps the edits in
                // memory.
                if (cancelled) {
                    action = BROADCAST_CANCELLED;
                } else {
                    // writeTo replaces the file through a temporary one, and a failed rename
                    // throws IOException, which is answered as ERROR.
                    map.writeTo(file);
                    action = BROADCAST_SAVED;
                }
            } catch (IOException | IllegalArgumentException e) {
                error = e.getMessage();
            }
        }
        AudioCacheLoader.sendReply(this, action, intent, error);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }
}
