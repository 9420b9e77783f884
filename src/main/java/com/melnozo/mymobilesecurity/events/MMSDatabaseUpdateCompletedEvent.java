package com.melnozo.mymobilesecurity.events;

import com.telnolin.android.databaseupdates.DatabaseUpdateEvent;
import com.telnolin.android.databaseupdates.DatabaseUpdateResult;

/**
 * Posted when a database update succeeded, whether new data came or the database was current.
 */
public class MMSDatabaseUpdateCompletedEvent {
    public final long time;
    public final DatabaseUpdateResult result;
    public final DatabaseUpdateEvent event;

    public MMSDatabaseUpdateCompletedEvent(long time, DatabaseUpdateResult result, DatabaseUpdateEvent event) {
        this.time = time;
        this.result = result;
        this.event = event;
    }

    public DatabaseUpdateResult getResult() {
        return result;
    }
}
