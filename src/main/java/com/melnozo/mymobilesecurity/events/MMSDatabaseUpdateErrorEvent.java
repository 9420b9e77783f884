/*
 * Carries the time of a failed database update and the update library's event to any subscriber
 * that reports the failure.
 */
package com.melnozo.mymobilesecurity.events;

import com.telnolin.android.databaseupdates.DatabaseUpdateEvent;

/**
 * Posted when a database update failed.
 */
public class MMSDatabaseUpdateErrorEvent {
    public final long time;
    public final DatabaseUpdateEvent event;

    public MMSDatabaseUpdateErrorEvent(long time, DatabaseUpdateEvent event) {
        this.time = time;
        this.event = event;
    }
}
