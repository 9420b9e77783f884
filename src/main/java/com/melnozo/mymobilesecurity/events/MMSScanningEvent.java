/*
 * Immutable record of one scan notification: the time, the scan state, the engine's event, its
 * type and its progress, all fixed in the constructor. Every value can be read from a public final
 * field, and only the progress and the event type also have getters.
 */
package com.melnozo.mymobilesecurity.events;

import com.melnozo.mymobilesecurity.controller.AntiVirusController;
import com.melnozo.mymobilesecurity.state.ScanState;
import com.telnolin.android.malwaredetection.ScanEvent;
import com.telnolin.android.malwaredetection.ScanProgress;

/**
 * Posted when an on-demand scan starts and on each of its progress steps.
 */
public class MMSScanningEvent {
    public final long time;
    public final ScanState scanState;
    public final ScanEvent scanEvent;
    public final AntiVirusController.ScanEventType eventType;
    public final ScanProgress progress;

    /**
     * Stores each argument exactly as given, with no checks, so any of them may be null.
     */
    public MMSScanningEvent(long time, ScanState scanState, ScanEvent scanEvent,
                            AntiVirusController.ScanEventType eventType, ScanProgress progress) {
        this.time = time;
        this.scanState = scanState;
        this.scanEvent = scanEvent;
        this.eventType = eventType;
        this.progress = progress;
    }

    /**
     * Null when the engine had no progress yet.
     */
    public ScanProgress getProgress() {
        return progress;
    }

    public AntiVirusController.ScanEventType getEventType() {
        return eventType;
    }
}
