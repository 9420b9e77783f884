package com.telnolin.android.databaseupdates;

/**
 * Receives the course of database updates, on the Handler the update was started with.
 */
public interface IkarusDatabaseUpdaterListener {

    void onDatabaseUpdateStarted(DatabaseUpdateEvent event);

    void onDatabaseUpdateProgress(DatabaseUpdateEvent event);

    void onDatabaseUpdateCompleted(DatabaseUpdateResult result, DatabaseUpdateEvent event);

    void onPermissionNotAvailable(String permission);
}
