package net.mivorio.dev734430.app825240;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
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

    /** Shows the cache's low-importance notification for a service started in the foreground. */
    static void startInForeground(Service service) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        service.startForeground(IdGenerator.next(), new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync).setOnlyAlertOnce(true).build());
    }
}
