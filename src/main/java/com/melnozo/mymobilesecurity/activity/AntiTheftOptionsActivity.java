/*
 * Hosts the anti-theft options list and routes each list position to its setup screen. onCreate
 * gets the license and anti-theft controllers, makes this activity the device-admin result
 * listener, and adds the options fragment only if none is already in the container. Device-admin
 * request results are passed through onActivityResult to the DeviceAdmin helper, and onSuccess and
 * onQuit switch remote control on or off. Positions 1 and 4 are gated by the license and show an
 * upgrade dialog instead when premium features are not allowed.
 */
package com.melnozo.mymobilesecurity.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.controller.AntiTheftController;
import com.melnozo.mymobilesecurity.controller.DeviceAdmin;
import com.melnozo.mymobilesecurity.controller.LicenseController;
import com.melnozo.mymobilesecurity.fragment.AntiTheftOptionsFragment;
import com.melnozo.mymobilesecurity.fragment.CommonDialogFragment;

import timber.log.Timber;

public class AntiTheftOptionsActivity extends BaseSideMenuActivity implements
        AntiTheftOptionsFragment.Callback,
        DeviceAdmin.OnDeviceAdminResult {

    private AntiTheftController antiTheftController;

    private LicenseController licenseController;

    private DeviceAdmin deviceAdmin;

    /* Fragments */
    private AntiTheftOptionsFragment optionsFragment;

    /* Lifecycle */
    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setMainView(R.layout.activity_anti_theft_options);

        licenseController = LicenseController.getInstance(this);
        antiTheftController = AntiTheftController.getInstance(this);

        // The helper is built for this activity, and its listener is set here so that results
        // passed on from onActivityResult can reach onSuccess and onQuit.
        deviceAdmin = antiTheftController.getDeviceAdministrator(this);
        deviceAdmin.setOnDeviceAdminResult(this);

        optionsFragment = (AntiTheftOptionsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.enter_anti_theft_password_container);

        // After a configuration change the fragment manager restores the fragment itself, so a
        // lookup hit skips adding a second one to the same container.
        if (optionsFragment == null) {
            optionsFragment = new AntiTheftOptionsFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.enter_anti_theft_password_container, optionsFragment);
            transaction.commit();
        }
    }

    /**
     * The upgrade button calls back into the options fragment to start the in-app purchase.
     * optionsFragment is always set by onCreate, either found or newly created.
     */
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);
        // Only the request code is forwarded to the helper; resultCode and data are just logged.
        deviceAdmin.onActivityResult(requestCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSuccess() {
        Timber.d("Device Admin granted");
        antiTheftController.enableRemoteControl(true);
    }

    @Override
    public void onQuit() {
        Timber.d("Device Admin not granted");
        // Refusing device admin both disables remote control and closes the options screen.
        antiTheftController.enableRemoteControl(false);
        finish();
    }

    /* Interface: AntiTheftOptionsFragment.Callback */
    @Override
    public void onListItemClick(int position) {
        // Positions follow the fragment's list: 0 SIM change, 1 remote locate, 2 sound alarm, 3
        // remote lock, 4 remote delete; any other position is ignored.
        switch (position) {
            case 0:
                startActivity(new Intent(AntiTheftOptionsActivity.this, AntiTheftSimChangeActivity.class));
                break;
            case 1:
                // Example: without premium, tapping position 1 shows the upgrade dialog and opens
                // no screen.
                if (licenseController.allowPremiumFeatures()) {
                    startActivity(new Intent(AntiTheftOptionsActivity.this, AntiTheftRemoteLocateActivity.class));
                } else {
                    displayPremiumDialog();
                }
                break;
            case 2:
                startActivity(new Intent(AntiTheftOptionsActivity.this, AntiTheftSoundAlarmActivity.class));
                break;
            case 3:
                startActivity(new Intent(AntiTheftOptionsActivity.this, AntiTheftRemoteLockDeviceActivity.class));
                break;
            case 4:
                if (licenseController.allowPremiumFeatures()) {
                    startActivity(new Intent(AntiTheftOptionsActivity.this, AntiTheftRemoteDeleteActivity.class));
                } else {
                    displayPremiumDialog();
                }
                break;
            default:
                break;
        }
    }
}
