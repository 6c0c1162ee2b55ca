/*
 * The stages a playlist load, expansion or save can reach, each stage with its own working, done,
 * failed and, except saving, cancelled constants.
 */
package com.belvodor.lagudidikempotlengkap;

/**
 * Where a playlist manager's last load, expansion or save stands. The managers store the name in
 * their shared preferences and send it in their broadcasts, so a constant is never renamed.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    /** A saved playlist was read and was young enough to use. */
    FRESH,
    /** A saved playlist was read but was older than the maximum age, or dated in the future. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    /**
     * The expanding constants mirror the loading ones; the saving ones follow them too, but saving
     * has no cancelled state.
     */
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
