/*
 * A plain record kept per track URL: whether the file is whole, its cache file name, its download
 * or playback status, its progress and its resume position. The fields are public with no checks,
 * and empty() gives a fresh default entry.
 */
package com.valtavel.khaled.elrrashed;

/**
 * One entry of an AudioCacheMap: the state of one track's URL in the cache.
 */
public class CacheItem {

    /**
     * Download states (READY to ERROR) and the playback states the screen shows (NONE to PAUSED).
     */
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** True when the file named fileName holds the whole download. */
    public boolean downloaded;
    /** Name of the file in the cache directory; "" until one is chosen. */
    public String fileName = "";
    /**
     * Starts at NONE, so a new entry shows no playback or download state.
     */
    public Status status = Status.NONE;
    /** Download progress as last set by the cache service. */
    public int progress;
    /** Playback position to resume from, in milliseconds. */
    public int position;

    /**
     * A new entry that is in no map: not downloaded, no file name, status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
