/*
 * Holds the mutable record an audio cache map keeps per track: a status, whether the file is
 * complete, its file name, and the download and playback positions.
 */
package com.sydetro.billyraycyrus;

/**
 * One entry of an AudioCacheMap: the state of a track's cached copy. The screens read the fields
 * directly, so they stay public.
 */
public class CacheItem
{
    /**
     * Covers both download states and playback states, so one field tells where a track stands in
     * either.
     */
    public enum Status
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING,
        PAUSED, STOPPED
    }

    public Status status = Status.NONE;
    /** Set once the file is completely in the cache; the status alone does not say so. */
    public boolean downloaded;
    /** Name of the file inside the cache directory; empty before a download is started. */
    public String fileName = "";
    /** Download progress, as last reported to the map. */
    public int progress;
    /** Playback position in ms, where playing resumes. */
    public int position;

    /**
     * Stands in for a key that has no item. Each call gives a fresh item, so a caller changing it
     * cannot change what the next caller sees.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
