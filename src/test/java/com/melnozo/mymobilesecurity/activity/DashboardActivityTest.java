/*
 * Drives the dashboard's permission flow after first-run registration on a freshly installed app,
 * one stage at a time. Each stage is passed through confirm, which checks the dialog on top and
 * presses OK. The test then plays the system's part by answering each request itself. The order it
 * checks is notifications, then all-files access through Settings, then three runtime permissions
 * at once, and a single denial among those ends in a toast.
 */
package com.melnozo.mymobilesecurity.activity;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melnozo.mymobilesecurity.FirstRun;
import com.melnozo.mymobilesecurity.FreshAppRunner;
import com.melnozo.mymobilesecurity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import host.Device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshAppRunner.class)
public class DashboardActivityTest {

    /** Checks the message of the dialog on top and presses its OK button. */
    static void confirm(Application app, int message) {
        // getLatestDialog returns the most recently shown dialog, so call this only after the
        // dashboard has shown the dialog being checked. The cast fails if that dialog is not an
        // AppCompat AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the button's click, so the request or dialog that follows
        // exists before the caller looks for it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void permissionFlowAfterFirstRunEndsWithDenialToast() {
        Application app = Device.install();
        FirstRun.register("Ann", "ann.dashboard@example.org", "secret1");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ShadowActivity screen = shadowOf(dashboard);

        confirm(app, R.string.notification_request_text);
        assertArrayEquals(new String[]{permission.POST_NOTIFICATIONS}, screen.getLastRequestedPermission().requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, screen.getNextStartedActivityForResult().intent.getAction());
        // Granting notifications here is what moves the flow on to the all-files rationale
        // confirmed next.
        dashboard.onRequestPermissionsResult(0, new String[]{permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});

        confirm(app, R.string.permission_request_rationale);
        ShadowActivity.IntentForResult allFilesAccess = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, allFilesAccess.intent.getAction());
        // Cancelling the settings screen, like a user backing out without granting, still leads on
        // to the startup permission request read below.
        screen.receiveResult(allFilesAccess.intent, Activity.RESULT_CANCELED, null);

        String[] startup = screen.getLastRequestedPermission().requestedPermissions;
        // Comparing as lists makes order matter: the result array passed below lines up with these
        // permissions by position.
        assertEquals(Arrays.asList(permission.READ_PHONE_STATE, permission.ACCESS_FINE_LOCATION, permission.READ_CONTACTS),
                Arrays.asList(startup));
        // Only the second entry, fine location, is denied; that one denial among grants is enough
        // for the denial toast.
        dashboard.onRequestPermissionsResult(0, startup, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.permission_denied_info), ShadowToast.getTextOfLatestToast());
    }
}
