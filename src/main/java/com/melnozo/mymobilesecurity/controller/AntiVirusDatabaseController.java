/*
 * Drives antivirus signature database updates: it starts downloads through the updater library,
 * receives the started, progress and completed callbacks, and turns them into events on its own
 * Otto bus for registered subscribers. Update timing lives in preference helpers and two alarms, a
 * daily repeating one and a 30-minute retry one, each firing a service through a PendingIntent. A
 * successful update records its time, switches protection on after the first update, and either
 * cancels the retry alarm or sets up the daily one. A failed update arms the retry alarm, which is
 * cancelled once three days have passed since the last success. Callers get the shared object
 * through getInstance, which also runs initialize so the listener is registered once the EULA is
 * accepted.
 */
package com.melnozo.mymobilesecurity.controller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.telnolin.android.databaseupdates.DatabaseUpdateEvent;
import com.telnolin.android.databaseupdates.DatabaseUpdateProgress;
import com.telnolin.android.databaseupdates.DatabaseUpdateResult;
import com.telnolin.android.databaseupdates.IkarusDatabaseUpdater;
import com.telnolin.android.databaseupdates.IkarusDatabaseUpdaterListener;
import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.telnolin.android.malwaredetection.IkarusMalwareDetectionNotInitializedException;
import com.telnolin.android.malwaredetection.IkarusMalwareProtectionNoDatabaseException;
import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.events.MMSDatabaseCompletedDelayCompletedEvent;
import com.melnozo.mymobilesecurity.events.MMSDatabaseUpdateCompletedEvent;
import com.melnozo.mymobilesecurity.events.MMSDatabaseUpdateErrorEvent;
import com.melnozo.mymobilesecurity.events.MMSDatabaseUpdateStartEvent;
import com.melnozo.mymobilesecurity.events.MMSDatabaseUpdatingEvent;
import com.melnozo.mymobilesecurity.preferences.AntivirusPreferencesHelper;
import com.melnozo.mymobilesecurity.preferences.GeneralPreferencesHelper;
import com.melnozo.mymobilesecurity.preferences.LicensePreferencesHelper;
import com.melnozo.mymobilesecurity.preferences.LogPreferencesHelper;
import com.melnozo.mymobilesecurity.service.DatabaseUpdateDailyService;
import com.melnozo.mymobilesecurity.service.DatabaseUpdateDelayService;
import com.melnozo.mymobilesecurity.utils.Analytics;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import timber.log.Timber;

public class AntiVirusDatabaseController implements IkarusDatabaseUpdaterListener {

    /**
     * Passed to the updater as client data with each start, and read back from the callback event
     * by isStartedFromUI to tell manual updates from automatic ones.
     */
    public enum Task {
        BACKGROUND, UI
    }

    /**
     * Daily alarm interval: 86,400,000 ms minus 1,000, which is 86,399,000 ms, one second short of
     * 24 hours.
     */
    public static final long CHECK_FOR_DAILY_UPDATE = 24 * 60 * 60 * 1000 - 1000L;
    /**
     * Three days, 259,200,000 ms; once the last success is older than this, background updates may
     * start and the retry alarm ends.
     */
    public static final long CHECK_FOR_UPDATE_DELAY = 3 * 24 * 60 * 60 * 1000L;
    /**
     * Retry alarm interval after a failed update: 1,800,000 ms, 30 minutes.
     */
    public static final long CHECK_ATTEMPT_UPDATE = 30 * 60 * 1000L;

    public AntiVirusController antiVirusController;
    public AntivirusPreferencesHelper antivirusPrefs;
    public Context context;
    public Bus eventBus;
    public GeneralPreferencesHelper generalPrefs;
    public LogPreferencesHelper logPrefs;
    /**
     * Static so the updater listener is registered once per process, even if another instance is
     * created.
     */
    public static boolean listenerRegistered;
    public static AntiVirusDatabaseController instance;
    /**
     * Refreshed only by getDatabaseUpdateProgressPercent; getMegaDownloaded reads the value left
     * by the last such call.
     */
    public long bytesDownloaded = 0;
    public long totalDownloadBytes = 0;

