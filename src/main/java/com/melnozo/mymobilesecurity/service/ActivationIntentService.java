/*
 * Activates the license for the order id carried by the intent and reports the result in a local
 * broadcast. onCreate and every onStartCommand move the service to the foreground with an empty
 * notification. onHandleIntent then runs on the worker thread: it fills in LicenseController's
 * order data with the order id, ANDROID_ID, package name, saved email and name, and an optional
 * referral link, and passes it to activate. Status 0 or 10 also refreshes the local license
 * status. Every run ends with a BROADCAST_ACTION broadcast carrying the status code, which is 400
 * when no order id was given.
 */
package com.melnozo.mymobilesecurity.service;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melnozo.mymobilesecurity.controller.LicenseController;
import com.melnozo.mymobilesecurity.intent.ActivationIntent;
import com.melnozo.mymobilesecurity.model.Activation;
import com.melnozo.mymobilesecurity.model.Order;
import com.melnozo.mymobilesecurity.preferences.AntiThiefPreferencesHelper;
import com.melnozo.mymobilesecurity.preferences.LicensePreferencesHelper;
import com.melnozo.mymobilesecurity.views.NotificationViewer;

import timber.log.Timber;

public class ActivationIntentService extends IntentService {

    /**
     * Prefixed with the class name; receivers of the activation result must register for this
     * action through LocalBroadcastManager.
     */
    public static final String BROADCAST_ACTION =
            ActivationIntentService.class.getName() + ".ACTION_ACTIVATION";

    public ActivationIntentService() {
        super(ActivationIntentService.class.getName());
    }

    public final void startForegroundNotification(){
        // Id range 1 to 10000, taken from the clock. For example, 1700000012345 % 10000 + 1 = 2346.
        int foregroundNotificationId = (int) (System.currentTimeMillis() % 10000) + 1;


        Notification notification = new NotificationCompat.Builder(this,
                NotificationViewer.createNotificationChannelAndGetId(this)).build();

        // From API 34 on, the data-sync foreground service type is passed; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(foregroundNotificationId,notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        else{
            startForeground(foregroundNotificationId, notification);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Puts the service in the foreground as soon as it is created; onStartCommand does it
        // again on each start.
        startForegroundNotification();

    }

    @Override
    public void onHandleIntent(Intent intent) {
        LicensePreferencesHelper licensePreferences = LicensePreferencesHelper.getInstance(this);
        LicenseController licenseController = LicenseController.getInstance(this);
        AntiThiefPreferencesHelper atPreferences = AntiThiefPreferencesHelper.getInstance(this);
        // A null or empty order id both lead to the 400 branch, because TextUtils.isEmpty treats
        // null as empty.
        String orderId = ActivationIntent.getActivationOrderId(intent);
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        int activationStatusCode;
        if (!TextUtils.isEmpty(orderId)) {
            // Starts from the order data held by LicenseController and overwrites the fields below
            // on it.
            Order order = licenseController.getOrderData();
            order.setOrderId(orderId);
            order.setDeviceId(deviceId);
            order.setVersion("3");
            order.setBundleId(getPackageName());
            order.setEmail(atPreferences.getEmail());
            order.setName(atPreferences.getName());
            // The referral link is set only when it is non-empty; otherwise that field keeps the
            // value from getOrderData.
            if(!TextUtils.isEmpty(licensePreferences.getReferralLink())){
                order.setGooglePlayQueryString(licensePreferences.getReferralLink());
            }
            Timber.d("Order: " + order.toString());
            Timber.d("Activating with order code: " + order.getOrderId());
            // Called directly on the IntentService worker thread, so it can block there without
            // stalling the main thread.
            Activation activation = licenseController.activate(order);
            activationStatusCode = activation.getStatusCode();
            // Any other status code is still broadcast below, but the local license status is not
            // refreshed.
            if (activation.getStatusCode() == 0
                || activation.getStatusCode() == 10) {
                // Update local status without scheduling
                licenseController.updateLicenseStatusWithoutScheduling(licenseController.getLicenseStatus());
            }
        }
        else {
            //No order ID: report 400 Bad Request
            activationStatusCode = 400;
        }
        // Reached from both branches, so listeners always receive a status code.
        LocalBroadcastManager.getInstance(this).sendBroadcast(ActivationIntent.getBroadCastIntent(BROADCAST_ACTION, activationStatusCode));
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // Runs before super.onStartCommand queues the intent for onHandleIntent.
        startForegroundNotification();

        return super.onStartCommand(intent, flags, startId);
    }
}
