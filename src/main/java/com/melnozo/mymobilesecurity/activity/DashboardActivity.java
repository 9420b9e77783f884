/*
 * Main screen after launch. It may redirect to registration, initializes the antivirus engine when
 * the app was not auto-started, prompts for a virus database download when none exists, registers
 * for push messages and forces a one-time database update. It also drives a chain of permission
 * prompts: a notification dialog leads to a POST_NOTIFICATIONS request, whose result shows a
 * rationale dialog. That dialog then opens all-files-access settings on Android 11 and later or
 * requests the startup permissions, and returning from settings with code 2296 also requests them.
 * On each resume, one alert banner shows the highest-priority disabled protection feature.
 */
package com.melnozo.mymobilesecurity.activity;

import android.Manifest.permission;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.telnolin.android.databaseupdates.IkarusDatabaseUpdater;
import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.application.BaseApp;
import com.melnozo.mymobilesecurity.controller.AntiTheftController;
import com.melnozo.mymobilesecurity.controller.AntiVirusController;
import com.melnozo.mymobilesecurity.controller.AntiVirusDatabaseController;
import com.melnozo.mymobilesecurity.controller.LogController;
import com.melnozo.mymobilesecurity.controller.NotificationController;
import com.melnozo.mymobilesecurity.fragment.DashBoardFragment;
import com.melnozo.mymobilesecurity.intent.DetailedScanIntent;
import com.melnozo.mymobilesecurity.preferences.AntiThiefPreferencesHelper;
import com.melnozo.mymobilesecurity.preferences.GeneralPreferencesHelper;
import com.melnozo.mymobilesecurity.preferences.LicensePreferencesHelper;
import com.melnozo.mymobilesecurity.push.RegistrationIntentService;
import com.melnozo.mymobilesecurity.utils.Analytics;
import com.melnozo.mymobilesecurity.utils.Helper;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class DashboardActivity extends BaseTopLevelWithMenuActivity {

    public AntiVirusController antiVirusController;
    public AntiVirusDatabaseController antiVirusDatabaseController;
    public DashBoardFragment dashboardFragment;
    public LinearLayout alertContainer;
    public TextView protectionOffAlert;
    public TextView turnOnProtectionAlert;
    public Button scanAdvancedButton;
    public Button antiTheftSettingButton;
    public Button privacyControlButton;

    /**
     * Becomes true once the notification permission is requested or the rationale's OK is pressed;
     * the rationale's dismiss listener reads it.
     */
    public boolean notificationRequested;
    public String[] pendingPermissions = null;

    /**
     * Cancel still continues the chain with the rationale dialog, with notificationRequested left
     * false so a plain dismissal of the rationale also moves on.
     */
    private void onNotificationRequestCancelled(DialogInterface dialog, int which) {
        showPermissionRationale();
    }

    /**
     * Uses request code 0, the same as requestStartupPermissions; onRequestPermissionsResult tells
     * the two apart by the first permission name.
     */
    private void requestNotificationPermission(DialogInterface dialog, int which) {
        notificationRequested = true;
        List<String> permissions = new ArrayList<>();
        permissions.add(permission.POST_NOTIFICATIONS);

        ActivityCompat.requestPermissions(DashboardActivity.this, permissions.toArray(new String[0]), 0);

    }

    /**
     * False below Android 11; from then on, true until the user makes the app external storage
     * manager.
     */
    public final boolean needsAllFilesAccessPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && !Environment.isExternalStorageManager();
    }

    /**
     * Used by the real-time and safe-surf alerts. A detailed scan opens only when a database is
     * installed; otherwise a toast asks for a download.
     */
    public final void setScanAlertClickListener() {
        alertContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (antiVirusDatabaseController.hasDatabase()) {
                    DetailedScanIntent scanIntent = new DetailedScanIntent(DashboardActivity.this);

                    startActivity(scanIntent);
                } else {
                    Toast.makeText(DashboardActivity.this, R.string.download_database_description, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public final void setupButtonListeners(){
        privacyControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DashboardActivity.this, PrivacyControlActivity.class));
            }
        });
        antiTheftSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button passes layout style 0, while the anti-theft alert in onResume passes
                // 1.
                showAntiThiefSetting(0);
            }
        });
        scanAdvancedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three cases: with a database the scan options open; with no database and no
                // download running the download prompt appears; during a download only a toast is
                // shown.
                if (antiVirusDatabaseController.hasDatabase()) {
                    Intent advanceScanIntent = new Intent(DashboardActivity.this, AntiVirusScanOptionActivity.class);
                    startActivity(advanceScanIntent);
                } else if (!antiVirusDatabaseController.isUpdating()) {
                    showDatabaseDownloadPrompt();
                } else {
                    Toast.makeText(DashboardActivity.this, R.string.download_database_description, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * READ_EXTERNAL_STORAGE is added only below Android 13. The result arrives in
     * onRequestPermissionsResult under code 0, and any denial shows a single toast.
     */
    public final void requestStartupPermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.add(permission.READ_PHONE_STATE);
        permissions.add(permission.ACCESS_FINE_LOCATION);
        permissions.add(permission.READ_CONTACTS);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permissions.add(permission.READ_EXTERNAL_STORAGE);
        }

        ActivityCompat.requestPermissions(DashboardActivity.this,
                permissions.toArray(new String[0]), 0);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Timber.d("onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // 2296 is the code used by openAllFilesAccessSettingsForApp; startup permissions are
        // requested on return whether or not all-files access was granted.
        if (requestCode == 2296) {
            requestStartupPermissions();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LicensePreferencesHelper licensePreferencesHelper = LicensePreferencesHelper.getInstance(this);
        AntiTheftController antiTheftController = AntiTheftController.getInstance(this);
        AntiThiefPreferencesHelper antiThiefPreferences = AntiThiefPreferencesHelper.getInstance(this);

        // Registration opens for users not marked as updated from phase one who either accepted
        // the EULA or have no reporting number saved, and only when no anti-theft password exists.
        if (!GeneralPreferencesHelper.getInstance(this).isUpdatedFromPhaseONE()) {
            if (licensePreferencesHelper.isEULAAccepted() || !antiThiefPreferences.isReportingNumberSaved()) {
                if (!antiTheftController.hasPassword()) {
                    startActivity(new Intent(this, RegisterActivity.class));
                    finish();
                }
            }
        }

        this.setMainView(R.layout.activity_dashboard);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);
        }

        LogController.log("DeviceId:" + Settings.Secure.getString(getBaseContext()
                .getContentResolver(), Settings.Secure.ANDROID_ID));

        GeneralPreferencesHelper generalPreferences = GeneralPreferencesHelper.getInstance(this);
        // When the app was not started automatically, it is marked as run manually and the
        // antivirus engine is initialized here.
        if (!generalPreferences.isAutoStart()) {
            generalPreferences.setAppRunManually(true);
            BaseApp.getInstance(this).initIkarusAntiVirus();
        }

        antiVirusController = AntiVirusController.getInstance(this);
        antiVirusDatabaseController = AntiVirusDatabaseController.getInstance(this);
        alertContainer = findViewById(R.id.alert_container);
        protectionOffAlert = findViewById(R.id.alert_protection_off);
        turnOnProtectionAlert = findViewById(R.id.alert_turn_on_protection);
        scanAdvancedButton = findViewById(R.id.scan_advanced_button);
        antiTheftSettingButton = findViewById(R.id.anti_theft_setting_button);
        privacyControlButton = findViewById(R.id.privacy_control_setting_button);
        dashboardFragment = (DashBoardFragment) getSupportFragmentManager().findFragmentById(R.id.frg_dashboard);
        setupButtonListeners();

        // The download prompt appears on launch only when there is no database and no update is
        // already running.
        if (!antiVirusDatabaseController.hasDatabase() && !antiVirusDatabaseController.isUpdating()) {
            showDatabaseDownloadPrompt();
        }

        generalPreferences.setLastConnected();
        // -1 means no version code is stored yet, so the current one is saved once and kept
        // afterwards.
        if (generalPreferences.getVersionCode() == -1) {
            generalPreferences.setVersionCode(Helper.getVersionCode(this));
        }

        boolean isFcmTokenSentToServer = GeneralPreferencesHelper.getInstance(getApplicationContext()).isFcmTokenSentToServer();
        Timber.d("isFcmTokenSentToServer: " + isFcmTokenSentToServer);
        // checkPlayServices is always evaluated first, so its dialog or finish can happen even
        // when the token was already sent. The registration service starts only when Play services
        // are present and no token has been sent.
        if (checkPlayServices() && !isFcmTokenSentToServer) {
            Timber.d("PlayServices available, Starting RegistrationIntentService...");
            Intent intent = new Intent(this, RegistrationIntentService.class);
            ContextCompat.startForegroundService(this, intent);
        }

        Helper.registerUserEmail(getApplicationContext());

        // checkForcedDatabaseUpdate clears its flag when it returns true, so this background
        // update starts at most once for the stored preferences.
        if (checkForcedDatabaseUpdate()) {
            Timber.d("Forcing db update");
            IkarusDatabaseUpdater.start(
                    getApplicationContext(),
                    getApplicationContext().getString(R.string.product_id),
                    AntiVirusDatabaseController.Task.BACKGROUND
            );
        }

        // Without READ_PHONE_STATE, the permission chain starts through the notification dialog;
        // both branches show the same dialog.
        if (ContextCompat.checkSelfPermission(this, permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.READ_PHONE_STATE)) {
                showNotificationRequestDialog();
            } else {
                showNotificationRequestDialog();
            }
        }
    }

    @Override
    public void onPause() {
        // Notification status is refreshed on leaving the screen only when no scan or database
        // update is running.
        if (!antiVirusController.isScanning() && !antiVirusDatabaseController.isUpdating()) {
            NotificationController notificationController =
                    NotificationController.getInstance(this);

            notificationController.refreshNotificationStatus();
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final @NonNull String[] permissions,
                                           final @NonNull int[] grantResults) {
        if (requestCode == 0) {
            // The notification request is recognised by its first permission, and its outcome is
            // not examined: the rationale dialog follows either way.
            if (permissions.length > 0 && permissions[0].equals(permission.POST_NOTIFICATIONS)) {
                showPermissionRationale();
            } else if (grantResults.length > 0) {
                boolean permissionDenied = false;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        permissionDenied = true;
                    }
                }
                if (permissionDenied) {
                    Toast.makeText(this, R.string.permission_denied_info, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.permission_denied_info, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.getInstance().recordScreen(this);

        // Alerts are checked in priority order: anti-theft remote commands, then real-time
        // protection, then safe surfing. The two antivirus alerts need an installed database. The
        // click listener is replaced each time to match the alert shown.
        if (!AntiThiefPreferencesHelper.getInstance(this).isRemoteCommandEnabled()) {
            alertContainer.setVisibility(View.VISIBLE);
            protectionOffAlert.setText(getString(R.string.anti_theft_off));
            turnOnProtectionAlert.setText(getString(R.string.turn_on_real_protection));
            alertContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAntiThiefSetting(1);
                }
            });
        } else if (antiVirusDatabaseController.hasDatabase() &&
                !antiVirusController.isRealTimeProtectionEnabled()) {
            alertContainer.setVisibility(View.VISIBLE);
            protectionOffAlert.setText(getString(R.string.real_time_off));
            turnOnProtectionAlert.setText(getString(R.string.turn_on_real_protection));
            setScanAlertClickListener();
        } else if (antiVirusDatabaseController.hasDatabase() &&
                !antiVirusController.isMaliciousLinksEnabled()) {
            alertContainer.setVisibility(View.VISIBLE);
            protectionOffAlert.setText(getString(R.string.safe_surf_off));
            turnOnProtectionAlert.setText(getString(R.string.turn_on_safe_surf));
            setScanAlertClickListener();
        } else {
            // INVISIBLE keeps the banner's space in the layout instead of collapsing it.
            alertContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns true only on success. A user-resolvable error shows the platform's fix dialog with
     * request code 9000, and any other error closes the activity; both error cases return false.
     */
    public final boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();
            } else {
                Timber.i("This device doesn't support play services...");
                finish();
            }

            return false;
        }

        return true;
    }

    /**
     * The download panel is a ViewStub that is inflated on the first call; later calls find the
     * inflated container directly. While the panel shows, the dashboard and options views are
     * hidden, and both of its buttons restore them.
     */
    public final void showDatabaseDownloadPrompt() {
        if (findViewById(R.id.download_db_container) == null) {
            ((ViewStub) findViewById(R.id.download_db_stub)).inflate();
        }

        final View containerView = findViewById(R.id.download_db_container);
        containerView.setVisibility(View.VISIBLE);

        final View mainView = findViewById(R.id.dashboard);
        mainView.setVisibility(View.GONE);

        final View optionsView = findViewById(R.id.options_container);
        optionsView.setVisibility(View.GONE);

        findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network only a toast is shown; the views are restored in both cases.
                if (Helper.isNetworkAvailable(DashboardActivity.this)) {
                    Analytics.getInstance().logEvent("BeProtected", "Manual_DB_Update", "");
                    dashboardFragment.startDownloadDB();
                } else {
                    Toast.makeText(DashboardActivity.this, getString(R.string.download_db_internet_error), Toast.LENGTH_LONG).show();
                }

                containerView.setVisibility(View.GONE);
                mainView.setVisibility(View.VISIBLE);
                optionsView.setVisibility(View.VISIBLE);
            }
        });

        containerView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                containerView.setVisibility(View.GONE);
                mainView.setVisibility(View.VISIBLE);
                optionsView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Forces the update only while db_update_needed is still set (it reads true when never
     * written) and the forced_db_update_version resource equals "2.0.68". The flag is then written
     * false, so later calls return false.
     */
    public final boolean checkForcedDatabaseUpdate() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String forcedUpdateVersion = getString(R.string.forced_db_update_version);
        boolean forceUpdateNeeded = prefs.getBoolean("db_update_needed", true)
                && "2.0.68".equals(forcedUpdateVersion);
        if (forceUpdateNeeded) {
            prefs.edit().putBoolean("db_update_needed", false).apply();
            return true;
        }
        return false;
    }

    /**
     * Needs a SIM slot and an inserted SIM, and each failed check shows its own toast. With both
     * present, it opens anti-theft login with the given layout style when a password exists, or
     * registration when none does.
     */
    public void showAntiThiefSetting(int layoutStyle) {
        if (Helper.isSimCardSlotPresent(this)) {
            if (Helper.isSimCardInserted(this)) {
                AntiTheftController antiTheftController = AntiTheftController.getInstance(this);
                if (antiTheftController.hasPassword()) {
                    final Intent intent =
                            new Intent(DashboardActivity.this, AntiTheftLoginActivity.class);

                    intent.putExtra("layout_style", layoutStyle);
                    startActivity(intent);
                } else {
                    final Intent intent =
                            new Intent(DashboardActivity.this, RegisterActivity.class);

                    startActivity(intent);
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.insert_sim_card,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.error_no_sim_card_slot, getString(R.string.brand_name)),
                    Toast.LENGTH_LONG
            ).show();
        }

    }

    /**
     * OK sets notificationRequested before continuing, so the dismissal that follows the click
     * does nothing more. Dismissing without OK continues only when no notification request was
     * made. Both paths open all-files settings when needed and otherwise request the startup
     * permissions.
     */
    public final void showPermissionRationale() {
        AlertDialog rationaleDialog = new AlertDialog.Builder(this, R.style.ThemeOverlay_AppCompat_Dialog)
                .setMessage(R.string.permission_request_rationale)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!notificationRequested) {
                            if (needsAllFilesAccessPermission()) {
                                openAllFilesAccessSettingsForApp();
                            } else {
                                requestStartupPermissions();
                            }
                        }
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notificationRequested = true;
                        if (needsAllFilesAccessPermission()) {
                            openAllFilesAccessSettingsForApp();
                        } else {
                            requestStartupPermissions();
                        }
                    }
                })
                .create();
        // The layout is set on the created dialog's window so the dialog fills the screen.
        rationaleDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rationaleDialog.show();
    }

    /**
     * Starts the permission chain: OK requests the notification permission and cancel goes
     * straight to the rationale.
     */
    public final void showNotificationRequestDialog() {
        AlertDialog notificationDialog = new AlertDialog.Builder(this, R.style.ThemeOverlay_AppCompat_Dialog)
                .setMessage(R.string.notification_request_text)
                .setTitle(R.string.notification_request_title)
                .setNegativeButton(android.R.string.cancel, this::onNotificationRequestCancelled)
                .setPositiveButton(android.R.string.ok, this::requestNotificationPermission)
                .create();

        notificationDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        notificationDialog.show();
    }

    /**
     * Opens the per-app all-files screen and falls back to the general list if launching throws.
     * Both use code 2296, so onActivityResult requests the startup permissions on return.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    public final void openAllFilesAccessSettingsForApp() {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
            startActivityForResult(intent, 2296);
        } catch (Exception e) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            startActivityForResult(intent, 2296);
        }
    }
}
