/*
 * Requests run one at a time on IntentService's worker thread, after onStartCommand has put the
 * service in the foreground through AudioCacheSaver.showForeground. The map it edits may be the
 * live one AudioCacheService holds. In that case setStatus reaches that map's statusListener and
 * setPath's file replacement reaches its deleteListener, while a map read from disk or made fresh
 * has no listeners. Every path through onHandleIntent ends with stopForeground.
 */
package com.belvodor.lagudidikempotlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded and pinned at PATH in the map of the cache file
 * AUDIO_CACHE_FILENAME (the one in memory under that name, else the one saved in it) and saves
 * that map. Says SAVED with all the extras it got, CANCELLED (nothing to mark) or ERROR, with KEY.
 * Started as a foreground service, it shows its notification at once and drops it when done.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForeground(this, NOTIFICATION_ID);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // Even without an intent, the notification shown in onStartCommand must be dropped; no
            // broadcast is sent.
            stopForeground(true);
            return;
        }

        String filename = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.KEY");
        String path = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.PATH");

        Intent result;

        // The action must match and all three extras must be non-empty; otherwise nothing is
        // touched and CANCELLED goes out.
        if ("com.belvodor.lagudidikempotlengkap.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()) &&
                filename != null && filename.length() > 0 &&
                key != null && key.length() > 0 &&
                path != null && path.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);

                if (map == null) {
                    try {
                        map = AudioCacheMap.readFile(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }

                // If the key had another file, that file is queued for deletion here.
                map.setPath(key, path);
                map.setFlag(key, true);
                // Status comes last, after path and pin, so a statusListener that reads the entry
                // already sees the new path.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);

                map.writeFile(this, filename);

                result = new Intent("com.belvodor.lagudidikempotlengkap.AudioCacheUpdater.broadcast.SAVED");
                // Echoes every extra of the request, so receivers get back PATH and
                // AUDIO_CACHE_FILENAME as well as KEY.
                result.putExtras(intent);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = new Intent("com.belvodor.lagudidikempotlengkap.AudioCacheUpdater.broadcast.ERROR");
            }
        } else {
            result = new Intent("com.belvodor.lagudidikempotlengkap.AudioCacheUpdater.broadcast.CANCELLED");
        }

        result.addCategory(Intent.CATEGORY_DEFAULT);

        // KEY is added on every outcome, so ERROR and CANCELLED name the entry too; it is null
        // when the request had none.
        result.putExtra("com.belvodor.lagudidikempotlengkap.extra.KEY", key);

        LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        stopForeground(true);
    }
}
