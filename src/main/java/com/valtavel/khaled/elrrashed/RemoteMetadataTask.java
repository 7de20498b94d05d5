/*
 * Reads a remote file's tags in doInBackground, then onPostExecute spreads the four-entry array
 * into the listener's four arguments, in index order.
 */
package com.valtavel.khaled.elrrashed;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file by its URL. The listener gets nulls when the tags cannot be read.
 */
public class RemoteMetadataTask extends MetadataTask<String, String[]> {

    private final Listener listener;

    public RemoteMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // The overload that takes a headers map is used for network URLs; the empty map sends
            // no extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            // A failed read still yields four entries, all null, so onPostExecute's indexes 0 to 3
            // exist.
            return new String[4];
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
