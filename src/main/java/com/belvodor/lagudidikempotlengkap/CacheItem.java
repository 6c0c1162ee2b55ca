/*
 * A track's cache record, kept as plain public fields. A new item starts with no path, status
 * NONE, unpinned and progress 0.
 */
package com.belvodor.lagudidikempotlengkap;

/**
 * One entry of the audio cache map: a track's url, the path of its cached file ("" when none), its
 * status, whether it is pinned (kept in the cache) and an integer progress.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    // Answered for urls the map does not know. Nobody writes to it.
    private static final CacheItem EMPTY = new CacheItem((String) null);

    public String url;

    public String path = "";

    public Status status = Status.NONE;

    public boolean pinned;

    public int progress;

    public CacheItem(String url) {
        this.url = url;
    }

    // A copy, so a caller's item does not change under it.
    CacheItem(CacheItem other) {
        url = other.url;
        path = other.path;
        status = other.status;
        pinned = other.pinned;
        progress = other.progress;
    }

    /**
     * Every call returns the same shared instance, whose url is null.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
