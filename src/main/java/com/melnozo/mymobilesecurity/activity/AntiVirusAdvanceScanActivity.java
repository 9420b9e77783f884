/*
 * Shows the running antivirus scan and its outcome. onCreate picks the title from the scope extra,
 * wires stop to the controller and wires done to finishing with RESULT_OK. Between onStart and
 * onStop the activity is registered with the controller for Otto events. Every scan event, and
 * onStart itself, redraws through refresh, which reads the controller's current state rather than
 * the event contents. refresh shows either progress with the stop button while scanning, or a
 * stopped, infected or safe result with the done button.
 */
package com.melnozo.mymobilesecurity.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.controller.AntiVirusController;
import com.melnozo.mymobilesecurity.events.MMSInfectionFoundEvent;
import com.melnozo.mymobilesecurity.events.MMSScanInterruptedEvent;
import com.melnozo.mymobilesecurity.events.MMSScanSafeEvent;
import com.melnozo.mymobilesecurity.events.MMSScanningEvent;
import com.melnozo.mymobilesecurity.state.ScanState;
import com.melnozo.mymobilesecurity.state.ScanStateHolder;
import com.squareup.otto.Subscribe;
import com.telnolin.android.malwaredetection.ScanProgress;

/**
 * The progress of the running scan, its stop button and its result. The "scan_scope" extra
 * (AntiVirusScanOptionActivity.SCAN_SCOPE_*) names the scan; without it the scan is the quick one.
 * When threats are found the controller opens the scan report.
 */
public class AntiVirusAdvanceScanActivity extends BaseSideMenuActivity {

    /**
     * Kept as a field so the button listeners, the lifecycle methods and refresh all use the same
     * controller instance.
     */
    public AntiVirusController antiVirusController;
    public ProgressBar progressBar;
    public TextView statusView;
    public TextView resultView;
    public Button stopButton;
    public Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMainView(R.layout.activity_advance_scan);
        antiVirusController = AntiVirusController.getInstance(this);
        String scope = getIntent().getStringExtra("scan_scope");
        ((TextView) findViewById(R.id.scan_title)).setText(AntiVirusScanOptionActivity.SCAN_SCOPE_FULL.equals(scope)
                ? R.string.scan_title_full
                : AntiVirusScanOptionActivity.SCAN_SCOPE_CUSTOM.equals(scope) ? R.string.scan_title_custom : R.string.scan_title_fast);
        progressBar = findViewById(R.id.scan_progress);
        statusView = findViewById(R.id.scan_status);
        resultView = findViewById(R.id.scan_result);
        stopButton = findViewById(R.id.stop_scan_button);
        doneButton = findViewById(R.id.scan_done_button);
        // Stop only asks the controller. The screen switches to the result once an event arrives
        // and refresh sees that isScanning is false.
        stopButton.setOnClickListener(v -> antiVirusController.stopScan());
        doneButton.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
    }

    @Override
    protected void onStart() {
        // Events that fired while the screen was stopped are never delivered here. The refresh
        // after super.onStart catches up by reading the current state.
        antiVirusController.register(this);
        super.onStart();
        refresh();
    }

    @Override
    protected void onStop() {
        antiVirusController.unregister(this);
        super.onStop();
    }

    public void refresh() {
        boolean scanning = antiVirusController.isScanning();
        ScanProgress progress = antiVirusController.getCurrentScanProgress();
        stopButton.setVisibility(scanning ? View.VISIBLE : View.GONE);
        doneButton.setVisibility(scanning ? View.GONE : View.VISIBLE);
        // The scan can be running while getCurrentScanProgress still returns null. In that case
        // only the buttons switch, and the bar and texts keep their previous values.
        if (scanning && progress != null) {
            progressBar.setMax(progress.getMax());
            progressBar.setProgress(progress.getScannedCount());
            // Before a file path is known the status says the scan is preparing. After that it
            // shows scanned count, maximum and the package name for an app, or else the file's
            // name.
            statusView.setText(progress.getFilePath() == null ? getString(R.string.scan_preparing)
                    : getString(R.string.scan_progress_item, progress.getScannedCount(), progress.getMax(),
                    progress.getAppPackageName() != null ? progress.getAppPackageName() : progress.getFilePath().getName()));
            resultView.setText(null);
        } else {
            statusView.setText(null);
            // When not scanning, the bar is shown full, whatever its last maximum was.
            progressBar.setProgress(progressBar.getMax());
            // The infection count is only read once the engine is initialized. Otherwise it counts
            // as 0, so the result shows safe unless the scan was stopped.
            int infections = antiVirusController.isIkarusInitialized() ? antiVirusController.getUnignoredInfectionCount() : 0;
            // The stopped state wins over the infection count, so a stopped scan that already
            // found threats still reads as stopped.
            if (ScanStateHolder.getScanState() == ScanState.STOPPED) {
                resultView.setText(R.string.scan_result_stopped);
            } else if (infections > 0) {
                resultView.setText(getString(R.string.scan_result_infected, infections));
            } else {
                resultView.setText(R.string.scan_result_safe);
            }
        }
    }

    @Subscribe
    public void onScanning(MMSScanningEvent event) {
        // Otto calls subscribers on the posting thread, which need not be the main thread. Because
        // refresh touches views, each handler posts it to the UI thread.
        runOnUiThread(this::refresh);
    }

    @Subscribe
    public void onScanSafe(MMSScanSafeEvent event) {
        runOnUiThread(this::refresh);
    }

    @Subscribe
    public void onScanInterrupted(MMSScanInterruptedEvent event) {
        runOnUiThread(this::refresh);
    }

    @Subscribe
    public void onInfectionFound(MMSInfectionFoundEvent event) {
        runOnUiThread(this::refresh);
    }
}
