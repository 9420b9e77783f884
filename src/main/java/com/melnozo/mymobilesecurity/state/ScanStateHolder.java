/*
 * Holds one process-wide scan state; the field is volatile so a write on one thread is seen by
 * reads on other threads.
 */
package com.melnozo.mymobilesecurity.state;

/**
 * The process-wide state of on-demand scans.
 */
public class ScanStateHolder {

    public static volatile ScanState scanState = ScanState.IDLE;

    public static ScanState getScanState() {
        return scanState;
    }

    public static void setScanState(ScanState state) {
        scanState = state;
    }
}
