package net.mivorio.dev734430.app825240;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the catalog that AudioCacheService published under FILENAME to that file in the app's
 * files folder, in the foreground (it is started with startForegroundService), and answers
 * SAVED, ERROR, or CANCELLED when the service is stopped first, with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "net.mivorio.dev734430.app825240.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "net.mivorio.dev734430.app825240.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev734430.app825240.AudioCacheSaver.broadcast.ERROR";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String action = BROADCAST_ERROR;
        String error = null;
        if (map == null) {
            error = "No cache catalog named " + fileName;
        } else if (cancelled) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                map.writeTo(getFileStreamPath(fileName));
                action = BROADCAST_SAVED;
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

    /**
     * Shows the cache's notification, on the channel that AudioCacheService made, for a service
     * that AudioCacheService started in the foreground.
     */
    static void startInForeground(Service service) {
        service.startForeground(IdGenerator.next(), new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync).setOnlyAlertOnce(true).build());
    }
}
