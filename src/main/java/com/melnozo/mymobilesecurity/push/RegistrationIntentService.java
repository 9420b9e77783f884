/*
 * An IntentService that gets a Firebase push token, registers it with the license server and
 * subscribes the device to the fixed topics. Each onStartCommand first moves the service to the
 * foreground with an empty notification. onHandleIntent then runs on the worker thread:
 * obtainPushToken reuses the saved token or asks Firebase for a new one, and registerPushToken
 * records in preferences whether the server accepted it. After the topic subscriptions, the
 * REGISTRATION_COMPLETE local broadcast is sent on both success and failure. When Firebase is
 * asked for a token, the broadcast can go out before the listener that registers the token runs.
 */
package com.melnozo.mymobilesecurity.push;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.melnozo.mymobilesecurity.controller.LicenseController;
import com.melnozo.mymobilesecurity.preferences.GeneralPreferencesHelper;
import com.melnozo.mymobilesecurity.views.NotificationViewer;

import java.io.IOException;

import timber.log.Timber;

public class RegistrationIntentService extends IntentService {

    /**
     * subscribeToTopics logs and subscribes to each entry.
     */
    public static final String[] topics = { "global" };

    /**
     * Action of the local broadcast sent at the end of onHandleIntent; listeners must register for
     * it through LocalBroadcastManager.
     */
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String EXTRA_TOKEN = "extra.token";

    public RegistrationIntentService() {
        // IntentService uses this name for its worker thread.
        super("RegistrationIntentService");
    }


    /**
     * Registers push notification token with service. We are registering to accept remote messages.
     */
    public final void registerPushToken(final String token) {
        // Does nothing when the license is not ready for push or the token is null, and then
        // leaves the sent-to-server flag as it was.
        LicenseController lsc = LicenseController.getInstance(getApplicationContext());
        if (lsc.isLicenseReadyForPush() && token != null) {
            // The flag is set to true only when the server accepts the token and to false when it
            // refuses it.
            if (lsc.registerPushClient(token)) {
                Timber.d("FCM Push registered on server.");
                GeneralPreferencesHelper.getInstance(getApplicationContext()).setIsFcmTokenSentToServer(true);
            } else {
                GeneralPreferencesHelper.getInstance(getApplicationContext()).setIsFcmTokenSentToServer(false);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public final void startForegroundNotification(){
        // Gives an id from 1 to 10000 taken from the clock, for example 1700000012345 % 10000 + 1 =
        // 2346.
        int foregroundNotificationId = (int) (System.currentTimeMillis() % 10000) + 1;


        Notification notification = new NotificationCompat.Builder(this,
                NotificationViewer.createNotificationChannelAndGetId(this)).build();

        // From API 34 on, startForeground is given the data-sync service type; older versions use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(foregroundNotificationId,notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        else{
            startForeground(foregroundNotificationId, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super.onStartCommand queues the intent, so the service is in the foreground
        // on every start before onHandleIntent does any work.
        startForegroundNotification();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onHandleIntent(final Intent intent) {
        Timber.d("GCM RegistrationIntentService onHandleIntent");
        // An exception from either step is caught, logged and clears the sent-to-server flag;
        // topic subscription is skipped if obtainPushToken throws.
        try {
            obtainPushToken();
            subscribeToTopics();
        } catch (Exception e) {
            Timber.d(e, "FCM Failed to complete token refresh");
            GeneralPreferencesHelper.getInstance(getApplicationContext()).setIsFcmTokenSentToServer(false);
        }
        // Notify listeners that registration has completed.
        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    public final void obtainPushToken() {
        String token = GeneralPreferencesHelper.getInstance(this).getPushToken();
        // A saved token is registered again without contacting Firebase.
        if (token != null) {
            registerPushToken(token);
        } else {
            // The request is asynchronous and only a success listener is attached, so a failed
            // request saves and registers nothing.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    // The new token is saved before it is registered, so the next run reuses it
                    // even if registration fails.
                    String newToken = instanceIdResult.getToken();
                    GeneralPreferencesHelper.getInstance(RegistrationIntentService.this).setPushToken(newToken);
                    registerPushToken(newToken);
                }
            });
        }
    }

    public final void subscribeToTopics() throws IOException {
        for (String topic : topics) {
            Timber.d("FCM Subscribing to topic: /topics/" + topic);
            // The subscribe request for each topic is started without waiting for its result.
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

}
