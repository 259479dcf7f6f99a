/*
 * States a playlist manager moves through while loading, expanding and saving, with error states
 * for each step and cancelled states for loading and expanding.
 */
package com.valdedor.bara;

/**
 * State of a playlist manager. Stored by name() in its preferences and broadcast extras and read
 * back with valueOf, so the constants must never be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    EXPANDED,
    SAVED
}
