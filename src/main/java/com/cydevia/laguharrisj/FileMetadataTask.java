/*
 * Reads a track's title and bitrate on a background thread. doInBackground picks the data source
 * by URI scheme, read extracts the fields and release frees the retriever; any runtime failure
 * yields null, which the base class reports as an error.
 */
package com.cydevia.laguharrisj;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a file's metadata (a local path or a remote URL) with MediaMetadataRetriever.
 */
public class FileMetadataTask extends MetadataTask<String> {

    public FileMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected PlaylistResult doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only http: and https: URIs use the header-map overload, here with no headers;
            // anything else is opened as a path.
            if (uris[0].startsWith("http:") || uris[0].startsWith("https:")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    /**
     * The song title and bitrate (kbps) that the source gives.
     */
    static PlaylistResult read(MediaMetadataRetriever retriever) {
        PlaylistResult result = new PlaylistResult();
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        result.songTitle = title != null ? title : "";
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // The value is in bits per second, so "128000" becomes 128; a non-numeric value throws
        // NumberFormatException, and doInBackground turns that into null.
        result.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
        return result;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing more to free
        }
    }
}
