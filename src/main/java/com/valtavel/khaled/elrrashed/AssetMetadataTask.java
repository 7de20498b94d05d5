/*
 * Opens a MediaMetadataRetriever over the asset's byte range, reads the tags in doInBackground and
 * passes the four values to the listener in onPostExecute.
 */
package com.valtavel.khaled.elrrashed;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, executed with the asset's file descriptor (which it closes).
 * The listener gets nulls when the tags cannot be read.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {

    private final Listener listener;

    public AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used; try-with-resources closes it and the retriever on
        // every path, failure included.
        try (AssetFileDescriptor file = files[0];
                MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            // Four nulls, so onPostExecute can index 0 to 3 without checking.
            return new String[4];
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
