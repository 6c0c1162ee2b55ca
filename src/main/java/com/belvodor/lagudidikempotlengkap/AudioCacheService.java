/*
 * Runs as an Android service that keeps a download cache of audio files per cache file: it starts
 * FileDownloader jobs for urls, tracks each url's status in the current AudioCacheMap, and saves
 * or loads whole maps through the AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * services. Those helpers answer over LocalBroadcastManager to four inner receivers, which update
 * the map, the pending-url set and the active download count, then re-broadcast AudioCache results
 * to the app. Maps travel between components by filename through the static cacheMaps table,
 * because the saver intent carries only the name. While counted downloads run, the service stays
 * in the foreground with a progress notification; when the count drops to zero it saves the map if
 * lastChangeTime is newer than lastSaveTime and leaves the foreground. onCreate must run before
 * any handler, since it creates the broadcast manager and registers the receivers.
 */
package com.belvodor.lagudidikempotlengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by delegating to the map in cache; the api methods fall back to a
 * neutral result (false, an empty path, an empty item or a no-op) while cache is null, which is
 * the state after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    // { AUDIO CACHE }
    // key -> audioCache
    private static Map<String, AudioCacheMap> cacheMaps = null;

    // set audioCache
    public static void putCacheMap(String key, AudioCacheMap audioCache) { // key = filename
        // Stores the map for a cache filename, or removes the entry when the map is null; a null
        // or empty key is ignored, so no entry is ever stored under an empty name. The table is
        // static, so its entries outlive any one service instance and are shared by every caller
        // in the process.
        if (key == null || key.length() <= 0) return;

        // Created lazily on the first put; a ConcurrentHashMap is used because a static table can
        // be reached from any thread in the process.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps == null) return;

        if (audioCache != null) {
            cacheMaps.put(key, audioCache);
        } else {
            cacheMaps.remove(key);
        }
    }

    // get audioCache
    public static AudioCacheMap getCacheMap(String key) { // key = filename
        // Returns null for an empty key or before the first put, so callers must treat null as no
        // map stored under that name.
        if (key == null || key.length() <= 0) return null;

        return (cacheMaps != null) ? cacheMaps.get(key) : null;
    }

    // { BROADCAST RECEIVERS }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Dispatches FileDownloader broadcasts by action. A handler only acts on a url event when
         * the download was requested for the current cache file or the current map already knows
         * the url. Other events are dropped, except a DOWNLOADED for another file, which is passed
         * on to AudioCacheUpdater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.AUDIO_CACHE_FILENAME");

            // startDownload and cancelDownload stamp every request with currentFile as it was
            // then, so this tells whether the event belongs to the map in use now or to one the
            // user has switched away from.
            boolean isCurrentFile = (filename != null && filename.equals(currentFile));

            // downloading
            if ("com.belvodor.lagudidikempotlengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (
                        isCurrentFile || cache.isAvailable(fromUri)
                )) {
                    String path = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.TO_PATH");

                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    // Adding the url here makes its later DOWNLOADED, CANCELLED or ERROR release
                    // the foreground count; the set ignores a url that startDownload already
                    // added.
                    addPending(fromUri);

                    sendDownloadingMessage(fromUri, path);
                }
            }

            // downloaded
            if ("com.belvodor.lagudidikempotlengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrentFile || cache.isAvailable(fromUri)) {

                        String path = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.TO_PATH");

                        // This is the flag that deleteCachedFile sets back to false after it
                        // removes the file.
                        cache.setFlag(fromUri, true);

                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // autoplay
                        final boolean autoplay = intent.getBooleanExtra
                                ("com.belvodor.lagudidikempotlengkap.extra.AUTOPLAY", false);

                        // Autoplay fires before the foreground is released; a cancelled
                        // PendingIntent is swallowed, so the download still completes, just
                        // without playback.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra
                                    ("com.belvodor.lagudidikempotlengkap.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing
                                }
                            }
                        }

                        // Read before the url is removed from pendingUrls below; tested after the
                        // removal it would be false for every download of another file, and the
                        // count would never drop for those.
                        boolean isForeground = isCurrentFile || isPending(fromUri);

                        // pendingUrls is reset to null once empty; isPending and addPending both
                        // handle null, so null and empty mean the same thing.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        sendDownloaded(fromUri, path);

                        // The count is clamped so it cannot go below zero. Example: two downloads
                        // give activeDownloads 2; the first finish leaves 1 and the foreground
                        // stays; the second leaves 0, which saves the map if it changed and calls
                        // stopForeground(true), removing the notification too.
                        if (isForeground) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                flushIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A finished download stamped with another cache file is not kept only in the
                    // current map: AudioCacheUpdater is started to record it under that file's
                    // name, and its broadcasts come back to AudioCacheUpdaterReceiver. When the
                    // url is also known to the current map, both this block and the one above run.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 &&
                            fromUri != null && fromUri.length() > 0 &&
                            path != null && path.length() > 0) {
                            // offload cache map update to AudioCacheUpdater
                            Intent updateIntent = new Intent(
                                "com.belvodor.lagudidikempotlengkap.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                // Every downloader extra, AUTOPLAY and AUTOPLAY_INTENT included,
                                // is copied first; the three explicit extras are put afterwards,
                                // so they replace any copied value under the same key.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.belvodor.lagudidikempotlengkap.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.belvodor.lagudidikempotlengkap.extra.KEY", fromUri);
                            updateIntent.putExtra("com.belvodor.lagudidikempotlengkap.extra.PATH", path);
                            // Started as a foreground service through ContextCompat, so on API
                            // level O and later it may start while the app is in the background.
                            ContextCompat.startForegroundService
                                (AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }

            // progress
            if ("com.belvodor.lagudidikempotlengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (
                        isCurrentFile || cache.isAvailable(fromUri)
                )) {
                    // Missing sizes default to 0.
                    long progress = intent.getLongExtra("com.belvodor.lagudidikempotlengkap.extra.PROGRESS_BYTES", 0L);

                    long totalBytes = intent.getLongExtra("com.belvodor.lagudidikempotlengkap.extra.TOTAL_BYTES", 0L);

                    String path = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.TO_PATH");

                    // Only the last path segment is shown: "/cache/a1.mp3" becomes "a1.mp3", a
                    // path using only '\' separators is split on those, and a path with neither
                    // separator is shown whole.
                    String displayName = "";

                    if (path != null) {
                        displayName = path;

                        int index = path.lastIndexOf('/');
                        if (index < 0) {
                            index = path.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            displayName = path.substring(index + 1);
                        }
                    }

                    // The shared builder is reused, so this changes the text and bar of the
                    // notification that startForeground posted; setOnlyAlertOnce keeps these
                    // updates silent.
                    Notification notification = getNotificationBuilder()
                            .setContentText(
                                    displayName
                            )
                            .setProgress(
                                    (int) totalBytes,
                                    (int) progress,
                                    false
                            )
                            .build();

                    // Posting under R.id.audio_download_notification, the id given to
                    // startForeground, replaces the foreground notification instead of adding a
                    // second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

                return;
            }

            // cancelled
            if ("com.belvodor.lagudidikempotlengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (
                        isCurrentFile || cache.isAvailable(fromUri)
                )) {

                    // CANCELLED releases the foreground the same way DOWNLOADED does; whether this
                    // url holds part of the count is decided by isPending before the url is
                    // removed.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    // If it's the current file, or we were foreground for this, release
                    boolean release = isCurrentFile || isPending(fromUri);

                    if (release) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushIfChanged();
                            stopForeground(true);
                        }

                    }
                }

                return;
            }

            // error
            if ("com.belvodor.lagudidikempotlengkap.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (
                        isCurrentFile || cache.isAvailable(fromUri)
                )) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);

                    // A downloader message is forwarded as its text under the FILE extra; without
                    // a message, sendError sends the generic ERROR.
                    String error = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();

                        errorIntent.setAction("com.belvodor.lagudidikempotlengkap.AudioCache.broadcast.ERROR");

                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        errorIntent.putExtra("com.belvodor.lagudidikempotlengkap.extra.FILE", error);

                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        sendError();
                    }

                    // If it's the current file, or we were foreground for this, release
                    boolean release = isCurrentFile || isPending(fromUri);

                    if (release) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }
        }
    }

    /**
     * Receives the answers of AudioCacheUpdater for a download that finished under another cache
     * file; KEY carries the url and PATH the stored file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belvodor.lagudidikempotlengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                String path = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.PATH");

                // autoplay
                boolean autoplay = intent.getBooleanExtra("com.belvodor.lagudidikempotlengkap.extra.AUTOPLAY", false);
                // Autoplay is driven by the AUTOPLAY extras of this broadcast, so playback starts
                // once the other map has recorded the file.
                if (autoplay) {
                    PendingIntent autoplayIntent =
                        intent.getParcelableExtra("com.belvodor.lagudidikempotlengkap.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                            // Do nothing
                        }
                    }
                }

                // A url that still holds part of the foreground count is released here; in both
                // branches DOWNLOADED is broadcast so listeners learn the file's path.
                if (isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    sendDownloaded(key, path);

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        flushIfChanged();
                        stopForeground(true);
                    }
                } else {
                    sendDownloaded(key, path);
                }

            } else if ("com.belvodor.lagudidikempotlengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // KEY holds the url here.
                String url = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.KEY");
                // Cancel and error only release the count when the url is pending; no AudioCache
                // broadcast is sent for them.
                if (url != null && url.length() > 0 && isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        flushIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.belvodor.lagudidikempotlengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.KEY");
                if (url != null && url.length() > 0 && isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        flushIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }

    /**
     * Tracks the single save in flight, named by savingFile; answers for any other filename are
     * ignored. Each outcome clears savingFile, so startSaver accepts that name again, and then
     * starts a load queued in nextFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // saved
            if ("com.belvodor.lagudidikempotlengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.FILENAME");

                // Matching savingFile drops answers for a save whose name was replaced by a later
                // startSaver call.
                if (filename != null && filename.equals(savingFile)) {

                    // lastSaveTime is set only when the saver confirms, to the time the save
                    // started: a change made while it was writing still counts as unsaved. After a
                    // cancel or error, the changes still count as unsaved.
                    lastSaveTime = savingTime;

                    // send message
                    Intent savedIntent = new Intent();

                    savedIntent.setAction("com.belvodor.lagudidikempotlengkap.AudioCache.broadcast.SAVED");

                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    savedIntent.putExtra("com.belvodor.lagudidikempotlengkap.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(savedIntent);

                    // continue with next
                    savingFile = "";

                    // startLoad clears nextFile itself when the names match, so the reset below
                    // only matters when startLoad returned early because that name was already
                    // loading.
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoad(nextFile);
                        nextFile = "";
                    }
                }

            // cancelled
            } else if ("com.belvodor.lagudidikempotlengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    // lastSaveTime is left as it was, so the next flushIfChanged or
                    // ONLY_IF_CHANGED request repeats the save.
                    sendCancelled(filename);

                    savingFile = "";

                    if (nextFile != null && nextFile.length() > 0) {
                        startLoad(nextFile);
                        nextFile = "";
                    }
                }

            // error
            } else if ("com.belvodor.lagudidikempotlengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    sendError();

                    savingFile = "";

                    if (nextFile != null && nextFile.length() > 0) {
                        startLoad(nextFile);

                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loads started by startLoad, named by loadingFile, and preloads started by preload,
     * told apart by the MERGE_AND_DELETE extra; preload never sets loadingFile, so preload results
     * are handled only in their own branches.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // loaded
            if ("com.belvodor.lagudidikempotlengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.FILENAME");

                if (filename != null && filename.length() > 0) {

                    boolean isPreload = intent.getBooleanExtra(
                            "com.belvodor.lagudidikempotlengkap.extra.MERGE_AND_DELETE", false
                    );

                    // A preload result folds another file's saved map into the working cache: the
                    // loaded map takes over as cache with the current entries merged into it, is
                    // stored under currentFile, and the saved file it came from is deleted and
                    // marked not found. A preload naming the current file is ignored.
                    if (isPreload) {

                        if (!filename.equals(currentFile)) {

                            // The loaded map is looked up by name in cacheMaps; if nothing is
                            // stored there, the result is dropped without any broadcast.
                            AudioCacheMap preloadCache = getCacheMap(filename);

                            if (preloadCache != null) {

                                // Listeners are moved onto the map before it becomes cache, so its
                                // deletes and status changes reach this service.
                                preloadCache.deleteListener = deleteListener;
                                preloadCache.statusListener = statusForwarder;

                                // Merging is skipped when both are the same object, which would
                                // merge a map into itself.
                                if (preloadCache != cache && cache != null) {
                                    preloadCache.merge(cache);
                                }

                                cache = preloadCache;

                                // Stored under currentFile so that a later switchCurrent to the
                                // current name finds the merged map rather than an older one.
                                putCacheMap(currentFile, cache);

                                // the saved cache file of the preloaded cache is deleted,
                                // since it has been merged

                                File file = getFileStreamPath(filename);

                                final String path = file.getAbsolutePath();

                                if (file.exists()) {

                                    // The delete runs as a FileDeleteTask and its result is
                                    // ignored; the merged entries live on in cache.
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                        new FileDeleteTask.DeleteResultListener() {
                                            @Override
                                            public void onResult(boolean result) { }
                                        }
                                    );

                                    deleteTask.execute(path);
                                }

                                // Marked whether or not the file still existed, so preload skips
                                // this name from now on.
                                markNotFound(AudioCacheService.this, filename);

                                // Removed so the preloaded name no longer maps to the object that
                                // is now cache and stored under currentFile.
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                // Bumping lastChangeTime makes hasUnsavedChanges true, so the
                                // merged map is written out by the next flushIfChanged.
                                lastChangeTime = System.currentTimeMillis();

                                sendLoaded(filename);
                            }
                        }
                    } else {

                        // A normal load changes the cache only when it is for the current file:
                        // switchCurrent takes the map stored under that name and merges the
                        // in-memory cache into it, so entries added while the load ran are kept.
                        if (filename.equals(currentFile)) {

                            switchCurrent(filename, true);

                            if (filename.equals(nextFile)) {
                                nextFile = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            sendLoaded(filename);

                            loadingFile = "";
                        } else if (filename.equals(loadingFile)) {
                            // Loaded for another file: the map is kept under its name, and a later
                            // load of it may start again.
                            loadingFile = "";
                        }
                    }
                }

            // file not found
            } else if ("com.belvodor.lagudidikempotlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.FILENAME");

                boolean isPreload = intent.getBooleanExtra(
                        "com.belvodor.lagudidikempotlengkap.extra.MERGE_AND_DELETE", false
                );

                // For a preload, a missing file is recorded so that later preload calls for that
                // name are skipped; for a normal load only the load in flight reports an error.
                if (isPreload) {

                    markNotFound(AudioCacheService.this, filename);

                } else {

                    if (filename != null && filename.equals(loadingFile)) {

                        sendError();

                        loadingFile = "";
                    }
                }


            // cancelled
            } else if ("com.belvodor.lagudidikempotlengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.FILENAME");

                // Only the load in flight is reported; clearing loadingFile lets startLoad accept
                // the name again.
                if (filename != null && filename.equals(loadingFile)) {

                    sendCancelled(filename);

                    loadingFile = "";
                }

            // error
            } else if ("com.belvodor.lagudidikempotlengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.FILENAME");

                boolean isPreload = intent.getBooleanExtra(
                        "com.belvodor.lagudidikempotlengkap.extra.MERGE_AND_DELETE", false);

                // Preload errors are dropped without marking the name, so a later preload may read
                // the file again.
                if (!isPreload) {

                    if (filename != null && filename.equals(loadingFile)) {

                        sendError();

                        loadingFile = "";
                    }
                }
            }
        }
    }

    // { ATTRIBUTES }
    private NotificationManager notificationManager;

    /**
     * Built once by getNotificationBuilder and shared by startForeground and the progress updates.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of downloads holding the service in the foreground: raised once for each
     * startDownload that launches the downloader, lowered when a pending or current-file url
     * finishes, is cancelled or fails, and clamped at zero.
     */
    private int activeDownloads;

    /**
     * Urls whose end releases part of the foreground count; created on the first add and set back
     * to null when emptied.
     */
    private Set<String> pendingUrls;

    // current file to show
    private String currentFile = "";

    // file being loaded
    private String loadingFile;

    // saving file
    private String savingFile;

    // when the save of savingFile started
    private long savingTime;

    // next file to load
    private String nextFile = "";

    /**
     * Wall-clock time of the last change to cache, set by forwarded status changes, completed
     * loads and preload merges; compared with lastSaveTime by hasUnsavedChanges.
     */
    private long lastChangeTime;

    /**
     * Start time of the last confirmed save; both times start at 0, so nothing counts as unsaved
     * until the first change.
     */
    private long lastSaveTime;

    /**
     * Each receiver field doubles as a flag: onCreate registers a receiver only while its field is
     * null, and onDestroy unregisters it and sets the field back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    // {listeners for the audiocache}

    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {

        // Receives the outcome of a delete done through the map: success broadcasts DELETED,
        // failure an ERROR carrying the unable_to_delete_file text with the path filled in.
        @Override
        public void onDelete(
            String url,
            String path,
            boolean result
        ) {
            if (result) {
                sendDeleted(url, path);
            } else {
                String error = getString(R.string.unable_to_delete_file, path);
                sendErrorMessage(url, error);
            }
        }
    };

    /**
     * Declared after deleteListener because field initializers run in order; placed earlier, it
     * would be built with a null listener. statusForwarder is declared below it, so onCreate
     * attaches that one.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    private StatusListener statusForwarder = new StatusListener() {

        @Override
        public void onStatusChanged(
            String key,
            CacheItem.Status status // New status
        ) {
            // Every status change counts as an unsaved change, so even a QUEUED mark makes
            // flushIfChanged save the map.
            lastChangeTime = System.currentTimeMillis();

            // send message
            Intent intent = new Intent();

            intent.setAction("com.belvodor.lagudidikempotlengkap.AudioCache.broadcast.STATUS_CHANGE");

            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The status travels as its enum name; a receiver can turn it back with
            // CacheItem.Status.valueOf.
            intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.STATUS", status.name());

            intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.FILE", key);

            broadcastManager.sendBroadcast(intent);

            // The optional externalListener is told after the broadcast has been sent.
            if (externalListener == null) return;

            externalListener.onStatusChanged(key, status);
        }
    };

    private StatusListener externalListener;

    /**
     * Created in onCreate; every send method uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again after all of them had
        // unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    // Switches the current cache to the one kept under key,
    // optionally merging the previous cache into it.
    private void switchCurrent(String key, boolean mergeCurrent) {
        // Two cases. With no map stored under key, a fresh map replaces cache, is optionally
        // filled with the previous entries, is stored under key, and a load of the saved file is
        // started. Otherwise the stored map gets the listeners and, if asked, the current entries,
        // and becomes cache. Example: selectFile("b") with nothing under "b" makes an empty map
        // for "b" and calls startLoad("b"), whose LOADED later calls switchCurrent("b", true)
        // again.
        AudioCacheMap nextCache = getCacheMap(key);

        if (nextCache == null) {
            // The old map is kept so its entries can still be merged after cache is replaced.
            AudioCacheMap previous = cache;

            cache = new AudioCacheMap(deleteListener);

            if (mergeCurrent) {
                cache.merge(previous);
            }

            cache.statusListener = statusForwarder;

            // Stored before startLoad, so the name already maps to this map while the loader runs.
            putCacheMap(key, cache);

            startLoad(key);

        } else {
            // Listeners are set again because a stored map may have had them cleared by onDestroy
            // when it was cache before.
            nextCache.deleteListener = deleteListener;

            nextCache.statusListener = statusForwarder;

            if (mergeCurrent && cache != null && nextCache != cache) {
                nextCache.merge(cache);
            }

            cache = nextCache;
        }

        // currentFile changes last, after cache points at the new map; the loader and downloader
        // receivers compare incoming names with it.
        currentFile = key;
    }

    private void startSaver(String filename, AudioCacheMap audioCache) {

        // Starts AudioCacheSaver for a named map; the intent carries only the filename, so the map
        // is first stored in cacheMaps under that name. A second request for the name already
        // being saved is dropped until the saver answers.
        if (filename == null || filename.length() <= 0) return;
        if (audioCache == null) return;

        if (filename.equals(savingFile)) return;

        Intent saver = new Intent(this, AudioCacheSaver.class);

        putCacheMap(filename, audioCache);

        saver.putExtra("com.belvodor.lagudidikempotlengkap.extra.FILENAME", filename);

        savingFile = filename;
        savingTime = System.currentTimeMillis();

        ContextCompat.startForegroundService(this, saver);
    }

    private void startSave(String filename) {
        // Always saves the current cache under the given name, whatever map is stored under that
        // name at the moment.
        startSaver(filename, cache);
    }

    // after preload and merge
    private static void markNotFound(Context ctx, String filename) {
        // Static, so it needs only a Context; writes "notfound_" plus the filename into the
        // AudioCacheService preferences, the same key preload reads. apply() writes in the
        // background.
        if (filename == null || filename.length() <= 0) return;

        SharedPreferences preferences =
            ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putBoolean(
                        "notfound_" + filename,
                        true
                );
                editor.apply();
            }
        }
    }

    private boolean hasUnsavedChanges() {
        // Example: a change at 5000 with a confirmed save that started at 4000 gives true; after a
        // save started at 6000 is confirmed it gives false.
        return lastChangeTime > lastSaveTime;
    }

    private void flushIfChanged() {
        // Saves under currentFile; with no file selected, startSaver returns without doing
        // anything and the changes stay unsaved.
        if (hasUnsavedChanges()) {

            // Don't set lastSaveTime here, wait for AudioCacheSaver.broadcast.SAVED

            // push the cache we have in memory out to persistent storage
            startSaver(currentFile, cache);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built lazily on the "audio_cache" channel, which onCreate creates on API level O and
        // later; ongoing and alerting only once, so progress updates make no sound.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache"
            )
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPending(String url) {
        // The set ignores duplicates, so a DOWNLOADING event for a url that startDownload already
        // added changes nothing.
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    final boolean isPending(String url) {
        // Safe to call with a null set or a null url; both give false.
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    /**
     * Every send method posts through LocalBroadcastManager, which delivers only inside this
     * process, and adds CATEGORY_DEFAULT, the category every filter in this class also carries.
     */
    final void sendDownloaded(String url, String path) {
        Intent intent = new Intent();

        intent.setAction("com.belvodor.lagudidikempotlengkap.AudioCache.broadcast.DOWNLOADED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.FROM_URI", url);

        intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    final void sendLoaded(String filename) {
        // send message
        Intent intent = new Intent();

        intent.setAction("com.belvodor.lagudidikempotlengkap.AudioCache.broadcast.LOADED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.belvodor.lagudidikempotlengkap.AudioCache.broadcast.CANCELLED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for a saved map and records it as loadingFile; a repeat for the name
     * already loading is ignored. The result comes back to AudioCacheLoaderReceiver, which accepts
     * it only while the name still matches currentFile or loadingFile.
     */
    final void startLoad(String filename) {

        if (filename == null || filename.length() <= 0) return;

        if (filename.equals(loadingFile)) return;

        Intent loader = new Intent(this, AudioCacheLoader.class);

        loader.putExtra("com.belvodor.lagudidikempotlengkap.extra.FILENAME", filename);

        loadingFile = filename;

        startService(loader);

        if (filename.equals(nextFile)) {
            nextFile = "";
        }
    }

    /**
     * Used for failures that carry neither a message nor a url: failed saves, failed loads and
     * downloader errors without text.
     */
    final void sendError() {
        Intent intent = new Intent();

        intent.setAction("com.belvodor.lagudidikempotlengkap.AudioCache.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // empty string "" is sent here for the error

        intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the message text and the url under FILE, unlike sendError.
     */
    final void sendErrorMessage(String url, String error) {
        Intent intent = new Intent();

        intent.setAction("com.belvodor.lagudidikempotlengkap.AudioCache.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.ERROR_MESSAGE", error);

        intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.FILE", url);

        broadcastManager.sendBroadcast(intent);
    }

    void sendDownloadingMessage(String url, String path) {
        Intent intent = new Intent();

        intent.setAction("com.belvodor.lagudidikempotlengkap.AudioCache.broadcast.DOWNLOADING");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.FROM_URI", url);

        intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String url, String path) {
        Intent intent = new Intent();

        intent.setAction("com.belvodor.lagudidikempotlengkap.AudioCache.broadcast.DELETED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.FROM_URI", url);

        intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    // { SERVICE OVERRIDES }

    @Override
    public void onCreate() {
        // Order matters: broadcastManager must exist before the receivers are registered and
        // before any status change is forwarded.
        super.onCreate();

        NetworkUtils.init(this);
        AudioCacheMap.init(this);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API level O; this one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared AudioCacheMap.EMPTY with a fresh one, then attaches
        // statusForwarder, which the field initializer could not do.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }

        cache.statusListener = statusForwarder;

        if (downloaderReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.belvodor.lagudidikempotlengkap.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("com.belvodor.lagudidikempotlengkap.FileDownloader.broadcast.DOWNLOADING");

            intentFilter.addAction("com.belvodor.lagudidikempotlengkap.FileDownloader.broadcast.PROGRESS");

            intentFilter.addAction("com.belvodor.lagudidikempotlengkap.FileDownloader.broadcast.CANCELLED");

            intentFilter.addAction("com.belvodor.lagudidikempotlengkap.FileDownloader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {

                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.belvodor.lagudidikempotlengkap.AudioCacheSaver.broadcast.SAVED");

            intentFilter.addAction("com.belvodor.lagudidikempotlengkap.AudioCacheSaver.broadcast.CANCELLED");

            intentFilter.addAction("com.belvodor.lagudidikempotlengkap.AudioCacheSaver.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);

                // savingFile and loadingFile start as null and are set to "" when their receiver
                // is registered, so startSaver and startLoad start with no name in flight.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belvodor.lagudidikempotlengkap.AudioCacheLoader.broadcast.LOADED");

            intentFilter.addAction("com.belvodor.lagudidikempotlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");

            intentFilter.addAction("com.belvodor.lagudidikempotlengkap.AudioCacheLoader.broadcast.CANCELLED");

            intentFilter.addAction("com.belvodor.lagudidikempotlengkap.AudioCacheLoader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);

                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belvodor.lagudidikempotlengkap.AudioCacheUpdater.broadcast.SAVED");

            intentFilter.addAction("com.belvodor.lagudidikempotlengkap.AudioCacheUpdater.broadcast.CANCELLED");

            intentFilter.addAction("com.belvodor.lagudidikempotlengkap.AudioCacheUpdater.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no helper answer arrives while the cache is being torn
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Possibly flush cache to save any changes we had

        flushIfChanged();

        // flushIfChanged above must run while cache is still set. The listeners are then detached
        // because the map may stay reachable through the static cacheMaps after this service is
        // gone.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action: START and SET_ITEM do nothing, SAVE_CACHE and
        // LOAD_CACHE use currentFile when FILENAME is empty, and DOWNLOAD and DELETE forward to
        // the api methods.
        String action = intent.getAction();

        // START does nothing on its own
        if (!action.equals("com.belvodor.lagudidikempotlengkap.AudioCache.action.START")) {

            // If saving a state, save the cache map

            if (action.equals("com.belvodor.lagudidikempotlengkap.AudioCache.action.SAVE_CACHE")) {

                // filename is all we need

                String filename = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.FILENAME");

                // With no FILENAME and no current file the name stays empty or null, and
                // startSaver then ignores the request.
                if ((filename == null || filename.length() == 0) && currentFile != null &&
                        currentFile.length() > 0) {

                    filename = currentFile;
                }

                boolean onlyIfChanged = intent.getBooleanExtra("com.belvodor.lagudidikempotlengkap.extra.ONLY_IF_CHANGED", false);

                // ONLY_IF_CHANGED false saves in every case; true saves only when lastChangeTime
                // is newer than lastSaveTime.
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    startSave(filename);
                }

            } else

            // If loading a state, load the cache map

            if (action.equals("com.belvodor.lagudidikempotlengkap.AudioCache.action.LOAD_CACHE")) {

                String filename = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.FILENAME");

                // null filename means the current cache

                if ((filename == null || filename.length() == 0) && currentFile != null &&
                        currentFile.length() > 0) {

                    filename = currentFile;
                }

                // startLoad ignores an empty name and a name that is already loading.
                startLoad(filename);

            } else

            // SET_ITEM does nothing
            if (!action.equals("com.belvodor.lagudidikempotlengkap.AudioCache.action.SET_ITEM")) {

                if (action.equals("com.belvodor.lagudidikempotlengkap.AudioCache.action.DOWNLOAD")) {

                    String fromUri = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.belvodor.lagudidikempotlengkap.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.belvodor.lagudidikempotlengkap.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra(
                        "com.belvodor.lagudidikempotlengkap.extra.AUTOPLAY_INTENT"
                    );

                    // The boolean result of startDownload is not reported back to the sender of
                    // the intent.
                    startDownload(fromUri, overwrite, autoplay, autoplayIntent);
                } else

                if (action.equals("com.belvodor.lagudidikempotlengkap.AudioCache.action.DELETE")) {

                    // The outcome of an actual delete arrives later as a DELETED or ERROR
                    // broadcast.
                    String fromUri = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.FROM_URI");

                    deleteCachedFile(fromUri);
                }
            }
        }

        // START_NOT_STICKY: if the process is killed, Android does not restart the service to
        // redeliver these commands.
        return Service.START_NOT_STICKY;
    }

    // { AUDIO CACHE API }

    public final boolean isInCache(
        String url
    ) {
        // Each query delegates to cache and gives a neutral answer once onDestroy has set cache to
        // null.
        if (cache != null) {
            return cache.isInCache(url);
        }
        return false;
    }

    public final boolean isAvailable(
        String url
    ) {
        if (cache != null) {
            return cache.isAvailable(url);
        }
        return false;
    }

    public final String getCachedPath(
        String url
    ) {
        if (cache != null) {
            return cache.getCachedPath(url);
        }
        return "";
    }

    public final void setStatus(
        String key,
        CacheItem.Status status
    ) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Sets the integer progress value for the status
     * @param key key
     * @param progress progress
     */

    public final void setProgress(
        String key,
        int progress
    ) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Sets the flag for the cacheItem of the key.
     * @param key key
     * @param flag flag
     */

    public final void setFlag(
            String key,
            boolean flag
    ) {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    /**
     * Starts downloading content into the cache directory.
     *
     * @param url to get content from
     */

    public final boolean downloadFile(String url) {
        // A plain download: no overwrite and no autoplay.
        return startDownload(url, false, false, null);
    }

    /**
     * Returns true when the url is already pending, is already on disk, or has been handed to
     * FileDownloader; returns false for a null cache, an empty url or no network. Only the
     * hand-off raises activeDownloads and enters the foreground.
     */
    public final boolean startDownload(
        String url,
        boolean overwrite,
        boolean autoplay,
        PendingIntent autoplayIntent
    ) {
        // if it's already being downloaded, return true

        if (isPending(url)) {
            return true;
        }

        if (cache != null && url != null && url.length() > 0) {
            // check if the file already exists
            String path = null;

            // if we downloaded it previously, there will be a mapping having its status

            if(!overwrite && cache.isInCache(url)) {
                // The mapping alone is not trusted: the file is checked on disk, and if it is gone
                // the url is downloaded again to a new path.
                path = cache.getCachedPath(url);
                File file = new File(path);
                if (file.exists()) {

                    // A hit is answered at once with READY status and an ALREADY_IN_CACHE
                    // broadcast, without touching the foreground count.
                    cache.setStatus(url, CacheItem.Status.READY);

                    Intent intent = new Intent();

                    intent.setAction("com.belvodor.lagudidikempotlengkap.AudioCache.broadcast.ALREADY_IN_CACHE");

                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.FROM_URI", url);

                    intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.TO_PATH", path);

                    broadcastManager.sendBroadcast(intent);

                    return true;
                }
            }

            // if there is connection...
            if (NetworkUtils.isConnected()) {
                // mark it as queued until it enters file downloader service.

                cache.setStatus(url, CacheItem.Status.QUEUED);

                // generate a new filename and add it to cache

                File cacheDir = new File(cache.getDirectory());

                // The result of mkdirs is ignored; a directory that already exists is fine.
                cacheDir.mkdirs();

                // A new path is taken from the map for every download, so a file that vanished or
                // is being overwritten gets a fresh name.
                path = cache.newPath(url);

                cache.setPath(url, path);

                // Main call here: pass details and call the file downloader service.
                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.FROM_URI", url);
                // TO_PATH is read back from the map after setPath, so the downloader writes to the
                // path the map records.
                intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.TO_PATH", cache.getCachedPath(url));
                intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares this stamp with currentFile when the downloader
                // answers.
                intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the cache check above is skipped.
                intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.OVERWRITE", false);

                ArrayList<String> contentTypes = new ArrayList<>();
                // HTML is listed as unacceptable content, so a web page is not accepted as the
                // audio file.
                contentTypes.add("text/html");

                intent.putStringArrayListExtra(
                    "com.belvodor.lagudidikempotlengkap.extra.UNACCEPTABLE_MIME_TYPES", contentTypes
                );

                startService(intent);

                // First download of this url: bring the service to the foreground. Counted and
                // marked pending only once the downloader has been started, so an answer from the
                // cache, offline or an empty url leaves the count alone.

                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Example: two new urls give activeDownloads 2 and one foreground notification;
                // each DOWNLOADED, CANCELLED or ERROR for them lowers the count, and the second
                // one takes the service out of the foreground.
                activeDownloads++;

                startForeground(R.id.audio_download_notification, notification);

                addPending(url);

                return true;
            }
        }

        // reaching here means fail
        return false;
    }

    /**
     * Deletes a file (if it exists) from the cache
     */
    public final boolean deleteCachedFile(String fromUri) {

        // Returns false for no cache, an empty url, no network, or a url the map does not know.
        // For a known url it returns true at once; when the file exists, the flag and READY status
        // are reset only after the background delete succeeds, otherwise they are reset right
        // away.
        if(cache == null) return false;

        if (fromUri == null || fromUri.length() <= 0) return false;

        // if there is connection...
        if (NetworkUtils.isConnected()) {
            // if it is there...
            if (cache.isInCache(fromUri)) {
                String path = cache.getCachedPath(fromUri);

                // An empty recorded path skips both the delete and the reset, yet the method still
                // returns true.
                if (path != null && path.length() > 0) {

                    File file = new File(path);

                    if (file.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(
                            new FileDeleteTask.DeleteResultListener() {

                                @Override
                                public void onResult(boolean result) {
                                    if (result) {

                                        // The listener runs after deleteCachedFile has returned
                                        // and uses whatever map the cache field holds at that
                                        // moment.
                                        cache.setFlag(fromUri, false);

                                        cache.setStatus(fromUri, CacheItem.Status.READY);

                                        sendDeleted(fromUri, path);

                                    } else {
                                        String error = getString(
                                            R.string.unable_to_delete_file, path
                                        );
                                        sendErrorMessage(fromUri, error);
                                    }
                                }
                            }
                        );
                        deleteTask.execute(path);
                        return true;
                    }

                    // The file is already missing, so the map is reset directly without a delete
                    // task.
                    cache.setFlag(fromUri, false);

                    cache.setStatus(fromUri, CacheItem.Status.READY);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING url is cancelled; the downloader's CANCELLED broadcast then
     * sets the status and releases the foreground count in FileDownloaderReceiver.
     */
    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0)  {

            CacheItem.Status status = cache.getStatus(url);

            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent(
                    "com.belvodor.lagudidikempotlengkap.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class
                );

                cancelIntent.putExtra("com.belvodor.lagudidikempotlengkap.extra.FROM_URI", url);
                cancelIntent.putExtra("com.belvodor.lagudidikempotlengkap.extra.TIMESTAMP", System.currentTimeMillis());
                // Stamped with currentFile, like the download request, so the CANCELLED answer can
                // be matched to the current map.
                cancelIntent.putExtra("com.belvodor.lagudidikempotlengkap.extra.AUDIO_CACHE_FILENAME", currentFile);

                startService(cancelIntent);
            }
        }
    }

    public final CacheItem getCacheItem(String key) {
        // Gives CacheItem.empty() rather than null when there is no cache.
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    // { PRELOAD }
    public final void preload(String filename) {
        // Starts a MERGE_AND_DELETE load of another file's saved map, which
        // AudioCacheLoaderReceiver merges into the current cache. Skipped for the current file and
        // for names marked notfound_ by an earlier preload, so a file that was merged or found
        // missing is not read again.
        if (filename.length() > 0) {
            boolean notfound = false;

            if (filename.length() > 0) {
                SharedPreferences preferences =
                    getSharedPreferences("AudioCacheService", MODE_PRIVATE);

                if (preferences != null) {
                    notfound = preferences.getBoolean(
                        "notfound_" + filename,
                        false
                    );
                }
            }

            if (!notfound && !filename.equals(currentFile)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);

                loader.putExtra("com.belvodor.lagudidikempotlengkap.extra.FILENAME", filename);
                loader.putExtra("com.belvodor.lagudidikempotlengkap.extra.MERGE_AND_DELETE", true);

                startService(loader);
            }
        }
    }

    /**
     * Three paths: the same file does nothing; with no current file yet, the in-memory entries are
     * merged into the selected file's map; otherwise the current map is stored and saved under its
     * own name, then the switch happens without a merge so the two files stay separate. Example:
     * with currentFile "a", selectFile("b") saves "a" and then reuses or loads "b".
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) return;

                if (currentFile == null || currentFile.length() <= 0) {
                    switchCurrent(filename, true);
                    return;
                }

                putCacheMap(currentFile, cache);

                // The save must come before switchCurrent, because startSave writes cache, and
                // switchCurrent replaces cache.
                startSave(currentFile);
            }
            // Also reached when cache is null; then nothing is saved and switchCurrent merges
            // nothing.
            switchCurrent(filename, false);
        }
    }
}
