/*
 * Lists the stages of a playlist request, each with its own in-progress, done, error and cancelled
 * values for loading, expanding and saving.
 */
package com.valtavel.khaled.elrrashed;

/**
 * Where the playlist manager's last request stands. The names are stored in shared preferences
 * and sent in broadcasts, so they must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
