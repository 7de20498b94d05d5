/*
 * Base for cancellable AsyncTasks that fetch a track's tags. Listener is the shape in which a
 * result is delivered, and readTags pulls the four tags from a MediaMetadataRetriever in one fixed
 * order. Progress is never published (Void).
 */
package com.valtavel.khaled.elrrashed;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background fetch of a track's info for the track-info dialog. The screen keeps the running
 * task so that it can cancel it; a cancelled task reports nothing.
 *
 * @param <P> what the task is executed with
 * @param <R> what the worker hands to onPostExecute
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Receives the tags of a file. Each value is null when the file has no such tag or the tags
     * could not be read.
     */
    public interface Listener {
        void onMetadataLoaded(String title, String album, String artist, String year);
    }

    /**
     * Reads title, album, artist and year, in that order, from a retriever whose data source is
     * set.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a missing tag, so any element may be null.
        return new String[] {
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }
}
