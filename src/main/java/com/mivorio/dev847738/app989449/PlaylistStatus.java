package com.mivorio.dev847738.app989449;

/**
 * What a section's PlaylistManager last did with its playlist; it is stored by name in the
 * manager's preferences and sent in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** The saved list was read and is younger than the age limit. */
    FRESH,
    /** The saved list is older than the age limit; it is expanded again. */
    STALE,
    /** There is no saved list yet. */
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
