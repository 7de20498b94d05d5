package com.valtavel.khaled.elrrashed;

/**
 * Marks the service that owns the audio cache (AudioCacheService); no caller needs more through
 * this type.
 */
public interface CacheController {
}
