/*
 * Turns the current security state into the text, icon and tap target of the ongoing status
 * notification, posted under a fixed id so each refresh replaces the last one. The same call posts
 * or cancels a second notice asking for device administrator rights, depending on the
 * remote-command setting and whether the app still holds those rights. Callers run
 * refreshNotificationStatus whenever either may have changed; the class keeps only the application
 * context.
 */
package com.melnozo.mymobilesecurity.controller;

import android.app.NotificationManager;
import android.content.Context;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.activity.DashboardActivity;
import com.melnozo.mymobilesecurity.activity.DeviceAdminActivity;
import com.melnozo.mymobilesecurity.activity.ScanReportActivity;
import com.melnozo.mymobilesecurity.state.SecurityState;
import com.melnozo.mymobilesecurity.state.SecurityStateStrategy;
import com.melnozo.mymobilesecurity.preferences.AntiThiefPreferencesHelper;
import com.melnozo.mymobilesecurity.views.NotificationViewer;
import com.telnolin.android.theftprotection.IkarusDeviceAdminstratorControl;

/**
 * Keeps the ongoing status notification in line with the security state.
 */
public class NotificationController {
    /**
     * The id the malware engine's foreground notification is given, so the status replaces it.
     */
    public static final int STATUS_NOTIFICATION_ID = 43;
    /**
     * Separate from the status id 43 and the licence reminder id 44, so these notifications never
     * replace each other.
     */
    public static final int DEVICE_ADMIN_NOTIFICATION_ID = 45;

    public static NotificationController instance;
    public final Context context;

    /**
     * Created on the first call and then shared; it holds only the application context.
     */
    public static NotificationController getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationController(context);
        }
        return instance;
    }

    public NotificationController(Context context) {
        this.context = context.getApplicationContext();
    }

    public void refreshNotificationStatus() {
        SecurityState state = SecurityStateStrategy.getSecurityState(context);
        int textResId;
        // The default covers every state not listed, so they all show the safe text.
        switch (state) {
            case VIRUS_INFECTION_FOUND:
                textResId = R.string.notification_status_infected;
                break;
            case NO_DATABASE:
                textResId = R.string.notification_status_no_database;
                break;
            case PROTECTION_OFF:
                textResId = R.string.notification_status_protection_off;
                break;
            default:
                textResId = R.string.notification_status_safe;
                break;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An infection gives the red icon and opens the scan report; every other state gives the
        // orange icon and opens the dashboard.
        manager.notify(STATUS_NOTIFICATION_ID, NotificationViewer.getInstance(context).getNotificationBuilder(
                state == SecurityState.VIRUS_INFECTION_FOUND ? R.drawable.logo_red_nb : R.drawable.logo_orange,
                context.getString(R.string.brand_name), context.getString(textResId), true,
                state == SecurityState.VIRUS_INFECTION_FOUND ? ScanReportActivity.class : DashboardActivity.class,
                true).build());
        // Remote lock and wipe need device administrator rights: when they were taken away while
        // remote control is on, the user is asked to grant them again.
        if (AntiThiefPreferencesHelper.getInstance(context).isRemoteCommandEnabled()
                && !IkarusDeviceAdminstratorControl.isAppDeviceAdministrator(context)) {
            manager.notify(DEVICE_ADMIN_NOTIFICATION_ID, NotificationViewer.getInstance(context).getNotificationBuilder(
                    R.drawable.logo_red_nb, context.getString(R.string.brand_name),
                    context.getString(R.string.notification_device_admin_lost), false,
                    DeviceAdminActivity.class, true).setAutoCancel(true).build());
        } else {
            // Cancelling removes a stale notice once rights are back or remote commands are off;
            // cancelling an id that is not shown does nothing.
            manager.cancel(DEVICE_ADMIN_NOTIFICATION_ID);
        }
    }
}
