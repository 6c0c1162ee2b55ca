/*
 * Bound clients read cache state by url or key, change one entry's status, progress or pin flag,
 * and start, cancel or delete downloads; preload and selectFile take file names instead of urls.
 */
package com.belvodor.lagudidikempotlengkap;

import android.app.PendingIntent;

/**
 * The cache calls AudioCacheService offers its bound clients.
 */
public interface AudioCacheApi {

    boolean isInCache(String url);

    boolean isAvailable(String url);

    String getCachedPath(String url);

    void setStatus(String key, CacheItem.Status status);

    void setProgress(String key, int progress);

    void setFlag(String key, boolean flag);

    boolean downloadFile(String url);

    boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String fromUri);

    void cancelDownload(String url);

    CacheItem getCacheItem(String key);

    void preload(String filename);

    void selectFile(String filename);
}