    public AntiVirusDatabaseController(Context context) {
        this.context = context;
        generalPrefs = GeneralPreferencesHelper.getInstance(this.context);
        logPrefs = LogPreferencesHelper.getInstance(this.context);
        antiVirusController = AntiVirusController.getInstance(this.context);
        antivirusPrefs = AntivirusPreferencesHelper.getInstance(this.context);
        // ThreadEnforcer.ANY lets events be posted from any thread, and Otto delivers them on the
        // posting thread.
        eventBus = new Bus(ThreadEnforcer.ANY);
        eventBus.register(this);
    }

    /**
     * Both byte getters read the updater's current progress object and widen the long counts to
     * double.
     */
    public static double getBytesDowloaded() {
        return IkarusDatabaseUpdater.getCurrentUpdateProgress().getBytesDownloadSoFar();
    }

    public static double getBytesToBeDownloaded() {
        return IkarusDatabaseUpdater.getCurrentUpdateProgress().getBytesToBeDownloaded();
    }

    /**
     * Creates the shared controller on the first call with that context and runs initialize once;
     * later calls return it whatever context they pass.
     */
    public static AntiVirusDatabaseController getInstance(Context context) {
        if (instance == null) {
            instance = new AntiVirusDatabaseController(context);
            instance.initialize();
        }
        return instance;
    }

    /**
     * Counts as safe only when the detection engine is initialized and reports zero or fewer
     * unignored infections; an uninitialized engine gives false.
     */
    public static boolean isSafe() {
        boolean safe = false;
        try {
            if (IkarusMalwareDetection.getUnignoredInfectionCount() <= 0) {
                safe = true;
            }
        } catch (IkarusMalwareDetectionNotInitializedException ignored) {
        }
        return safe;
    }

