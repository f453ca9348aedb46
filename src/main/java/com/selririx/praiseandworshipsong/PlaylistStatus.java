/*
 * Plain enum with no fields or methods; a constant's name is the form that is stored and
 * broadcast, as Audio448619Test reads back FRESH and NOT_FOUND.
 */
package com.selririx.praiseandworshipsong;

/**
 * State of a playlist manager's last request. The names are stored in shared preferences and sent
 * in broadcasts, so they must not be renamed.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
