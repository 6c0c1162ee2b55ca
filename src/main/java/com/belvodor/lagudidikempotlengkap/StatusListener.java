/*
 * Reports one change per call, passing the changed url as the key together with its new status.
 */
package com.belvodor.lagudidikempotlengkap;

/**
 * Told by an AudioCacheMap each time the status of one of its urls changes.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.Status status);
}
