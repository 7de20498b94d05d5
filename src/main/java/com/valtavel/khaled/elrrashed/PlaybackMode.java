/*
 * A one-value enum naming how the screen plays tracks.
 */
package com.valtavel.khaled.elrrashed;

/**
 * How the screen plays its tracks. Streaming (the service plays each track from its source) is the
 * only mode.
 */
public enum PlaybackMode {
    STREAM
}
