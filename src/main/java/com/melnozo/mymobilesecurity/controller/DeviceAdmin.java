/*
 * Asks the user, through a full-screen dialog, to make the app a device administrator, and reports
 * the outcome to an OnDeviceAdminResult listener. The dialog appears from the constructor only
 * when the app is not already an administrator; OK launches the system request with REQUEST_CODE,
 * while Cancel or a dismissal reports onQuit. The hosting activity must forward its activity
 * result to onActivityResult, which checks admin status again and reports success or quit.
 */
package com.melnozo.mymobilesecurity.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.telnolin.android.theftprotection.IkarusDeviceAdminstratorControl;
import com.melnozo.mymobilesecurity.R;

public class DeviceAdmin {

    /**
     * Request code handed to the admin request; onActivityResult ignores any other code.
     */
    public static final int REQUEST_CODE = 101;

    public Activity activity;
    public boolean adminEnabled;

    /**
     * Set by either button, so the dismiss listener that runs when a button closes the dialog does
     * not report a quit of its own.
     */
    public boolean dialogAnswered = false;

    /**
     * Called without a null check on dismissal and on activity result, so it must be set right
     * after construction, before the user answers.
     */
    public OnDeviceAdminResult resultListener;

    public DeviceAdmin(final Activity activity) {
        this.activity = activity;


        this.adminEnabled = IkarusDeviceAdminstratorControl.isAppDeviceAdministrator(this.activity);

        if (!this.adminEnabled) {
            // get the alert dialog for the defined style
            Dialog dialog = new AlertDialog.Builder(this.activity, R.style.DeviceAdminAlertDialogStyle)
                    .setMessage(this.activity.getString(R.string.brand_name) + this.activity.getString(R.string.device_admin_request_part1) + this.activity.getString(R.string.brand_name) + this.activity.getString(R.string.device_admin_request_part2))
                            // if the dialog is dismissed without an answer, the result listener has to be called
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Reports a quit only for a dismissal that came without a button
                            // press.
                            if (!dialogAnswered) {
                                resultListener.onQuit();
                            }
                        }
                    }).setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> onNegativeClicked(dialogInterface, which)).setPositiveButton(android.R.string.ok, (dialogInterface, which) -> onPositiveClicked(activity, dialogInterface, which)).setCancelable(false).create();

            dialog.show();

            // stretch the dialog over the whole screen, once showing has set up its window
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        }
    }

    private void onNegativeClicked(DialogInterface dialog, int which) {
        dialogAnswered = true;
        if (resultListener != null) {
            resultListener.onQuit();
        }
    }

    private void onPositiveClicked(Activity activity, DialogInterface dialog, int which) {
        dialogAnswered = true;
        // Only starts the request; acceptance or refusal arrives later through onActivityResult.
        IkarusDeviceAdminstratorControl.setAppAsDeviceAdministrator(activity, REQUEST_CODE);
    }


    /**
     * Queries the system on each call and refreshes the cached flag.
     */
    public boolean isAdminEnabled() {
        adminEnabled = IkarusDeviceAdminstratorControl.isAppDeviceAdministrator(this.activity);
        return adminEnabled;
    }

    public void onActivityResult(int requestCode) {
        if (requestCode == REQUEST_CODE) {
            // Status is checked afresh instead of relying on the result code, so success is
            // reported only when the app has actually become administrator.
            if (IkarusDeviceAdminstratorControl.isAppDeviceAdministrator(this.activity)) {
                resultListener.onSuccess();
            } else {
                resultListener.onQuit();
            }
        }
    }

    public void setOnDeviceAdminResult(OnDeviceAdminResult listener) {
        this.resultListener = listener;
    }

    public interface OnDeviceAdminResult {
        void onSuccess();

        void onQuit();
    }
}
