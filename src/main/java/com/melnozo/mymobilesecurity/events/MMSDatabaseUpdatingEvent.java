/*
 * Carries the time, the update library's event and the progress of one database download step to
 * subscribers that show progress.
 */
package com.melnozo.mymobilesecurity.events;

import com.telnolin.android.databaseupdates.DatabaseUpdateEvent;
import com.telnolin.android.databaseupdates.DatabaseUpdateProgress;

/**
 * Posted on each progress step of a database download.
 */
public class MMSDatabaseUpdatingEvent {
    public final long time;
    public final DatabaseUpdateEvent event;
    /**
     * Read by subscribers through getProgress; each step posts a new event.
     */
    public final DatabaseUpdateProgress progress;

    public MMSDatabaseUpdatingEvent(long time, DatabaseUpdateEvent event, DatabaseUpdateProgress progress) {
        this.time = time;
        this.event = event;
        this.progress = progress;
    }

    public DatabaseUpdateProgress getProgress() {
        return progress;
    }
}
