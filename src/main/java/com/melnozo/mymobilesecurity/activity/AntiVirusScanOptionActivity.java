/*
 * Starts full or custom malware scans and toggles link blocking and real-time protection. Before a
 * full scan, it checks for all-files access on Android 11 and later; without access it opens
 * system settings, and on returning with access granted it starts the scan. From onStart to onStop
 * the activity subscribes to the controller's events, and a scan-started event opens the advanced
 * scan screen. Request codes 0 and 1 come back from the scan and file-browser screens, and a
 * success closes this screen; request 2296 rechecks file access.
 */
package com.melnozo.mymobilesecurity.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.telnolin.android.malwaredetection.ScanScope;
import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.controller.AntiVirusController;
import com.melnozo.mymobilesecurity.controller.LicenseController;
import com.melnozo.mymobilesecurity.controller.NotificationController;
import com.melnozo.mymobilesecurity.events.MMSScanStartedEvent;
import com.melnozo.mymobilesecurity.fragment.AntiVirusScanOptionFragment;
import com.melnozo.mymobilesecurity.fragment.CommonDialogFragment;
import com.melnozo.mymobilesecurity.fragment.NoMemoryCardDialog;
import com.melnozo.mymobilesecurity.intent.DashboardIntent;
import com.melnozo.mymobilesecurity.intent.ScanLogIntent;
import com.melnozo.mymobilesecurity.state.SecurityStateStrategy;
import com.melnozo.mymobilesecurity.utils.Analytics;
import com.squareup.otto.Subscribe;

import timber.log.Timber;

public class AntiVirusScanOptionActivity extends BaseSideMenuActivity implements AntiVirusScanOptionFragment.Callback {

    /**
     * Values sent in the "scan_scope" extra to the advanced scan screen.
     */
    public static final String SCAN_SCOPE_FULL = "SCOPE_FULL";
    public static final String SCAN_SCOPE_CUSTOM = "SCOPE_CUSTOM";

    private AntiVirusController antiVirusController;
    private LicenseController licenseController;

    private AntiVirusScanOptionFragment optionsFragment;

    private NotificationController notificationController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setMainView(R.layout.activity_detailed_scan);

        antiVirusController = AntiVirusController.getInstance(this);

        notificationController = NotificationController.getInstance(this);

        licenseController = LicenseController.getInstance(this);

