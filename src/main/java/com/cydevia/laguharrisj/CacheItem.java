package com.cydevia.laguharrisj;

/**
 * One record of the download cache: the file's name in the cache folder, whether it is there
 * (pinned), the download or playback status and progress.
 */
public class CacheItem {
    public enum Status {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    private static final CacheItem EMPTY = new CacheItem();

    public String fileName = "";
    public Status status = Status.NONE;
    public boolean pinned;
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
