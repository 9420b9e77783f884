package com.melnozo.mymobilesecurity.state;

/**
 * STOPPED marks a scan the user or a database update cancelled.
 */
public enum ScanState {
    IDLE,
    STOPPED
}