        // The fragment is declared in the layout, so it is looked up rather than added; the
        // premium dialog uses it to start the in-app purchase.
        optionsFragment = (AntiVirusScanOptionFragment) getSupportFragmentManager().findFragmentById(R.id.frg_detailed_scan);
    }

    public void displayPremiumDialog() {
        final CommonDialogFragment commonDialogFragment = new CommonDialogFragment();
        commonDialogFragment.setBody(getString(R.string.brand_name), getString(R.string.license_expire_reminder_text));
        commonDialogFragment.setPositiveButton(getString(R.string.license_expire_upgrade_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        optionsFragment.startInApp();
                    }
                });
        commonDialogFragment.show(getSupportFragmentManager(), "LicenseManager.Dialog");
    }

    @Override
    protected void onStart() {
        // Events are received only between onStart and onStop, so scan events that arrive while
        // the activity is stopped are not handled here.
        antiVirusController.register(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        antiVirusController.unregister(this);
        super.onStop();
    }

    /* Interface: AntiVirusScanOptionFragment.Callback */
    @Override
    public void onFullScanClick() {
        // Three cases: a full scan that is already running reopens its progress screen; any other
        // running scan shows a toast; with no scan running, the file-access check runs and then
        // starts a new full scan.
        if (antiVirusController.isScanning() && antiVirusController.getPreviousScope() == ScanScope.FULL) {
            startAdvancedFullScan();
        } else if (antiVirusController.isScanning()) {
            Toast.makeText(AntiVirusScanOptionActivity.this, R.string.scan_in_progress, Toast.LENGTH_SHORT).show();
        } else {
            requestAllFilesAccess();
        }
    }

    private void startFullScan() {
        antiVirusController.setScanScope(ScanScope.FULL);
        antiVirusController.startScan();
    }

    private void requestAllFilesAccess() {
        // Below Android 11, or when access is already granted, the scan starts at once.
        if (!needsAllFilesAccess()) {
            startFullScan();
        } else {
            try {
                // Below Android 13 the app's details page opens with a hint to grant permissions
                // by hand, and it is not opened for a result, so the scan does not start on
                // return. On 13 and later, the all-files access page for this package opens and
                // reports back as request 2296.
                if (Build.VERSION_CODES.TIRAMISU > Build.VERSION.SDK_INT) {
                    Toast.makeText(this,
                            R.string.grant_permissions_manually,
                            Toast.LENGTH_LONG)
                            .show();
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package",
                            getPackageName(), null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(
                            Uri.parse(String.format("package:%s", getPackageName())));
                    startActivityForResult(intent, 2296);
                }
            } catch (Exception e) {
                // If that page cannot be opened, the general all-files access list is shown
                // instead, still as request 2296.
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION),
                        2296);
            }
        }
    }

    private boolean needsAllFilesAccess() {
        // Access is needed only from Android 11 (API 30) on, and only while the app is not the
        // external storage manager.
        return Build.VERSION_CODES.R <= Build.VERSION.SDK_INT && !Environment.isExternalStorageManager();
    }

    private void startAdvancedFullScan() {
        Intent intent = new Intent(AntiVirusScanOptionActivity.this, AntiVirusAdvanceScanActivity.class);
        intent.putExtra("scan_scope", SCAN_SCOPE_FULL);
        // Request 0 lets a success result from the advanced scan screen close this screen as well.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);

        // Example: returning from the file browser (request 1) with RESULT_OK finishes this
        // activity; a cancel falls through to the base handler.
        if ((requestCode == 0 || requestCode == 1) && resultCode == RESULT_OK) {
            finish();
        } else {
            if (requestCode == 2296) {
                // The result code is not used; access is read again from the system, so a grant
                // made in settings starts the scan however that page was closed.
                if (!needsAllFilesAccess()) {
                    startFullScan();
                } else {
                    Toast.makeText(this,
                            R.string.permission_denied_info,
                            Toast.LENGTH_LONG).show();
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onViewLog() {
        startActivity(new ScanLogIntent(this));
    }

    @Subscribe
    public void onScanStarted(MMSScanStartedEvent event) {
        Analytics.getInstance().logEvent("BeProtected", "Full_Scan_Started", "");
        startAdvancedFullScan();
    }

    @Override
    public void onSafeSurfChecked(final boolean isChecked) {
        // Each toggle applies the setting first, then refreshes the action bar icon and the
        // notification to match the new security state; the analytics event is sent from a
        // background task.
        antiVirusController.setMaliciousLinksBlockingEnabled(isChecked);
        setActionBarIcon(SecurityStateStrategy.getSecurityState(this));
        notificationController.refreshNotificationStatus();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String status = isChecked ? "On" : "Off";
                Analytics.getInstance().logEvent("Settings", "Malicious_links_Status",
                        status);
                return null;
            }
        }.execute();
    }

    @Override
    public void onRealTimeProChecked(final boolean isChecked) {
        antiVirusController.setRealTimeProtection(isChecked);
        setActionBarIcon(SecurityStateStrategy.getSecurityState(this));
        notificationController.refreshNotificationStatus();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String status = isChecked ? "On" : "Off";
                Analytics.getInstance().logEvent("Settings", "RealTime_Status", status);
                return null;
            }
        }.execute();

    }

    @Override
    public void onCustomScanClick() {
        if (licenseController.allowPremiumFeatures()) {
            boolean hasFile;
            // If the external storage root cannot be listed (null) or is empty, the no-memory-card
            // dialog is shown instead of the browser.
            hasFile = Environment.getExternalStorageDirectory().listFiles() != null
                    && Environment.getExternalStorageDirectory().listFiles().length > 0;
            if (!hasFile) {
                final DialogFragment infoDialog = new NoMemoryCardDialog();
                infoDialog.show(getSupportFragmentManager(), "No memory card");
            } else if (antiVirusController.isScanning() && antiVirusController.getPreviousScope() != ScanScope.APP_ONLY
                    && antiVirusController.getPreviousScope() != ScanScope.FULL) {
                Intent intent = new Intent(this, AntiVirusAdvanceScanActivity.class);
                intent.putExtra("scan_scope", SCAN_SCOPE_CUSTOM);
                startActivityForResult(intent, 0);
                finish();
            } else if (antiVirusController.isScanning()) {
                Toast.makeText(this, R.string.scan_in_progress, Toast.LENGTH_SHORT).show();
            } else {
                // With no scan running, the user first picks files, and a successful return as
                // request 1 closes this screen.
                Intent intent = new Intent(this, CustomFileBrowserActivity.class);
                startActivityForResult(intent, 1);
            }
        } else {
            displayPremiumDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // When this is the only activity in its task, back opens the dashboard instead of leaving
        // the app.
        if (isTaskRoot()) {
            startActivity(new DashboardIntent(this));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.getInstance().recordScreen(this);
    }
}
