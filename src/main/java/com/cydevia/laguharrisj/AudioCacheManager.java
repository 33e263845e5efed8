/*
 * Declares the operations on the cache of downloaded remote tracks, each keyed by the track's URI,
 * plus a listener that hears of status changes.
 */
package com.cydevia.laguharrisj;

import android.app.PendingIntent;

/**
 * The download cache's records of remote tracks, by URI.
 */
public interface AudioCacheManager {
    /**
     * Told the URI and its new status on each change.
     */
    interface CacheStatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    void setStatus(String fromUri, CacheItem.Status status);

    void setProgress(String fromUri, int progress);

    void setProgressWithStatus(String fromUri, int progress, CacheItem.Status status);

    void setPinned(String fromUri, boolean pinned);

    boolean queueDownload(String fromUri);

    /**
     * The autoplay flag and pending intent travel with the download request.
     */
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent);

    boolean delete(String fromUri);

    boolean isDownloaded(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    String getCacheDirectoryPath();
}
