/*
 * Lets the user pick files and folders in an embedded browser fragment and starts a custom malware
 * scan on them. The fragment calls onSubmit with the chosen files. That builds a scope that
 * includes subdirectories and, on Android 11 and later, makes sure the app holds all-files access
 * before handing the scope to the shared antivirus controller. The controller reports back through
 * bus events, which arrive only between onStart and onStop. A successful start opens the advanced
 * scan screen and closes this one. Back walks up the folder tree, and the fragment's onFinish
 * closes the activity.
 */
package com.melnozo.mymobilesecurity.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import com.telnolin.android.malwaredetection.ScanScope;
import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.controller.AntiVirusController;
import com.melnozo.mymobilesecurity.events.MMSScanStartFailedEvent;
import com.melnozo.mymobilesecurity.events.MMSScanStartedEvent;
import com.melnozo.mymobilesecurity.fragment.FileBrowserFragment;
import com.melnozo.mymobilesecurity.utils.Analytics;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.Collection;

public class CustomFileBrowserActivity extends BaseSideMenuActivity implements FileBrowserFragment.Callback {

    public static final int REQUEST_CODE_ADVANCED_SCAN = 0;
    /**
     * Request code for the all-files-access settings screens; onActivityResult matches it to
     * recheck access when the user returns.
     */
    private static final int REQUEST_CODE_APP_ALL_FILES_PERMISSION = 2296;

    public AntiVirusController antiVirusController;
    /**
     * Set by onSubmit; startScanWithScope must not run before it is set.
     */
    public ScanScope scanScope;

    public final void startScanWithScope() {
        antiVirusController.setScanScope(scanScope);
        antiVirusController.startScan();
    }

    /**
     * Starts the scan at once when access is already held. Otherwise, below Android 13 it shows a
     * toast and opens the app details screen without asking for a result, so the scan does not
     * start by itself on return. From Android 13 it opens the per-app all-files screen, whose
     * result comes back to onActivityResult. Any exception while launching falls back to the
     * general all-files-access list under the same request code.
     */
    public final void requestAllFilesAccess() {
        if (lacksAllFilesAccess()) {
            try {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    Toast.makeText(this, R.string.grant_permissions_manually, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", this.getPackageName(), null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse(String.format("package:%s", getPackageName())));
                    startActivityForResult(intent, REQUEST_CODE_APP_ALL_FILES_PERMISSION);
                }
            } catch (Exception e) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                startActivityForResult(intent, REQUEST_CODE_APP_ALL_FILES_PERMISSION);
            }
        } else {
            startScanWithScope();
        }
    }

    /**
     * True only on Android 11 and later while the app is not the external storage manager; older
     * versions always get false, so the scan starts directly there.
     */
    public final boolean lacksAllFilesAccess() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && !Environment.isExternalStorageManager();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the advanced scan screen returns any result except cancelled, that result code is
        // passed up to this activity's caller and the activity closes.
        if (requestCode == REQUEST_CODE_ADVANCED_SCAN && resultCode != RESULT_CANCELED) {
            setResult(resultCode);
            finish();
        } else if(requestCode == REQUEST_CODE_APP_ALL_FILES_PERMISSION) {
            // Access is read back from the system rather than from resultCode; the scan starts
            // only if it is now granted.
            if(!lacksAllFilesAccess()) {
                startScanWithScope();
            } else {
                Toast.makeText(this, R.string.permission_denied_info, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves up one folder in the browser fragment instead of closing the activity;
        // closing goes through onFinish.
        FileBrowserFragment fileBrowserFragment = (FileBrowserFragment) getSupportFragmentManager().findFragmentById(R.id.frg_file_folder_browser);
        fileBrowserFragment.goUpInHierarchy();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setMainView(R.layout.activity_custom_scan_file_browser);

        antiVirusController = AntiVirusController.getInstance(this);
        antiVirusController.initialize();

        Analytics.getInstance().recordScreen(this);
    }

    @Override
    public void onFinish() {
        finish();
    }

    @Subscribe
    public void onScanStartFailed(final MMSScanStartFailedEvent event) {
        finish();
    }

    @Subscribe
    public void onScanStarted(final MMSScanStartedEvent event) {
        Analytics.getInstance().logEvent("BeProtected", "Custom_Scan_Started", "");
        // The scan itself runs in the controller, so this only opens the progress screen with the
        // custom scope marker, reports success to its own caller and closes.
        Intent intent = new Intent(this, AntiVirusAdvanceScanActivity.class);
        intent.putExtra("scan_scope", AntiVirusScanOptionActivity.SCAN_SCOPE_CUSTOM);
        startActivityForResult(intent, REQUEST_CODE_ADVANCED_SCAN);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onStart() {
        // Registering here and unregistering in onStop limits bus events to the time the activity
        // is started.
        antiVirusController.register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        antiVirusController.unregister(this);
        super.onStop();
    }

    @Override
    public void onSubmit(Collection<File> filesToScan) {
        scanScope = new ScanScope(filesToScan, ScanScope.SubdirectoryInclusion.INCLUDE_SUBDIRECTORIES);
        requestAllFilesAccess();
    }
}
