/*
 * A mutable pair of a URL and an autoplay flag, with public fields.
 */
package com.valtavel.khaled.elrrashed;

/**
 * A cache request waiting for the cache service: the track's URL and whether it plays once
 * downloaded.
 */
public class CacheRequest {

    public String url;
    public boolean autoplay;
}
