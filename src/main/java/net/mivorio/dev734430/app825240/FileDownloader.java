/*
 * An IntentService that downloads one URL per request intent to a file or directory path and
 * reports each stage through in-process local broadcasts that carry the request's extras.
 * onHandleIntent reads the request on the worker thread and calls downloadFile. downloadFile holds
 * a Wi-Fi lock, opens the connection through HttpTransfer, rejects unwanted content types and
 * streams the body while a DownloadProgressListener broadcasts progress. Cancel requests are
 * caught in onStartCommand on the main thread. They compare against the volatile sourceUri and
 * timestamp of the running request, then set the cancelled flags that the worker thread checks
 * through the listener and after downloadFile returns.
 */
package net.mivorio.dev734430.app825240;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Assigned in onCreate, so it is ready before any intent is handled; every broadcast helper
     * sends through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread for each download and read on the main thread by onStartCommand
     * and onDestroy, which is why it is volatile.
     */
    volatile DownloadProgressListener progressListener;
    /**
     * The URI and timestamp of the request being handled, set by onHandleIntent and compared by
     * onStartCommand when a cancel request arrives.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after downloadFile to
     * report cancellation instead of completion.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        // The name is given to the IntentService worker thread.
        super("FileDownloader");
    }

    /**
     * Returns the written file, or null when an input is null or an IOException occurred, in which
     * case an error has already been broadcast. An unknown file name throws
     * IllegalArgumentException, which only the finally block sees.
     */
    private File downloadFile(String sourceUri, String targetPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExistingFile, Intent requestIntent) {
        if (sourceUri == null || targetPath == null)
            return null;

        File destinationFile = new File(targetPath);
        if (destinationFile.isDirectory()) {
            String filename = URLUtil.guessFileName(sourceUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            destinationFile = new File(destinationFile, filename);
        }
        // An existing file is returned with no network access and no downloading broadcast, yet
        // onHandleIntent still reports it as downloaded.
        if (!overwriteExistingFile && destinationFile.exists())
            return destinationFile;

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally undoes the acquire.
                wifiLock.setReferenceCounted(false);
                // A failed acquire is only logged, and the download goes ahead without the lock.
                try { wifiLock.acquire(); } catch (UnsupportedOperationException e) { e.printStackTrace(); }
            }

            String toPath = destinationFile.getAbsolutePath();
            // Sent before connecting, so listeners see the start even when the connection then
            // fails and an error broadcast follows.
            broadcastDownloadingFile(sourceUri, toPath, requestIntent);

            // A fresh listener per download gets its own copy of the request intent. It is stored
            // in the field so a cancel arriving on the main thread reaches the transfer in
            // progress.
            progressListener = new DownloadProgressListener(sourceUri, new Intent(requestIntent));
            if (sourceUri == null)
                throw new IllegalArgumentException("spec cannot be null");

            HttpURLConnection connection = HttpTransfer.openConnection(sourceUri, acceptHeader, null, 30_000, 60_000);
            if (connection != null) {
                // The content type is checked before any body is read. Rejection is thrown as
                // FileNotFoundException, an IOException, so the handler below deletes the file and
                // broadcasts the error.
                if (unacceptableMimeTypes != null && HttpTransfer.matchesContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }

                HttpTransfer.download(connection, destinationFile, progressListener);
            }

            return destinationFile;
        } catch (IOException e) {
            e.printStackTrace();
            // With overwriting off no file was there before, so what is there now is a broken
            // transfer's part, which the next request would take as done.
            if (!overwriteExistingFile)
                destinationFile.delete();
            // After the error broadcast the method returns null, so onHandleIntent sends no
            // downloaded broadcast.
            broadcastError(sourceUri, e.getMessage(), requestIntent);
        } finally {
            // Released in finally so the lock is not kept after success, I/O failure or an
            // uncaught exception.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        // Each broadcast helper first copies the request's extras, so the values put afterwards
        // replace any same-key values the request carried.
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_CANCELLED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            localIntent.putExtras(originalIntent);
        }
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            localIntent.putExtras(originalIntent);
        }
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastDownloadingFile(String fromUri, String toPath, Intent originalIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_DOWNLOADING_FILE);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            localIntent.putExtras(originalIntent.getExtras());
        }
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastDownloadedFile(String fromUri, String toPath, Intent originalIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_DOWNLOADED_FILE);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            localIntent.putExtras(originalIntent.getExtras());
        }
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The total is whatever the listener received through setTotalBytes, or 0 if that was never
     * called.
     */
    private void broadcastProgress(String fromUri, long progress, long total, Intent originalIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PROGRESS);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            localIntent.putExtras(originalIntent.getExtras());
        }
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        localIntent.putExtra(EXTRA_TOTAL_BYTES, total);

        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Also flags the listener, so a transfer still running reports cancellation at its next
        // onProgress call.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time. A missing timestamp reads as 0,
        // which onStartCommand treats as having no age, and overwriting defaults to on.
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String targetPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwriteExistingFile = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (sourceUri == null || targetPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(sourceUri, targetPath, acceptHeader, unacceptableMimeTypes, overwriteExistingFile, intent);
        // Checked before the file result, so a cancelled request reports cancellation even if
        // downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
            return;
        }
        if (file != null) {
            broadcastDownloadedFile(sourceUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                // A request is not accepted if it is older than the current download
                long newTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean ok = true;
                // Example: with a running download stamped 1000, a cancel stamped 900 is refused,
                // while one stamped 1100 or 0 is accepted.
                if (newTimestamp != 0 && timestamp != 0 && newTimestamp < timestamp)
                    ok = false;

                // A request without a URI always cancels
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && ok)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }

                    broadcastCancelled(sourceUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges HttpTransfer's progress callbacks to progress broadcasts and carries the
     * per-download cancel flag.
     */
    private final class DownloadProgressListener implements HttpTransfer.TransferListener {
        private String sourceUri;
        private Intent requestIntent;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressListener(String sourceUri, Intent requestIntent) {
            this.sourceUri = sourceUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public int progressInterval() {
            // Larger of 5% of the total and 2 MiB: a 100,000,000 total gives 5,000,000, while a
            // 10,000,000 total or an unset 0 gives 2,097,152. Narrowing the double to int caps the
            // value at Integer.MAX_VALUE.
            return (int)Math.max(totalBytes * 0.05, 1024 * 1024 * 2);
        }

        @Override
        public boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress is broadcast, and returning the flag tells the
            // transfer that the download was cancelled.
            if (!cancelled) {
                broadcastProgress(sourceUri, progressBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Handled only in onStartCommand, matched against EXTRA_FROM_URI and EXTRA_TIMESTAMP.
     */
    public static final String ACTION_CANCEL = "net.mivorio.dev734430.app825240.FileDownloader.action.CANCEL";

    /**
     * The same keys are used in request intents and in broadcasts, since every broadcast copies
     * the request's extras.
     */
    public static final String EXTRA_FROM_URI = "net.mivorio.dev734430.app825240.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "net.mivorio.dev734430.app825240.extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP = "net.mivorio.dev734430.app825240.extra.TIMESTAMP";
    public static final String EXTRA_OVERWRITE = "net.mivorio.dev734430.app825240.extra.OVERWRITE";
    public static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev734430.app825240.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev734430.app825240.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev734430.app825240.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev734430.app825240.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev734430.app825240.extra.ERROR_MESSAGE";

    /**
     * Broadcast actions, each sent with CATEGORY_DEFAULT through LocalBroadcastManager.
     */
    public static final String BROADCAST_CANCELLED = "net.mivorio.dev734430.app825240.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev734430.app825240.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADING_FILE = "net.mivorio.dev734430.app825240.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED_FILE = "net.mivorio.dev734430.app825240.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "net.mivorio.dev734430.app825240.FileDownloader.broadcast.PROGRESS";
}
