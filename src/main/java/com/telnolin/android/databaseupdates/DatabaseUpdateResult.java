package com.telnolin.android.databaseupdates;

/**
 * How an update ended. Only the first two are successes.
 */
public enum DatabaseUpdateResult {
    DATABASE_UPDATED,
    DATABASE_WAS_UP_TO_DATE,
    NETWORK_ERROR,
    FILE_SYSTEM_ERROR,
    OUT_OF_MEMORY,
    MAIN_FILE_ERROR,
    USER_CANCELLED,
    PERMISSION_NOT_AVAILABLE,
    UNKNOWN_ERROR
}
