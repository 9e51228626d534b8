/*
 * Lists the phases a playlist goes through while loading, expanding and saving, with in-progress,
 * done, error and cancelled outcomes for each.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

/**
 * Status of a playlist manager's last operation. Stored by name in shared preferences.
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
