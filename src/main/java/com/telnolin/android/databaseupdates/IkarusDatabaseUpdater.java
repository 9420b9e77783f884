/*
 * Compares the version announced in a server main file with the installed database version, and
 * when the server has a newer one it downloads, verifies and installs it. Implementation plugs
 * this updater's event, progress and result types into the generic updater and creates one
 * DatabaseUpdateTask per update, passing it the installed version read by readVersion. The task
 * checks the download's length and embedded version against the main file, then renames it onto
 * getDatabaseFile. Its getResult methods name the DatabaseUpdateResult for each exception kind.
 * The static calls share one Implementation.
 */
package com.telnolin.android.databaseupdates;

import android.content.Context;
import android.os.Handler;

import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.updating.FileSystemException;
import com.telnolin.android.internal.utils.updating.MainFileParser;
import com.telnolin.android.internal.utils.updating.MainFileParserException;
import com.telnolin.android.internal.utils.updating.NetworkException;
import com.telnolin.android.internal.utils.updating.OutOfMemoryException;
import com.telnolin.android.internal.utils.updating.UpdateTask;
import com.telnolin.android.internal.utils.updating.UpdaterImplementation;
import com.telnolin.android.internal.utils.updating.UserCancelledException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Downloads the virus database from the update server and installs it where the malware engine
 * reads it. One update runs at a time; listeners are called on the main looper.
 */
public final class IkarusDatabaseUpdater {

    /**
     * What the main file announces: the newest database version, its URL and its size in bytes.
     */
    public static final class MainFile {
        /**
         * Compared with the installed version; only a higher value leads to a download.
         */
        public final long version;
        public final String databaseUrl;
        /**
         * Expected byte length of the download; any other length is rejected.
         */
        public final long size;

        public MainFile(final long version, final String databaseUrl, final long size) {
            this.version = version;
            this.databaseUrl = databaseUrl;
            this.size = size;
        }
    }

    public static final class DatabaseMainFileParser extends MainFileParser<MainFile> {

        public DatabaseMainFileParser(final String mainFileContent) throws MainFileParserException {
            super(mainFileContent);
        }

        @Override
        public MainFile getResult() throws MainFileParserException {
            // Reads the keys version, database and size from the main file; a missing or malformed
            // key is left to the parser, which throws MainFileParserException.
            return new MainFile(getLong("version"), getString("database"), getLong("size"));
        }
    }

    public static final class Implementation extends UpdaterImplementation<IkarusDatabaseUpdaterListener, DatabaseUpdateEvent,
            DatabaseUpdateProgress, DatabaseUpdateResult, Long, MainFile, Long> {

        @Override
        public DatabaseUpdateEvent createEvent(final Object clientData) {
            return new DatabaseUpdateEvent(clientData);
        }

        @Override
        public void doOnUpdateStarted(final IkarusDatabaseUpdaterListener listener, final DatabaseUpdateEvent update) {
            listener.onDatabaseUpdateStarted(update);
        }

        @Override
        public void doOnUpdateProgress(final IkarusDatabaseUpdaterListener listener, final DatabaseUpdateEvent update) {
            listener.onDatabaseUpdateProgress(update);
        }

        @Override
        public void doOnUpdateCompleted(final IkarusDatabaseUpdaterListener listener, final DatabaseUpdateResult result,
                                        final DatabaseUpdateEvent update) {
            listener.onDatabaseUpdateCompleted(result, update);
        }

        @Override
        public DatabaseUpdateProgress getUpdateProgressJustStarted() {
            // Progress starts at 0 of 0 bytes, before any size is known.
            return new DatabaseUpdateProgress(0, 0);
        }

        @Override
        public void doOnPermissionNotAvailable(final IkarusDatabaseUpdaterListener listener, final String androidPermission) {
            listener.onPermissionNotAvailable(androidPermission);
        }

        @Override
        public DatabaseUpdateResult getPermissionNotAvailableResult() {
            return DatabaseUpdateResult.PERMISSION_NOT_AVAILABLE;
        }

        @Override
        public Long getDefaultLocalContentRepresentation(final Context context) {
            // The installed version, which is 0 when no database is installed or the file is
            // unreadable, so then any announced version above 0 starts a download.
            return readVersion(getDatabaseFile(context));
        }

        @Override
        public UpdateTask<IkarusDatabaseUpdaterListener, Long, DatabaseUpdateEvent, DatabaseUpdateProgress, DatabaseUpdateResult, MainFile, Long> createUpdateTask(
                final Context context, final Handler handlerForCallbacks, final String productId, final Object clientData,
                final Long localContentRepresentation) {
            // The Long is unboxed into the task's long field here.
            return new DatabaseUpdateTask(this, context, handlerForCallbacks, productId, clientData, localContentRepresentation);
        }
    }

