/*
 * Nests the Callback type, which carries either parsed stream info or, on failure, the raw
 * response body with its HTTP status code.
 */
package com.valtavel.khaled.elrrashed;

/**
 * Names the callback through which a live stream's info comes back to the screen.
 */
interface StreamInfoLoader {

    /**
     * Receives the stream's info, or the response that could not be read as such.
     */
    interface Callback {
        void onStreamInfo(StreamMetadata metadata);

        void onError(String html, int responseCode);
    }
}
