/*
 * Reads the tags of a media file packed among the app's assets, on MetadataTask's background
 * thread. Extraction and releasing the retriever are left to FileMetadataTask's static helpers.
 */
package com.cydevia.laguharrisj;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled asset's metadata with MediaMetadataRetriever.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(FileMetadataTask.Listener listener) {
        super(listener);
    }

    @Override
    protected PlaylistResult doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read. Its start offset and length mark out the asset
            // inside the larger file that the descriptor points into.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return FileMetadataTask.read(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot handle gives null instead of an exception.
            return null;
        } finally {
            // Runs after success and failure alike, so both the retriever and the descriptor are
            // always given back.
            FileMetadataTask.release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
