/*
 * Lists the states of a playlist manager's loading, expanding and saving jobs: in progress,
 * finished, failed and, for loading and expanding, cancelled.
 */
package com.sydetro.billyraycyrus;

/**
 * A playlist manager's last job state. The managers store it by name() in shared preferences and
 * read it back with valueOf, so renaming a constant breaks statuses stored under the old name.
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
