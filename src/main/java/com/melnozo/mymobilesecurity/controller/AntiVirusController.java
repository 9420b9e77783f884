/*
 * Wraps the malware detection engine for the app: it starts and stops scans, receives the engine's
 * scan and web-filtering callbacks, and turns them into app events posted on a private event bus
 * that other components subscribe to through register. startScan picks a ScanEventType from
 * doAutoScan and scanScope and hands it to the engine as client data, and getScanEventType reads
 * it back in each callback to tell on-demand scans from real-time monitoring. The callbacks share
 * state: onScanStarted clears the scanned lists, acquires the wake lock and records the start
 * time; onScanProgress fills the lists; onScanCompleted releases the lock, stores counters and
 * durations, and decides between a report screen and a safe event. A STOPPED value in
 * ScanStateHolder, set by stopScan, is how completion is recognised as a cancellation. initialize
 * must succeed, which needs the EULA accepted, before any engine callback arrives; regular scans
 * are scheduled through AlarmManager from stored preferences.
 */
package com.melnozo.mymobilesecurity.controller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.Toast;

import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.telnolin.android.malwaredetection.IkarusScanListener;
import com.telnolin.android.malwaredetection.IkarusWebFilteringListener;
import com.telnolin.android.malwaredetection.InfectedWebPageBlockedEvent;
import com.telnolin.android.malwaredetection.InfectedWebPageFoundEvent;
import com.telnolin.android.malwaredetection.Infection;
import com.telnolin.android.malwaredetection.ScanEvent;
import com.telnolin.android.malwaredetection.ScanProgress;
import com.telnolin.android.malwaredetection.ScanScope;
import com.telnolin.android.malwaredetection.WebFilteringMode;
import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.activity.DashboardActivity;
import com.melnozo.mymobilesecurity.activity.InfectedPageFoundAlertActivity;
import com.melnozo.mymobilesecurity.activity.ScanReportActivity;
import com.melnozo.mymobilesecurity.events.MMSInfectionFoundEvent;
import com.melnozo.mymobilesecurity.events.MMSInfectionIgnoredEvent;
import com.melnozo.mymobilesecurity.events.MMSInfectionRemovedEvent;
import com.melnozo.mymobilesecurity.events.MMSScanCompletedDelayCompletedEvent;
import com.melnozo.mymobilesecurity.events.MMSScanInterruptedEvent;
import com.melnozo.mymobilesecurity.events.MMSScanSafeEvent;
import com.melnozo.mymobilesecurity.events.MMSScanStartFailedEvent;
import com.melnozo.mymobilesecurity.events.MMSScanStartedEvent;
import com.melnozo.mymobilesecurity.events.MMSScanningEvent;
import com.melnozo.mymobilesecurity.model.ThreatLog;
import com.melnozo.mymobilesecurity.preferences.AntivirusPreferencesHelper;
import com.melnozo.mymobilesecurity.preferences.GeneralPreferencesHelper;
import com.melnozo.mymobilesecurity.preferences.LicensePreferencesHelper;
import com.melnozo.mymobilesecurity.preferences.LogPreferencesHelper;
import com.melnozo.mymobilesecurity.receiver.AntiVirusRegularScanReceiver;
import com.melnozo.mymobilesecurity.state.ScanState;
import com.melnozo.mymobilesecurity.state.ScanStateHolder;
import com.melnozo.mymobilesecurity.state.SecurityState;
import com.melnozo.mymobilesecurity.state.SecurityStateStrategy;
import com.melnozo.mymobilesecurity.utils.Analytics;
import com.melnozo.mymobilesecurity.utils.Helper;
import com.melnozo.mymobilesecurity.views.NotificationViewer;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AntiVirusController implements IkarusScanListener, IkarusWebFilteringListener {
    /**
     * Milliseconds (20 s) that scanCompleted stays true after a safe scan before setScanCompleted
     * clears it and posts the delay-completed event.
     */
    public static final int DURATION_TO_SHOW_SYSTEM_UPDATED = 20000;
    /**
     * Joins the detection time and signature name in a stored threat entry, for example
     * "12345:SomeSignature"; getThreatLogs splits on it and reads only the first two parts.
     */
    public static final String LOG_VIRUS_FOUND_SEPARATOR = ":";
    /**
     * 604,800,000 ms. The int product stays below Integer.MAX_VALUE, so widening to long gives the
     * exact value. Used for every regular scan option other than 0.
     */
    public static final long REGULAR_SCAN_WEEKLY_INTERVAL_MILLISECOND = 7 * 24 * 60 * 60 * 1000; // 1 week
    /**
     * 1,296,000,000 ms, still within int range, used when the regular scan option is 0.
     */
    public static final long REGULAR_SCAN_15_DAY_INTERVAL_MILLISECOND = 15 * 24 * 60 * 60 * 1000; // 15 day
    /**
     * Lazily created by getInstance and shared process-wide.
     */
    public static AntiVirusController instance;
    /**
     * Package names of non-system apps other than this one seen during an on-demand scan; cleared
     * at each on-demand start, size stored on completion.
     */
    public final List<String> scannedApps;
    /**
     * Paths reported by the engine's progress callback for both scan kinds; cleared when any scan
     * starts.
     */
    public final List<String> scannedFiles;
    /**
     * Only grows through addBlockedURL and is never cleared here, so its size stored on completion
     * is a running total.
     */
    public final List<String> blockedURLs;
    public final PowerManager powerManager;
    /**
     * Partial wake lock that keeps the CPU running through an on-demand scan: acquired in
     * onScanStarted, released in onScanCompleted.
     */
    public final PowerManager.WakeLock wakeLock;
    /**
     * True only during the display window opened by setScanCompleted after a scan with no
     * infections.
     */
    public boolean scanCompleted = false;
    /**
     * Guards initialize against running twice; reset to false if initialization throws so a later
     * call retries.
     */
    public boolean ikarusInitialized = false;
    public Context context;
    /**
     * One-shot request consumed by startScan to run the next scan as AUTO_SCAN.
     */
    public boolean doAutoScan = false;
    public Bus bus;
    /**
     * APP_ONLY by default, which startScan maps to FAST_SCAN.
     */
    public ScanScope scanScope;
    /**
     * Milliseconds between scanStartMillis and the completion callback of the last finished scan.
     */
    public long previousScanTimeSpend;
    public MMSScanningEvent lastScanningEvent;
    public LogPreferencesHelper logPreferences;
    public AntivirusPreferencesHelper antivirusPreferences;
    public GeneralPreferencesHelper generalPreferences;
    public long scanStartMillis;
    /**
     * True when the most recent infection came from app or storage monitoring rather than an
     * on-demand scan.
     */
    public boolean infectionRealTime;

    /**
     * The application context is stored instead of the caller's, since the singleton lives as long
     * as the process.
     */
    public AntiVirusController(Context context) {
        this.context = context.getApplicationContext();
        scannedApps = new ArrayList<>();
        scannedFiles = new ArrayList<>();
        blockedURLs = new ArrayList<>();
        // ThreadEnforcer.ANY lets events be posted from whatever thread the engine calls back on.
        bus = new Bus(ThreadEnforcer.ANY);
        bus.register(this);
        scanScope = ScanScope.APP_ONLY;
        previousScanTimeSpend = 0;
        // Resets the global scan state so a STOPPED value left from earlier does not count the
        // next completion as a cancellation.
        ScanStateHolder.setScanState(ScanState.IDLE);
        logPreferences = LogPreferencesHelper.getInstance(this.context);
        antivirusPreferences = AntivirusPreferencesHelper.getInstance(this.context);
        generalPreferences = GeneralPreferencesHelper.getInstance(this.context);

        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The wake lock is created here but only acquired for on-demand scans.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                AntiVirusController.class.getName());
    }

    /**
     * Returns null when no scan is running, which isScanning relies on.
     */
    public static ScanProgress getCurrentScanProgress() {
        return IkarusMalwareDetection.getCurrentScanProgress();
    }

    /**
     * Not synchronized; only the first caller's context is used, later contexts are ignored.
     */
    public static AntiVirusController getInstance(Context context) {
        if (instance == null) {
            instance = new AntiVirusController(context);
        }
        return instance;
    }

    /**
     * The index refers to the engine's full infection list, which still includes ignored entries,
     * not to the filtered list from getAllInfections. An index out of range throws.
     */
    public static void ignoreInfection(int index) {
        IkarusMalwareDetection.ignoreInfection(IkarusMalwareDetection.getAllInfections().get(index), true);
    }

    public static void removeInfection(int index) {
        IkarusMalwareDetection.removeSingleInfection(IkarusMalwareDetection.getAllInfections().get(index));
    }

    /**
     * FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code, so only
     * one regular-scan alarm stays registered. RTC_WAKEUP fires at wall-clock time even when the
     * device sleeps, and the inexact repeat lets the system batch the alarm.
     */
    public void activateRegularScanAtMillis(long nextRegularScanMillis, long repeatInterval) {
        Intent intent = new Intent(context,AntiVirusRegularScanReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,R.id.virus_scan_scheduler,intent,PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_MUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,nextRegularScanMillis,repeatInterval,pendingIntent);

        LogController.log("Schedule regular scan at "+nextRegularScanMillis+" repeat interval "+repeatInterval);
    }

    public void addBlockedURL(String url) {
        blockedURLs.add(url);
    }

    /**
     * True for the two real-time monitoring types, false for the four on-demand scan types.
     */
    public final boolean isMonitoringEvent(ScanEventType eventType) {
        switch (eventType) {
            case APP_MONITORING:
            case DATA_EXTERNAL_STORAGE_MONITORING:
                return true;
            default:
                return false;
        }
    }

    /**
     * Maps scan type and cancellation to an analytics event name. The monitoring types leave the
     * name null, so nothing is logged for them.
     */
    public final void logScanEvent(boolean isCanceled, ScanEventType eventType) {
        String eventName = null;
        switch (eventType) {
            case APP_MONITORING:
            case DATA_EXTERNAL_STORAGE_MONITORING:
                break;
            case AUTO_SCAN:
                if (isCanceled) {
                    eventName = "Automatic_Scan_Cancel";
                } else {
                    eventName = "Automatic_Scan_Done";
                }
                break;
            case FAST_SCAN:
                if (isCanceled) {
                    eventName = "Fast_Scan_Canceled";
                } else {
                    eventName = "Fast_Scan_Done";
                }
                break;
            case FULL_SCAN:
                if (isCanceled) {
                    eventName = "Full_Scan_Cancel";
                } else {
                    eventName = "Full_Scan_Done";
                }
                break;
            case CUSTOM_SCAN:
                if (isCanceled) {
                    eventName = "Custom_Scan_Cancel";
                } else {
                    eventName = "Custom_Scan_Done";
                }
                break;
        }

        if (eventName != null) {
            Analytics.getInstance().logEvent("BeProtected", eventName, "");
        }
    }

    /**
     * Rebuilds the same intent and request code used in activateRegularScanAtMillis so the
     * PendingIntent matches the scheduled one and AlarmManager.cancel removes that alarm.
     */
    public void deActivateRegularScan() {
        Intent intent = new Intent(context,AntiVirusRegularScanReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,R.id.virus_scan_scheduler,intent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        LogController.log("Regular scan deactivated");
    }

    /**
     * Shows ScanReportActivity when the security state reports an infection, otherwise the
     * dashboard. Sending a PendingIntent starts the activity from the application context without
     * an Activity.
     */
    public final void launchScanReport() {
        Intent intent;
        if (SecurityStateStrategy.getSecurityState(context) == SecurityState.VIRUS_INFECTION_FOUND) {
            intent = new Intent(context, ScanReportActivity.class);
        } else {
            intent = new Intent(context, DashboardActivity.class);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
        try {
            // A cancelled PendingIntent only prints the stack trace; no screen opens.
            pendingIntent.send(0);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new list without ignored infections, so its indices can differ from the engine's
     * list used by ignoreInfection and removeInfection.
     */
    public List<Infection> getAllInfections() {
        List<Infection> infections = new ArrayList<>();
        for (Infection infection: IkarusMalwareDetection.getAllInfections()) {
            if (!infection.isIgnored()) {
                infections.add(infection);
            }
        }
        return infections;
    }

    public List<String> getBlockedURLs() {
        return blockedURLs;
    }

    public long getPreviousScanTimeSpend() {
        return previousScanTimeSpend;
    }

    public ScanScope getPreviousScope() {
        return scanScope;
    }

    /**
     * Client data is the ScanEventType given by startScan or by initialize for monitoring. A null
     * or any other value is treated as external storage monitoring, so such events count as
     * real-time.
     */
    public ScanEventType getScanEventType(ScanEvent event) {
        Object clientData = event.getClientData();
        ScanEventType eventType;
        if (clientData != null && (clientData instanceof ScanEventType)) {
            eventType = (ScanEventType) clientData;
        } else {
            eventType = ScanEventType.DATA_EXTERNAL_STORAGE_MONITORING;
        }
        return eventType;
    }

    public List<String> getScannedApps() {
        return scannedApps;
    }

    public List<String> getScannedFiles() {
        return scannedFiles;
    }

    /**
     * Rebuilds threat history from preferences: each key is a package name or file path, and each
     * value is "millis:signature" as written by onInfectionFound. A value whose first part is not
     * a number makes Long.parseLong throw.
     */
    public List<ThreatLog> getThreatLogs() {
        List<ThreatLog> threatLogs = new ArrayList<>();
        Map<String,?> allThreats = antivirusPreferences.getAllThreats();
        if (allThreats != null) {
            Set<String> allKeys = allThreats.keySet();

            for (String key:allKeys) {
                String log = antivirusPreferences.getThreat(key);
                if (log != null) {
                    String[] value = log.split(LOG_VIRUS_FOUND_SEPARATOR);
                    long time = Long.parseLong(value[0]);
                    String signature = value[1];

                    ThreatLog threatLog = new ThreatLog();
                    threatLog.setInfectedItem(key);
                    threatLog.setLogTime(time);
                    threatLog.setSignature(signature);

                    threatLogs.add(threatLog);
                }
            }
        }


        // Newest first: the comparator returns -1 when lhs is later, so entries logged at 200 and
        // 100 come out as 200, then 100.
        Collections.sort(threatLogs, new Comparator<ThreatLog>() {
            @Override
            public int compare(ThreatLog lhs, ThreatLog rhs) {
                int compareValue = 0;
                if (lhs.getLogTime() > rhs.getLogTime()) {
                    compareValue = -1;
                } else if (lhs.getLogTime() < rhs.getLogTime()) {
                    compareValue = 1;
                }
                return compareValue;
            }
        });
        return threatLogs;
    }

    /**
     * Returns the engine's unignored count only if the filtered local list is also non-empty,
     * otherwise 0. If the engine reports 2 but every entry is marked ignored, the result is 0.
     */
    public int getUnignoredInfectionCount() {
        int unignoredInfectionCount = IkarusMalwareDetection.getUnignoredInfectionCount();
        return unignoredInfectionCount > 0 && getAllInfections().size() > 0 ? unignoredInfectionCount : 0;
    }

    /**
     * Moves the stored next-scan time forward by whole intervals until it is after the last auto
     * scan, then saves and schedules it. With a stored time of 1000, a last auto scan at 1000 and
     * a weekly interval, the loop runs once and gives 604,801,000. A stored time already later
     * than the last auto scan is kept unchanged.
     */
    public void initRegularVirusScan() {
        //First check the next scan millis
        long currentTimeMillis = System.currentTimeMillis();
        int regularScanOption = antivirusPreferences.getRegularScanOption();
        long nextRegularScanMillis = antivirusPreferences.getRegularScanTime(currentTimeMillis);
        long lastAutoScanMillis = antivirusPreferences.getLastAutoScan(currentTimeMillis);

        long repeatInterval = regularScanOption == 0 ? REGULAR_SCAN_15_DAY_INTERVAL_MILLISECOND:REGULAR_SCAN_WEEKLY_INTERVAL_MILLISECOND;
        while (nextRegularScanMillis <= lastAutoScanMillis) {
            nextRegularScanMillis += repeatInterval;
        }

        LogController.log("New scan at millis:"+nextRegularScanMillis);
        // Saved before scheduling so the stored value matches the alarm's first trigger time.
        antivirusPreferences.setRegularScanTime(nextRegularScanMillis);
        activateRegularScanAtMillis(nextRegularScanMillis,repeatInterval);
    }

    /**
     * Does nothing once initialized or while the EULA is not accepted. The two monitoring types
     * passed here become the client data of real-time scan events, which getScanEventType reads
     * back. Listeners are registered before the flag is set, and any exception clears the flag so
     * the next call retries.
     */
    public void initialize() {
        if (ikarusInitialized) return;
        if (!LicensePreferencesHelper.getInstance(context).isEULAAccepted()) return;
        LogController.log("Anti virus is initializing");
        try {
            //Setting up Ikarus Engine
            NotificationViewer notificationViewer = NotificationViewer.getInstance(context);
            IkarusMalwareDetection.initialize(context, ScanEventType.APP_MONITORING, ScanEventType.DATA_EXTERNAL_STORAGE_MONITORING, null, notificationViewer.getForegroundServiceNotification(), NotificationController.STATUS_NOTIFICATION_ID,
                    NotificationViewer.CHANNEL_ID, notificationViewer.getChannelName());

            IkarusMalwareDetection.registerScanListener(this);
            IkarusMalwareDetection.registerWebFilteringListener(this);
            NotificationController.getInstance(context).refreshNotificationStatus();

            ikarusInitialized = true;
            LogController.log("INIT ANTIVIRUS SCAN");
            // A last log still at a scan-start entry means the process ended during an on-demand
            // scan. That entry is turned into an interruption, the state is set to STOPPED and an
            // interrupted event is posted; a stored interruption only restores STOPPED.
            String lastLog = logPreferences.getLastLog();
            if (lastLog != null) {
                if (lastLog.equals("scan_started")
                        || lastLog.equals("scan_started_auto")
                        || lastLog.equals("scan_started_custom")
                        || lastLog.equals("scan_started_full")
                        ) {
                    logPreferences.scanInterrupted();
                    ScanStateHolder.setScanState(ScanState.STOPPED);
                    bus.post(new MMSScanInterruptedEvent());
                } else if (lastLog.equals("scan_interrupted")) {
                    ScanStateHolder.setScanState(ScanState.STOPPED);
                }
            }

            //If regular scan 15 day or weekly
            int regularScanOption = antivirusPreferences.getRegularScanOption();
            // Option 2 schedules nothing here; option 0 uses the 15-day interval and any other
            // value the weekly one.
            if (regularScanOption != 2) {
                initRegularVirusScan();
            }


        } catch (Exception e) {
            // Any failure from the engine or the scheduling above leaves the controller
            // uninitialized.
            ikarusInitialized = false;
        }
    }

    public boolean isIkarusInitialized() {
        return ikarusInitialized;
    }

    /**
     * Blocking counts as enabled only in MANUAL_BLOCKING mode; every other mode reads as disabled.
     */
    public boolean isMaliciousLinksEnabled() {
        return IkarusMalwareDetection.getWebFilteringMode() == WebFilteringMode.MANUAL_BLOCKING;
    }

    /**
     * Reported enabled only when both app and external storage monitoring are on.
     */
    public boolean isRealTimeProtectionEnabled() {
        return IkarusMalwareDetection.isAppMonitoringEnabled() && IkarusMalwareDetection.isExternalStorageMonitoringEnabled();
    }

    /**
     * Uses the engine's unignored count directly, unlike getUnignoredInfectionCount, which also
     * checks the filtered list.
     */
    public boolean isSafe() {
        return IkarusMalwareDetection.getUnignoredInfectionCount() <= 0;
    }

    public boolean isScanCompleted() {
        return scanCompleted;
    }

    public boolean isScanning() {
        return IkarusMalwareDetection.getCurrentScanProgress() != null;
    }

    //Callbacks region
    @Override
    public void onIgnoreListModified(ScanEvent event) {
        // Only relays the change to bus subscribers.
        bus.post(new MMSInfectionIgnoredEvent());
    }

    @Override
    public void onInfectedPageBlocked(InfectedWebPageBlockedEvent event) {
        // Shows a long toast that includes the brand name string resource.
        Toast.makeText(context, context
                .getString(R.string.unsafe_webpage_blocked_msg, context.getString(R.string.brand_name)),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onInfectedPageBlockedByUser(InfectedWebPageFoundEvent event) {
    }

    @Override
    public void onInfectedPageFound(InfectedWebPageFoundEvent event) {
            //Show the proper activity to alert

            Intent intent = new Intent(context, InfectedPageFoundAlertActivity.class);
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The engine event travels as an intent extra for the alert screen to read.
            intent.putExtra("extra-infected-page-event",event);
            context.startActivity(intent);
            LogController.log("Infected page found");

    }

    @Override
    public void onInfectedPageIgnoredByUser(InfectedWebPageFoundEvent event) {
    }

    @Override
    public void onInfectionFound(ScanEvent event) {
        // Treats the first entry of the engine's list as the infection just found. An unignored
        // infection of a system app is marked ignored and returns early, so it is neither saved
        // nor posted.
        ScanEventType eventType = getScanEventType(event);
        //Ignore infection from system apps
        List<Infection> allInfections = IkarusMalwareDetection.getAllInfections();
        Infection infection = allInfections.get(0);
        LogController.log("Virus caught "+(infection.getAppPackageName() != null?infection.getAppPackageName():infection.getFilePath()));
        if (infection.getAppPackageName() != null && !infection.isIgnored() && Helper.isSystemApp(context,infection.getAppPackageName())) {
            IkarusMalwareDetection.ignoreInfection(infection, true);
            return;
        }

        //Save the infection for logging sake
        String key =
                infection.getAppPackageName() != null ? infection.getAppPackageName()
                        : infection.getFilePath().getAbsolutePath();
        long currentTimeMillis = System.currentTimeMillis();
        antivirusPreferences.saveInfection(key, currentTimeMillis+LOG_VIRUS_FOUND_SEPARATOR+infection.getSignatureName());

        // The event type decides whether the find is reported to analytics as real-time or as a
        // scan result.
        infectionRealTime = eventType == ScanEventType.APP_MONITORING || eventType == ScanEventType.DATA_EXTERNAL_STORAGE_MONITORING;

        if (infectionRealTime) {
            Analytics.getInstance().logEvent("BeProtected", "Malware_Found_Realtime", infection.getAppPackageName());
        } else {
            Analytics.getInstance().logEvent("BeProtected", "Malware_Found_Scan", infection.getAppPackageName());
        }

        bus.post( new MMSInfectionFoundEvent(infection));
    }

    @Override
    public void onInfectionRemoved(ScanEvent scanEvent) {
        bus.post(new MMSInfectionRemovedEvent());
        LogController.log("Infection removed");
    }

    @Override
    public void onScanCompleted(ScanEvent event) {
        // Cancellation is read from ScanStateHolder, where stopScan sets STOPPED before cancelling
        // the engine scan and onScanStarted resets it to IDLE.
        ScanEventType eventType = getScanEventType(event);

        boolean isCanceled = ScanStateHolder.getScanState() == ScanState.STOPPED;
        // On-demand scans handle analytics, the wake lock, history and counters; monitoring scans
        // only open the report when unignored infections exist.
        if (!isMonitoringEvent(eventType)) {
            logScanEvent(isCanceled,eventType);

        if (wakeLock !=null) {
            wakeLock.release();
        }

        // A finished scan records its time and duration and clears the first-scan flag. It then
        // either opens the report for remaining infections, or posts a safe event and opens the
        // display window. The auto-scan request and the database-update pause are reset after
        // either outcome.
        if (!isCanceled) {
            if (antivirusPreferences.isFirstScan()) {
                antivirusPreferences.setFirstScan(false);
            }
            long lastScanTimeMillis = System.currentTimeMillis();
            antivirusPreferences.setLastScan(lastScanTimeMillis);
            previousScanTimeSpend = lastScanTimeMillis - scanStartMillis;
            logPreferences.scanCompletedUnInterrupted();
            int infectionCount = getUnignoredInfectionCount();
            if (infectionCount > 0) {
                launchScanReport();
            } else {
                bus.post(new MMSScanSafeEvent());
                setScanCompleted();
            }
            doAutoScan = false;
            antivirusPreferences.setPauseScanForDatabaseUpdate(false);
        } else if (!antivirusPreferences.shouldRedoScanAfterDatabaseUpdate()) {
            logPreferences.scanInterrupted();
            bus.post(new MMSScanInterruptedEvent());
        }

        // Counters are stored whether the scan finished or was cancelled.
        antivirusPreferences.setPreviousScanFilesCounter(scannedFiles.size());
        antivirusPreferences.setPreviousScanAppsCounter(scannedApps.size());
        antivirusPreferences.setPreviousScanWebMonitorCounter(blockedURLs.size());
        } else {

            // Monitoring completions update only the duration and file counter, and only when
            // unignored infections remain.
            int infectionCount = getUnignoredInfectionCount();
            if (infectionCount > 0) {
                long lastScanTimeMillis = System.currentTimeMillis();
                previousScanTimeSpend = lastScanTimeMillis - scanStartMillis;

                antivirusPreferences.setPreviousScanFilesCounter(scannedFiles.size());
                launchScanReport();
            }
        }

        // Runs for every completion so the status notification reflects the new infection count.
        NotificationController.getInstance(context).refreshNotificationStatus();
        LogController.log(LogController.SCAN_COMPLETED_WITH+eventType.toString()+" with infection "+IkarusMalwareDetection.getUnignoredInfectionCount());
    }

    /**
     * Progress comes from the engine's current state, not from the event, and a null progress is
     * skipped. Real-time scans only record the file path. On-demand scans also record non-system
     * packages other than this app, one entry per callback, and post a new scanning event.
     */
    @Override
    public void onScanProgress(ScanEvent event) {
        ScanProgress currentScanProgress = IkarusMalwareDetection.getCurrentScanProgress();
        ScanEventType eventType = getScanEventType(event);
        LogController.log(LogController.SCAN_PROGRESS_WITH+(currentScanProgress == null?" progress null":currentScanProgress.getScannedCount()+" out of "+currentScanProgress.getMax()));
        if ((eventType == ScanEventType.APP_MONITORING || eventType == ScanEventType.DATA_EXTERNAL_STORAGE_MONITORING)) {
            //Real time scan mode
            if (currentScanProgress == null) return;
            scannedFiles.add(currentScanProgress.getFilePath().getAbsolutePath());
        } else {
            if (currentScanProgress == null) return;

            scannedFiles.add(currentScanProgress.getFilePath().getAbsolutePath());
            String appPackageName = currentScanProgress.getAppPackageName();
            if (appPackageName != null && !Helper.isSystemApp(context,appPackageName) && !appPackageName.equals(context.getPackageName())) {
                scannedApps.add(appPackageName);
            }
            //On-demand scan mode
            lastScanningEvent =
                    new MMSScanningEvent(System.currentTimeMillis(), ScanState.IDLE, event, eventType,
                            IkarusMalwareDetection.getCurrentScanProgress());
            bus.post(lastScanningEvent);
        }
    }

    /**
     * Builds the scanning event first and records the last auto scan time for AUTO_SCAN, which
     * initRegularVirusScan uses to push the next regular scan forward. Analytics are sent only for
     * on-demand scans, since the monitoring types leave the event name null.
     */
    @Override
    public void onScanStarted(ScanEvent event) {
        ScanEventType eventType = getScanEventType(event);
        lastScanningEvent =
                new MMSScanningEvent(System.currentTimeMillis(), ScanState.IDLE, event, eventType,
                        IkarusMalwareDetection.getCurrentScanProgress());

        boolean isMonitoringEvent = isMonitoringEvent(eventType);
        String eventName = null;
        switch (eventType) {
            case AUTO_SCAN:
                eventName = "Automatic_Scan_Started";
                antivirusPreferences.setLastAutoScan(System.currentTimeMillis());
                break;
            case FAST_SCAN:
                eventName = "Fast_Scan_Started";
                break;
            case FULL_SCAN:
                eventName = "Full_Scan_Started";
                break;
            case CUSTOM_SCAN:
                eventName = "Custom_Scan_Started";
                break;
            case APP_MONITORING:
                break;
            case DATA_EXTERNAL_STORAGE_MONITORING:
                break;
        }

        if (!isMonitoringEvent) {
            Analytics.getInstance().logEvent("BeProtected", eventName, "");
        }

        // Monitoring starts only reset the file list. On-demand starts also reset the scan state,
        // acquire the wake lock, clear both lists, write a start entry to the log preferences and
        // post the event.
        scanStartMillis = System.currentTimeMillis();
        if (isMonitoringEvent) {
            scannedFiles.clear();
        } else {
            // Clears a STOPPED left by an earlier cancel so this scan's completion is not treated
            // as cancelled.
            ScanStateHolder.setScanState(ScanState.IDLE);
            if (wakeLock !=null) {
                wakeLock.acquire();
            }
            scannedApps.clear();
            scannedFiles.clear();

            // The start entry is skipped while a redo after a database update is pending. The
            // entries written here are what initialize checks to detect a scan cut off by the
            // process ending.
            if (!antivirusPreferences.shouldRedoScanAfterDatabaseUpdate()) {
                switch (eventType) {
                    case AUTO_SCAN:
                        logPreferences.scanStartAutoAt(scanStartMillis);
                        break;
                    case FAST_SCAN:
                    case APP_MONITORING:
                    case DATA_EXTERNAL_STORAGE_MONITORING:
                        logPreferences.scanStartAt(scanStartMillis);
                        break;
                    case FULL_SCAN:
                        logPreferences.scanStartFullAt(scanStartMillis);
                        break;
                    case CUSTOM_SCAN:
                        logPreferences.scanStartCustomAt(scanStartMillis);
                        break;
                }
            }
            bus.post(lastScanningEvent);
            LogController.log(LogController.SCAN_STARTED_WITH+eventType.toString());
        }
    }

//Callback region end

    public void register(Object listener) {
        // Subscribers receive every event the controller posts on its bus.
        bus.register(listener);
    }

    public void setDoAutoScan(boolean doAutoScan) {
        this.doAutoScan = doAutoScan;
    }

    /**
     * An exception from the engine is only logged.
     */
    public void setMaliciousLinksBlockingEnabled(boolean enabled) {
        try {
            IkarusMalwareDetection.setWebFilteringMode(enabled ? WebFilteringMode.MANUAL_BLOCKING : WebFilteringMode.DISABLED);
        } catch (Exception e) {
            LogController.log("Problem with web protection:"+e.getMessage());
        }
    }

    /**
     * Both monitors are switched together; if the first call throws, the second is skipped and the
     * error is logged.
     */
    public void setRealTimeProtection(boolean enabled) {
        try {
            IkarusMalwareDetection.enableAppMonitoring(enabled);
            IkarusMalwareDetection.enableExternalStorageMonitoring(enabled);
        } catch (Exception e) {
            LogController.log("Problem with real time protection activation:"+e.getMessage());
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one. After 20 s the flag returns to false and the delay-completed event is posted.
     */
    public void setScanCompleted() {
        scanCompleted = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scanCompleted = false;
                AntiVirusController.this.bus.post(new MMSScanCompletedDelayCompletedEvent());
            }
        }, DURATION_TO_SHOW_SYSTEM_UPDATED);
    }

    public void setScanScope(ScanScope scanScope) {
        this.scanScope = scanScope;
    }

    /**
     * A pending auto-scan request takes priority: it is cleared and forces FULL scope, which also
     * replaces the stored scope. Otherwise APP_ONLY maps to FAST_SCAN, FULL to FULL_SCAN and any
     * other scope to CUSTOM_SCAN. The chosen type becomes the client data that every later
     * callback reads back.
     */
    public void startScan() {
        ScanEventType scanEventType;
        //First set the scope
        if (doAutoScan) {
            scanEventType = ScanEventType.AUTO_SCAN;
            doAutoScan = false;
            scanScope = ScanScope.FULL;
        } else {
            if (scanScope == ScanScope.APP_ONLY) {
                scanEventType = ScanEventType.FAST_SCAN;
            } else if (scanScope == ScanScope.FULL) {
                scanEventType = ScanEventType.FULL_SCAN;
            } else {
                scanEventType = ScanEventType.CUSTOM_SCAN;
            }
        }
        // A refused start is recorded as an interruption and reported with a start-failed event
        // instead of a started event.
        if (!IkarusMalwareDetection.startScan(scanScope, scanEventType)) {
            logPreferences.scanInterrupted();
            bus.post(new MMSScanStartFailedEvent());
        } else {
            bus.post(new MMSScanStartedEvent());
        }
    }

    public void stopScan() {
        LogController.log("Scan stopped");
        // The state must be STOPPED before cancelScan so the completion callback treats the scan
        // as cancelled.
        ScanStateHolder.setScanState(ScanState.STOPPED);
        IkarusMalwareDetection.cancelScan();
        bus.post(new MMSScanInterruptedEvent());
    }

    public void unregister(Object listener) {
        bus.unregister(listener);
    }

    /**
     * The first two values are real-time monitoring types set at initialize; the other four are
     * the on-demand types chosen by startScan.
     */
    public enum ScanEventType {
        APP_MONITORING,
        DATA_EXTERNAL_STORAGE_MONITORING,
        AUTO_SCAN,
        FAST_SCAN,//Only app scope
        FULL_SCAN,
        CUSTOM_SCAN
    }
}
