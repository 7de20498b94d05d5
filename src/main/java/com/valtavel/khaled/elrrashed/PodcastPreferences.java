/*
 * Answers the playback mode; the context is never read, so every caller gets the same mode.
 */
package com.valtavel.khaled.elrrashed;

import android.content.Context;

public final class PodcastPreferences {

    /** The playback mode the screen uses; STREAM is the only one. */
    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}
