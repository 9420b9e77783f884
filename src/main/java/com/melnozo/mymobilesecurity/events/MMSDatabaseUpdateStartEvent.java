/*
 * Carries the time a database download started and the update library's event to subscribers
 * showing that start.
 */
package com.melnozo.mymobilesecurity.events;

import com.telnolin.android.databaseupdates.DatabaseUpdateEvent;

/**
 * Posted when a database download starts.
 */
public class MMSDatabaseUpdateStartEvent {
    public final long time;
    public final DatabaseUpdateEvent event;

    public MMSDatabaseUpdateStartEvent(long time, DatabaseUpdateEvent event) {
        this.time = time;
        this.event = event;
    }
}
