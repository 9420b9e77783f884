package com.telnolin.android.databaseupdates;

/**
 * Passed to every update callback; carries the client data given to IkarusDatabaseUpdater.start.
 */
public final class DatabaseUpdateEvent {

    public final Object clientData;

    public DatabaseUpdateEvent(final Object clientData) {
        this.clientData = clientData;
    }

    public Object getClientData() {
        return clientData;
    }
}