    /**
     * Posts a delayed completed event 20 seconds after the database update has completed.
     */
    public final void scheduleDelayCompletedEvent() {

        // A Handler built this way binds to the calling thread's Looper, so this must run on a
        // thread that has one, such as the main thread.
        Handler h = new Handler();
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                eventBus.post(new MMSDatabaseCompletedDelayCompletedEvent());
            }
        };
        h.postDelayed(r, 20000);
    }

    /**
     * True only for events whose client data is Task.UI, as passed by updateDatabase for manual
     * starts; a null event or null data gives false.
     */
    public static boolean isStartedFromUI(DatabaseUpdateEvent event) {
        return event != null && event.getClientData() != null && (Task.UI == event.getClientData());
    }

    /**
     * The request code is a resource id distinct from the delay intent's, so the two alarms can be
     * cancelled separately; FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same
     * identity.
     */
    public PendingIntent getDailyDatabaseUpdateIntent() {
        Intent intent = new Intent(context, DatabaseUpdateDailyService.class);
        return PendingIntent.getService(context, R.id.virus_database_update_daily_scheduler, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Returns 0 when no update is running; otherwise downloaded bytes times 100 over the total,
     * capped at 100. Example: 3,000,000 of 12,000,000 bytes gives 25.0, returned as 25. Both
     * counts are also stored in the fields.
     */
    public int getDatabaseUpdateProgressPercent() {
        if (IkarusDatabaseUpdater.getCurrentUpdateProgress() == null) {
            return 0;
        }
        bytesDownloaded = IkarusDatabaseUpdater.getCurrentUpdateProgress().getBytesDownloadSoFar();
        totalDownloadBytes = IkarusDatabaseUpdater.getCurrentUpdateProgress().getBytesToBeDownloaded();
        // A zero total gives NaN when nothing is downloaded, which fails the cap test and intValue
        // turns into 0, or Infinity, which is capped to 100.
        Double downloadedPercent = (bytesDownloaded * 100.0d) / totalDownloadBytes;

        if (downloadedPercent >= 100.0d) {
            return 100;
        } else {
            return downloadedPercent.intValue();
        }
    }

    public PendingIntent getDelayDatabaseUpdateIntent() {
        Intent intent = new Intent(context, DatabaseUpdateDelayService.class);
        return PendingIntent.getService(context, R.id.virus_database_update_delay_scheduler, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Converts the count stored by the last percent call to MiB: 5,242,880 bytes gives 5.0.
     */
    public float getMegaDownloaded() {
        return bytesDownloaded / 1024.0f / 1024.0f;
    }

    /**
     * Both engine exceptions are printed and reported as no database.
     */
    public boolean hasDatabase() {
        boolean hasDatabase = false;
        try {
            hasDatabase = IkarusMalwareDetection.hasDatabase();
        } catch (IkarusMalwareProtectionNoDatabaseException e) {
            e.printStackTrace();
        } catch (IkarusMalwareDetectionNotInitializedException e) {
            e.printStackTrace();
        }
        return hasDatabase;
    }

    public void initialize() {
        // register the update listener only once and only after the EULA was accepted
        if (!listenerRegistered && LicensePreferencesHelper.getInstance(context).isEULAAccepted()) {
            IkarusDatabaseUpdater.registerListener(this);
            listenerRegistered = true;
        }
        // With no database the stored update time is reset to 0, which is far beyond the three-day
        // limit, so isUpdateTimeExceeded reports true and a background update is allowed.
        if (!hasDatabase()) {
            generalPrefs.setDatabaseUpdateTime(0L);
        }

    }

    /**
     * Example: a last update 4 days ago gives about 345,600,000 ms, above the 259,200,000 ms
     * limit, so true; 2 days ago gives false.
     */
    public boolean isUpdateTimeExceeded() {
        long generalPrefDatabaseUpdateTime = generalPrefs.getLastDatabaseUpdate();

        long currentTime = System.currentTimeMillis();

        return (currentTime - generalPrefDatabaseUpdateTime) > CHECK_FOR_UPDATE_DELAY;
    }

    /**
     * An update counts as running only once some bytes have arrived; an uninitialized engine or a
     * null along the way gives false.
     */
    public boolean isUpdating() {
        try {
            DatabaseUpdateProgress currentUpdateProgress = IkarusDatabaseUpdater.getCurrentUpdateProgress();
            return currentUpdateProgress != null && currentUpdateProgress.getBytesDownloadedSoFar() > 0;
        } catch (IkarusMalwareDetectionNotInitializedException | NullPointerException ignored) {

        }
        return false;
    }

    @Override
    public void onDatabaseUpdateCompleted(DatabaseUpdateResult result, DatabaseUpdateEvent event) {
        // The two success results share one branch; every other result is handled as a failure.
        switch (result) {
            case DATABASE_UPDATED:
            case DATABASE_WAS_UP_TO_DATE: {
                final long currentTime = System.currentTimeMillis();
                logPrefs.dbUpdateCompleted(currentTime);
                // On the first successful update real-time protection and malicious link blocking
                // are switched on, and the flag is cleared so this happens once.
                if (antivirusPrefs.isFirstDatabaseUpdate()) {
                    antiVirusController.setRealTimeProtection(true);
                    antiVirusController.setMaliciousLinksBlockingEnabled(true);
                    antivirusPrefs.setFirstDatabaseUpdate(false);
                }
                // Checked after the first-update flag may just have been cleared. If the retry
                // alarm is running, success ends the retries; otherwise the daily schedule is set
                // up, which startDatabaseUpdate does only when no alarm is marked started.
                if (LicenseController.getInstance(context).allowPremiumFeatures() && !antivirusPrefs.isFirstDatabaseUpdate()) {
                    if (antivirusPrefs.isDelayAlarmStarted()) {
                        instance.stopScheduleAlarm(getDelayDatabaseUpdateIntent());
                        antivirusPrefs.setDelayUpdateStart(false);
                    } else {
                        startDatabaseUpdate(false);
                    }
                }
                // Recording the success time restarts the three-day window checked by
                // isUpdateTimeExceeded.
                generalPrefs.setDatabaseUpdateTime(currentTime);
                antivirusPrefs.setDatabaseUpdateFailed(false);
                antivirusPrefs.setSilentUpdate(false);
                if (!antivirusPrefs.isSilentUpdate()) {
                    eventBus.post(new MMSDatabaseUpdateCompletedEvent(currentTime, result, event));
                    scheduleDelayCompletedEvent();
                }
            }
            break;

            default: {
                // Subscribers hear of the failure only when the update was not marked silent.
                if (!antivirusPrefs.isSilentUpdate()) {
                    eventBus.post(new MMSDatabaseUpdateErrorEvent(System.currentTimeMillis(), event));
                }
                LogController.log("Database update error!");
                // The first failure arms the retry alarm every 30 minutes from now; later failures
                // leave it running until more than three days have passed since the last success,
                // then cancel it and mark the update failed. Example: a last success 2 days ago
                // keeps retrying, while 3 days and 1 minute ago stops them.
                if (LicenseController.getInstance(context).allowPremiumFeatures() && !antivirusPrefs.isFirstDatabaseUpdate()) {
                    if (!antivirusPrefs.isDelayAlarmStarted()) {
                        startScheduleAlarm(getDelayDatabaseUpdateIntent(), System.currentTimeMillis(), CHECK_ATTEMPT_UPDATE);
                        antivirusPrefs.setDelayUpdateStart(true);
                    } else {
                        if (isUpdateTimeExceeded()) {
                            stopScheduleAlarm(getDelayDatabaseUpdateIntent());
                            antivirusPrefs.setDelayUpdateStart(false);
                            antivirusPrefs.setDatabaseUpdateFailed(true);
                        }
                    }
                }
                NotificationController.getInstance(context).refreshNotificationStatus();

            }
            break;
        }

        // The analytics label comes from the client data passed when the update was started.
        if (isStartedFromUI(event)) {
            Analytics.getInstance().logEvent("BeProtected", "Manual_DB_Update", "");
        } else {
            Analytics.getInstance().logEvent("BeProtected", "Automatic_DB_Update", "");
        }

        // Runs after success and failure alike; when the preference asks for a rescan, the scanner
        // is initialized and a new scan is started.
        if (AntivirusPreferencesHelper.getInstance(context).shouldRedoScanAfterDatabaseUpdate()) {
            AntiVirusController avController = AntiVirusController.getInstance(context);
            avController.initialize();
            avController.startScan();
        }

    }

    @Override
    public void onDatabaseUpdateProgress(DatabaseUpdateEvent event) {
        // Progress events carry the updater's current progress object; silent updates are only
        // logged.
        if (!antivirusPrefs.isSilentUpdate()) {
            eventBus.post(new MMSDatabaseUpdatingEvent(System.currentTimeMillis(), event, IkarusDatabaseUpdater.getCurrentUpdateProgress()));
        }
        LogController.log(TextUtils.concat("Database is downloading", " with ", String.valueOf(IkarusDatabaseUpdater.getCurrentUpdateProgress().getBytesDownloadSoFar()), " bytes so far").toString());
    }

    @Override
    public void onDatabaseUpdateStarted(DatabaseUpdateEvent event) {
        // Any running scan is stopped for the download, and the pause flag is set first to record
        // that it was interrupted.
        logPrefs.dbUpdateStarted();
        final AntiVirusController avController = AntiVirusController.getInstance(context);
        avController.initialize();
        if (avController.isScanning()) {
            AntivirusPreferencesHelper.getInstance(context).setPauseScanForDatabaseUpdate(true);
            avController.stopScan();
        }
        if (!antivirusPrefs.isSilentUpdate()) {
            eventBus.post(new MMSDatabaseUpdateStartEvent(System.currentTimeMillis(), event));
        }
        LogController.log("Database download started");
    }

    @Override
    public void onPermissionNotAvailable(String permission) {
        Timber.d("Permission not available: %s", permission);
    }

    public void register(Object object) {
        eventBus.register(object);
    }

    /**
     * As a side effect, marks the update silent when the last success is within three days.
     * Returns true only when premium features are allowed, the window is exceeded, no retry alarm
     * is marked, the daily alarm is marked and the last update was recorded as failed.
     */
    public boolean shouldUpdateDatabase() {
        LogController.log("HAS DATABASE:" + hasDatabase());

        antivirusPrefs.setSilentUpdate(!isUpdateTimeExceeded());

        return (LicenseController.getInstance(context).allowPremiumFeatures()
                && isUpdateTimeExceeded()
                && !antivirusPrefs.isDelayAlarmStarted()
                && antivirusPrefs.isDailyAlarmStarted() && antivirusPrefs.hasDatabaseUpdateFailed());
    }

    /**
     * Does nothing while either alarm is marked started. Otherwise the daily alarm fires now if
     * updateNow is true, or 86,399,000 ms from now if not, then repeats at that interval; it is
     * recorded as started and the retry alarm as stopped.
     */
    public void startDatabaseUpdate(boolean updateNow) {
        if (!antivirusPrefs.isDailyAlarmStarted() && !antivirusPrefs.isDelayAlarmStarted()) {
            PendingIntent taskIntent = AntiVirusDatabaseController.getInstance(context).getDailyDatabaseUpdateIntent();
            long time = System.currentTimeMillis();
            long startAt = time;
            if (!updateNow) {
                startAt = time + CHECK_FOR_DAILY_UPDATE;
            }
            instance.startScheduleAlarm(taskIntent, startAt, CHECK_FOR_DAILY_UPDATE);
            antivirusPrefs.setDailyUpdateStart(true);
            antivirusPrefs.setDelayUpdateStart(false);
        }
    }

    /**
     * Cancels any alarm for the same PendingIntent before setting a repeating wall-clock alarm
     * that wakes the device; start is in epoch milliseconds.
     */
    public void startScheduleAlarm(PendingIntent pendingIntent, long start, long timeInterval) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, start, timeInterval, pendingIntent);
    }

    /**
     * Cancels both alarms and clears both started flags, so startDatabaseUpdate can schedule
     * again.
     */
    public void stopDatabaseUpdate() {
        PendingIntent dailyUpdateIntent = getDailyDatabaseUpdateIntent();
        PendingIntent delayUpdateIntent = getDelayDatabaseUpdateIntent();
        stopScheduleAlarm(dailyUpdateIntent);
        stopScheduleAlarm(delayUpdateIntent);
        antivirusPrefs.setDailyUpdateStart(false);
        antivirusPrefs.setDelayUpdateStart(false);

    }

    public void stopScheduleAlarm(PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public void unregister(Object object) {
        eventBus.unregister(object);
    }

    public void updateDatabase(Task task) {

        // A download already in progress is not restarted.
        if (isUpdating())
            return;

        long databaseUpdateTime = generalPrefs.getLastDatabaseUpdate();

        // Manual starts run whatever the license or the last update time.
        if (Task.UI == task) {

            IkarusDatabaseUpdater.start(context, context.getString(R.string.product_id), Task.UI);

        } else if (Task.BACKGROUND == task && LicenseController.getInstance(this.context).allowPremiumFeatures()) {

            // Background starts need premium features and a last success at least three days old;
            // for example 4 days ago passes and 1 day ago does not. The silent flag then comes
            // from the same three-day test, so such an update is normally not silent.
            if (databaseUpdateTime <= (System.currentTimeMillis() - CHECK_FOR_UPDATE_DELAY)) {

                antivirusPrefs.setSilentUpdate(!isUpdateTimeExceeded());
                IkarusDatabaseUpdater.start(context, context.getString(R.string.product_id), Task.BACKGROUND);

            }

        }

    }

    /**
     * Starts a background update without the license, timing or in-progress checks of
     * updateDatabase.
     */
    public void updateDatabaseInBackground() {
        IkarusDatabaseUpdater.start(context, context.getString(R.string.product_id), Task.BACKGROUND);

    }
}
