/*
 * Intents are handled one at a time on IntentService's worker thread, so two reads never overlap.
 * The parsed map comes from fromJson, which sets no listeners on it. The outcome goes out only as
 * a local broadcast, so only receivers inside this app hear it, and the echoed MERGE_AND_DELETE
 * flag lets them act on the request's own instruction.
 */
package com.belvodor.lagudidikempotlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved in the app-private file FILENAME and publishes it with
 * AudioCacheService.putCacheMap. Says LOADED, FILE_NOT_FOUND, CANCELLED (no file named) or ERROR,
 * echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast at all, unlike an empty filename, which gets CANCELLED.
        if (intent == null) return;

        String filename = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.FILENAME");

        String action;

        if (filename == null || filename.length() <= 0) {
            action = "com.belvodor.lagudidikempotlengkap.AudioCacheLoader.broadcast.CANCELLED";
        } else {
            try {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.readFile(this, filename));

                action = "com.belvodor.lagudidikempotlengkap.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                action = "com.belvodor.lagudidikempotlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                action = "com.belvodor.lagudidikempotlengkap.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent result = new Intent(action);

        // A receiver's IntentFilter must list CATEGORY_DEFAULT as well, or it will not match this
        // broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);

        result.putExtra("com.belvodor.lagudidikempotlengkap.extra.FILENAME", filename);

        result.putExtra("com.belvodor.lagudidikempotlengkap.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.belvodor.lagudidikempotlengkap.extra.MERGE_AND_DELETE", false));

        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
