/*
 * Holder for the artist, album and year strings handed to TrackMetadataCallback.
 */
package com.valtavel.khaled.elrrashed;

/**
 * The tags of a track that the track-info dialog shows besides its title.
 */
final class TrackMetadata {

    final String artist;
    final String album;
    final String year;

    TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
