/*
 * Dashboard screen that shows the overall security state, the time of the last scan and a status
 * row for database downloads. It subscribes to the buses of the antivirus and database controllers
 * between onStart and onStop. Every handler posts its work to the view, and refresh rereads
 * SecurityStateStrategy and the preferences rather than the event's content. startFastScan limits
 * the scan to installed apps and opens the progress screen. startDownloadDB starts a UI-task
 * database update, and that update's events drive showDatabaseStatus.
 */
package com.melnozo.mymobilesecurity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.activity.AntiVirusAdvanceScanActivity;
import com.melnozo.mymobilesecurity.activity.BaseTopLevelActivity;
import com.melnozo.mymobilesecurity.activity.ScanReportActivity;
import com.melnozo.mymobilesecurity.controller.AntiVirusController;
import com.melnozo.mymobilesecurity.controller.AntiVirusDatabaseController;
import com.melnozo.mymobilesecurity.events.MMSDatabaseCompletedDelayCompletedEvent;
import com.melnozo.mymobilesecurity.events.MMSDatabaseUpdateCompletedEvent;
import com.melnozo.mymobilesecurity.events.MMSDatabaseUpdateErrorEvent;
import com.melnozo.mymobilesecurity.events.MMSDatabaseUpdateStartEvent;
import com.melnozo.mymobilesecurity.events.MMSDatabaseUpdatingEvent;
import com.melnozo.mymobilesecurity.events.MMSInfectionFoundEvent;
import com.melnozo.mymobilesecurity.events.MMSInfectionIgnoredEvent;
import com.melnozo.mymobilesecurity.events.MMSInfectionRemovedEvent;
import com.melnozo.mymobilesecurity.events.MMSScanCompletedDelayCompletedEvent;
import com.melnozo.mymobilesecurity.events.MMSScanInterruptedEvent;
import com.melnozo.mymobilesecurity.events.MMSScanSafeEvent;
import com.melnozo.mymobilesecurity.preferences.AntivirusPreferencesHelper;
import com.melnozo.mymobilesecurity.state.SecurityState;
import com.melnozo.mymobilesecurity.state.SecurityStateStrategy;
import com.squareup.otto.Subscribe;
import com.telnolin.android.malwaredetection.ScanScope;

/**
 * The dashboard's security state and last scan, the quick scan of installed apps, and the
 * progress of a database download started from the prompt. Bus events may come on any thread.
 */
public class DashBoardFragment extends BaseFragment {

