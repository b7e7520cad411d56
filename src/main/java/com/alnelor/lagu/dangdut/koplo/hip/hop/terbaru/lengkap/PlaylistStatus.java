/*
 * Lists the states a playlist manager stores and broadcasts for its last load, expand or save: an
 * in-progress state, then success, error and, for load and expand, cancellation.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

/**
 * State of a playlist manager's last load, expand or save. The names are stored in the managers'
 * preferences and sent in their STATUS extra, so they must not change.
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
