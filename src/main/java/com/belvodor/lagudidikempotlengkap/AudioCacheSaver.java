/*
 * Saves run one at a time on IntentService's worker thread. onStartCommand first puts the service
 * in the foreground; onHandleIntent then looks up the in-memory map by filename, serialises it and
 * reports through a local broadcast. showForeground is shared with AudioCacheUpdater, which passes
 * its own notification id, so the two services show separate notifications on one channel.
 */
package com.belvodor.lagudidikempotlengkap;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map AudioCacheService.getCacheMap(FILENAME) to the app-private file FILENAME. Says
 * SAVED, CANCELLED (no map under that name) or ERROR, with FILENAME. Started as a foreground
 * service, it shows its notification at once and drops it when done.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Different from AudioCacheUpdater's id, so the two services' notifications are not the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The notification a service started through startForegroundService must show at once. The
    // channel is AudioCacheService's; it is made here when that service has not run yet.
    static void showForeground(Service service, int id) {
        // Notification channels exist only from Android O on; older versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);

            // Checked first, so a channel that already exists is left as it is.
            if (manager.getNotificationChannel("audio_cache") == null) {
                manager.createNotificationChannel(new NotificationChannel(
                    "audio_cache",
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
                ));
            }
        }

        // Called on every start command, so each queued intent keeps the service in the
        // foreground.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
            .setContentTitle(service.getString(R.string.app_name))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.ic_menu_save)
            .setOngoing(true)
            .setShowWhen(false)
            .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before super queues the intent, so the notification appears
        // before any work starts.
        showForeground(this, NOTIFICATION_ID);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = (intent != null) ?
            intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.FILENAME") : null;

        // Only the map held in memory is saved; nothing is read from disk here.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);

        String action;

        if (map == null) {
            action = "com.belvodor.lagudidikempotlengkap.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                map.writeFile(this, filename);

                action = "com.belvodor.lagudidikempotlengkap.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                action = "com.belvodor.lagudidikempotlengkap.AudioCacheSaver.broadcast.ERROR";
            }
        }

        Intent result = new Intent(action);

        result.addCategory(Intent.CATEGORY_DEFAULT);

        result.putExtra("com.belvodor.lagudidikempotlengkap.extra.FILENAME", filename);

        LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        // Passing true removes the notification; IntentService stops itself once its queue is
        // empty.
        stopForeground(true);
    }
}