    public AntiVirusController antiVirusController;
    public AntiVirusDatabaseController databaseController;
    public TextView securityState;
    public TextView lastScan;
    public TextView dbStatus;
    public ProgressBar dbProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both controllers are taken here because onStart, which follows view creation, registers
        // with them.
        antiVirusController = AntiVirusController.getInstance(requireContext());
        databaseController = AntiVirusDatabaseController.getInstance(requireContext());
        securityState = view.findViewById(R.id.security_state);
        lastScan = view.findViewById(R.id.last_scan);
        dbStatus = view.findViewById(R.id.db_status);
        dbProgress = view.findViewById(R.id.db_progress);
        securityState.setOnClickListener(v -> {
            // The state is read at tap time; only a found infection opens the report, and other
            // states ignore the tap.
            if (SecurityStateStrategy.getSecurityState(requireContext()) == SecurityState.VIRUS_INFECTION_FOUND) {
                startActivity(new Intent(requireContext(), ScanReportActivity.class));
            }
        });
        view.findViewById(R.id.fast_scan_button).setOnClickListener(v -> startFastScan());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration comes before refresh, so refresh catches up on whatever changed while
        // stopped and later changes arrive as events.
        antiVirusController.register(this);
        databaseController.register(this);
        refresh();
    }

    @Override
    public void onStop() {
        // Paired with the registration in onStart. Events sent while stopped are not received, and
        // the refresh at the next start covers them.
        antiVirusController.unregister(this);
        databaseController.unregister(this);
        super.onStop();
    }

    /**
     * A running scan only reopens its progress screen.
     */
    public void startFastScan() {
        if (!antiVirusController.isScanning()) {
            // Without a database, no scan is started and the toast asks for the download instead.
            if (!databaseController.hasDatabase()) {
                Toast.makeText(requireContext(), R.string.download_database_description, Toast.LENGTH_LONG).show();
                return;
            }
            // The scope is set before startScan, so this quick scan covers installed apps only.
            antiVirusController.setScanScope(ScanScope.APP_ONLY);
            antiVirusController.startScan();
            // startScan returns nothing, so success is judged by isScanning afterwards; a scan
            // that did not start ends the method here.
            if (!antiVirusController.isScanning()) {
                Toast.makeText(requireContext(), R.string.scan_start_failed, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Reached both for a scan that was already running and for one just started.
        startActivity(new Intent(requireContext(), AntiVirusAdvanceScanActivity.class));
    }

    public void startDownloadDB() {
        // Shows the row at 0 before the request, so it appears even before the first progress
        // event.
        showDatabaseStatus(getString(R.string.scan_db_download_started), 0);
        databaseController.updateDatabase(AntiVirusDatabaseController.Task.UI);
    }

    /**
     * A negative progress hides the bar.
     */
    public void showDatabaseStatus(String text, int progress) {
        dbStatus.setVisibility(View.VISIBLE);
        dbStatus.setText(text);
        // Example: -1 after an update error hides the bar but keeps the text, and 100 shows a full
        // bar; the max keeps setProgress at 0 or more.
        dbProgress.setVisibility(progress < 0 ? View.GONE : View.VISIBLE);
        dbProgress.setProgress(Math.max(progress, 0));
    }

    public void refresh() {
        SecurityState state = SecurityStateStrategy.getSecurityState(requireContext());
        switch (state) {
            case VIRUS_INFECTION_FOUND:
                // The infected text is formatted with the number of infections that have not been
                // ignored.
                securityState.setText(getString(R.string.scan_state_infected, antiVirusController.getUnignoredInfectionCount()));
                break;
            case NO_DATABASE:
                securityState.setText(R.string.scan_state_no_database);
                break;
            case PROTECTION_OFF:
                securityState.setText(R.string.scan_state_protection_off);
                break;
            default:
                // Any other state is shown as safe, or as scan completed while the controller
                // reports a finished scan.
                securityState.setText(antiVirusController.isScanCompleted() ? R.string.scan_state_scan_completed : R.string.scan_state_safe);
                break;
        }
        long lastScanMillis = AntivirusPreferencesHelper.getInstance(requireContext()).getLastScan();
        // A stored time of 0 means no scan was recorded; any other value is shown as a date and
        // time.
        lastScan.setText(lastScanMillis == 0 ? getString(R.string.scan_never_scanned) : getString(R.string.scan_last_scan,
                DateUtils.formatDateTime(requireContext(), lastScanMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)));
        // The state is mirrored in the action bar icon only for top-level activities.
        if (getActivity() instanceof BaseTopLevelActivity) {
            ((BaseTopLevelActivity) getActivity()).setActionBarIcon(state);
        }
    }

    /**
     * Posted, so the screen reads the controller's state after the sender of the event is done.
     */
    public void onUiThread(Runnable runnable) {
        // With no view, before creation or after it has been destroyed, the update is dropped
        // rather than queued.
        if (getView() != null) {
            getView().post(runnable);
        }
    }

    @Subscribe
    public void onDatabaseUpdateStart(MMSDatabaseUpdateStartEvent event) {
        onUiThread(() -> showDatabaseStatus(getString(R.string.scan_db_download_started), 0));
    }

    @Subscribe
    public void onDatabaseUpdating(MMSDatabaseUpdatingEvent event) {
        onUiThread(() -> {
            // The percent comes from the controller, not from the event, and is read when the
            // posted runnable runs.
            int percent = databaseController.getDatabaseUpdateProgressPercent();
            showDatabaseStatus(getString(R.string.scan_db_downloading, percent), percent);
        });
    }

    @Subscribe
    public void onDatabaseUpdateCompleted(MMSDatabaseUpdateCompletedEvent event) {
        onUiThread(() -> {
            // On completion the bar fills and the whole state is reread, since the database now
            // exists.
            showDatabaseStatus(getString(R.string.scan_db_updated), 100);
            refresh();
        });
    }

    @Subscribe
    public void onDatabaseUpdateError(MMSDatabaseUpdateErrorEvent event) {
        // -1 hides the bar and leaves only the failure text.
        onUiThread(() -> showDatabaseStatus(getString(R.string.scan_db_update_failed), -1));
    }

    @Subscribe
    public void onDatabaseCompletedDelayCompleted(MMSDatabaseCompletedDelayCompletedEvent event) {
        onUiThread(() -> {
            // Hides both status views; the next showDatabaseStatus makes them visible again.
            dbStatus.setVisibility(View.GONE);
            dbProgress.setVisibility(View.GONE);
        });
    }

    @Subscribe
    public void onScanSafe(MMSScanSafeEvent event) {
        // The scan and infection events carry nothing used here; each one just rereads the full
        // state.
        onUiThread(this::refresh);
    }

    @Subscribe
    public void onScanCompletedDelayCompleted(MMSScanCompletedDelayCompletedEvent event) {
        onUiThread(this::refresh);
    }

    @Subscribe
    public void onScanInterrupted(MMSScanInterruptedEvent event) {
        onUiThread(this::refresh);
    }

    @Subscribe
    public void onInfectionFound(MMSInfectionFoundEvent event) {
        onUiThread(this::refresh);
    }

    @Subscribe
    public void onInfectionRemoved(MMSInfectionRemovedEvent event) {
        onUiThread(this::refresh);
    }

    @Subscribe
    public void onInfectionIgnored(MMSInfectionIgnoredEvent event) {
        onUiThread(this::refresh);
    }
}
