/*
 * One-method callback through which a track's tags arrive.
 */
package com.valtavel.khaled.elrrashed;

/**
 * Receives a track's tags for the track-info dialog; null when there are none.
 */
interface TrackMetadataCallback {
    void onTrackMetadata(TrackMetadata metadata);
}
