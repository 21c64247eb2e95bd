/*
 * Loads a saved cache catalog on the IntentService worker thread and publishes it in
 * AudioCacheService's shared store under its file name, where AudioCacheSaver and
 * AudioCacheUpdater look it up. Each non-null request ends in one local broadcast built by
 * sendReply, which the saver and updater reuse for their own answers.
 */
package net.mivorio.dev734430.app825240;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache catalog file (FILENAME) from the app's files folder on its worker thread,
 * publishes it with AudioCacheService.putCacheMap and answers LOADED, FILE_NOT_FOUND, ERROR, or
 * CANCELLED when the service is stopped while reading. Each answer carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "net.mivorio.dev734430.app825240.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "net.mivorio.dev734430.app825240.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "net.mivorio.dev734430.app825240.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev734430.app825240.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "net.mivorio.dev734430.app825240.extra.FILENAME";

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR is the default, so any path that sets no other action, including a caught
        // exception, answers ERROR.
        String action = BROADCAST_ERROR;
        String error = null;
        try {
            // A missing or empty name gives no file. getFileStreamPath throws
            // IllegalArgumentException for a name that holds a path separator, and the catch turns
            // that into ERROR.
            File file = fileName != null && fileName.length() > 0 ? getFileStreamPath(fileName) : null;
            if (file == null) {
                error = getString(R.string.error_invalid_parameters);
            } else if (!file.exists()) {
                // FILE_NOT_FOUND carries no error message, since error stays null.
                action = BROADCAST_FILE_NOT_FOUND;
            } else {
                AudioCacheMap map = AudioCacheMap.readFrom(file);
                // The flag is checked only after the read finishes, so a stop during the read does
                // not cut it short, and the catalog that was read is dropped without being
                // published.
                if (cancelled) {
                    action = BROADCAST_CANCELLED;
                } else {
                    AudioCacheService.putCacheMap(fileName, map);
                    action = BROADCAST_LOADED;
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            error = e.getMessage();
        }
        sendReply(this, action, intent, error);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /** Broadcasts the answer locally with the request's extras and an error message, if any. */
    static void sendReply(IntentService service, String action, Intent request, String error) {
        Intent reply = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their IntentFilter, since an intent matches a
        // filter only when the filter holds every category of the intent.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null)
            reply.putExtras(request.getExtras());
        if (error != null)
            reply.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, error);
        LocalBroadcastManager.getInstance(service).sendBroadcast(reply);
    }
}
