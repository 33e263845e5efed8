package com.cydevia.laguharrisj;

import android.os.AsyncTask;

/**
 * Fetches a track's metadata in the background and hands it to its listener; a null result is
 * an error.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, PlaylistResult> {
    public interface Listener {
        void onMetadataReady(PlaylistResult playlistResult);

        void onMetadataError();
    }

    private final Listener listener;

    protected MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        if (result != null) {
            listener.onMetadataReady(result);
        } else {
            listener.onMetadataError();
        }
    }
}