    public static final class DatabaseUpdateTask extends UpdateTask<IkarusDatabaseUpdaterListener, Long, DatabaseUpdateEvent,
            DatabaseUpdateProgress, DatabaseUpdateResult, MainFile, Long> {

        /**
         * Fixed for the task's lifetime; read once when the task is created.
         */
        public final long installedVersion;

        public DatabaseUpdateTask(final Implementation implementation, final Context context, final Handler handler,
                                  final String productId, final Object clientData, final long installedVersion) {
            super(implementation, context, handler, productId, clientData);
            this.installedVersion = installedVersion;
        }

        @Override
        public DatabaseUpdateResult proceedAccordingToMainFile(final MainFile mainFile)
                throws UserCancelledException, FileSystemException, NetworkException, OutOfMemoryException {
            // Installed 5 with announced 5 gives DATABASE_WAS_UP_TO_DATE, and announced 6
            // downloads; an announced version below the installed one is never installed.
            if (installedVersion >= mainFile.version) {
                Log.i("Database " + installedVersion + " is up to date");
                return DatabaseUpdateResult.DATABASE_WAS_UP_TO_DATE;
            }

            // The download goes to a separate file, so the installed database stays untouched
            // until every check has passed.
            final File downloaded = downloadContentToFile(mainFile.databaseUrl);

            // With a size of 1200 and a 1150-byte file, the update fails as a network error and
            // nothing is installed.
            if (downloaded.length() != mainFile.size) {
                Log.e("Database download incomplete: " + downloaded.length() + " of " + mainFile.size + " bytes");
                throw new NetworkException("Incomplete database download");
            }

            // readVersion gives 0 for a file not in the plain format, so a corrupt download fails
            // here unless 0 was announced.
            if (readVersion(downloaded) != mainFile.version) {
                Log.e("Downloaded database is not version " + mainFile.version);
                throw new NetworkException("Invalid database download");
            }

            // The target sits in a subdirectory of the files directory, which is created below
            // when it is missing.
            final File target = getDatabaseFile(getContext());
            final File directory = target.getParentFile();

            // A rename within the files directory replaces the old database in one step.
            if ((!directory.isDirectory() && !directory.mkdirs()) || !downloaded.renameTo(target)) {
                // A directory that cannot be created and a failed rename are both reported as a
                // file-system error.
                Log.e("Could not install database at " + target);
                throw new FileSystemException();
            }

            Log.i("Database " + mainFile.version + " installed");

            return DatabaseUpdateResult.DATABASE_UPDATED;
        }

        @Override
        public DatabaseUpdateResult getResultUserCancelledException() {
            return DatabaseUpdateResult.USER_CANCELLED;
        }

        @Override
        public DatabaseUpdateResult getResultNetworkException() {
            return DatabaseUpdateResult.NETWORK_ERROR;
        }

        @Override
        public DatabaseUpdateResult getResultFileSystemException() {
            return DatabaseUpdateResult.FILE_SYSTEM_ERROR;
        }

        @Override
        public DatabaseUpdateResult getResultOutOfMemoryException() {
            return DatabaseUpdateResult.OUT_OF_MEMORY;
        }

        @Override
        public DatabaseUpdateResult getResultMainFileParserException() {
            return DatabaseUpdateResult.MAIN_FILE_ERROR;
        }

        @Override
        public DatabaseUpdateResult getResultUnknownException() {
            return DatabaseUpdateResult.UNKNOWN_ERROR;
        }

        @Override
        public DatabaseUpdateEvent createEvent() {
            // Each event carries the same client data that was passed to start.
            return new DatabaseUpdateEvent(getClientData());
        }

        @Override
        public DatabaseUpdateProgress createProgress(final int current, final int total) {
            // The int counts widen to the long fields of the progress.
            return new DatabaseUpdateProgress(current, total);
        }

        @Override
        public MainFileParser<MainFile> createMainFileParser(final String mainFileContent) throws MainFileParserException {
            return new DatabaseMainFileParser(mainFileContent);
        }
    }

    /**
     * One instance shared by every static call, so they all refer to the same update and
     * listeners.
     */
    public static final Implementation implementation = new Implementation();

    /**
     * Where the malware engine reads the installed database.
     */
    public static File getDatabaseFile(final Context context) {
        // The path is filesDir/malwaredetection/database.txt.
        return new File(context.getFilesDir(), "malwaredetection/database.txt");
    }

    /**
     * The version of a database file in the plain format (version, sig and url lines, # comments),
     * or 0 when the file is missing or not in that format.
     */
    public static long readVersion(final File database) {
        // Stays 0 when the file has no version line.
        long version = 0;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(database), StandardCharsets.UTF_8))) {
            String line;

            while ((line = reader.readLine()) != null) {
                // Trimming lets indented lines and trailing spaces pass the prefix tests.
                line = line.trim();

                // Spaces after the '=' are allowed, so "version= 42 " gives 42; a later version
                // line overrides an earlier one.
                if (line.startsWith("version=")) {
                    version = Long.parseLong(line.substring("version=".length()).trim());
                } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("url=")
                        && !(line.startsWith("sig=") && line.indexOf(':') > "sig=".length())) {
                    // Any other line invalidates the file. A sig line counts only if at least one
                    // character comes between "sig=" and ':', so "sig=a:b" passes, while "sig=:x"
                    // and "sig=abc" do not.
                    return 0;
                }
            }
        } catch (final IOException | NumberFormatException e) {
            // A missing file, read error or non-numeric version yields 0 rather than an exception.
            return 0;
        }

        return version;
    }

    /**
     * Starts an update unless one is running; clientData comes back in every {@link DatabaseUpdateEvent}.
     *
     * @return {@code true} if the update was started.
     */
    public static boolean start(final Context context, final String productId, final Object clientData) {
        Objects.requireNonNull(context, "context cannot be null");

        // The application context is passed so a running update does not hold an activity.
        return implementation.start(context.getApplicationContext(), productId, clientData);
    }

    public static void registerListener(final IkarusDatabaseUpdaterListener listener) {
        // Delegates to the shared Implementation, so listeners apply to every update started
        // through start.
        implementation.registerListener(listener);
    }

    /**
     * @return the progress of the running update, {@code null} when none runs.
     */
    public static DatabaseUpdateProgress getCurrentUpdateProgress() {
        // Read from the shared Implementation, so this reflects whichever update is running.
        return implementation.getCurrentUpdateProgress();
    }
}
