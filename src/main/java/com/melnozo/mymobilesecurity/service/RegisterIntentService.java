/*
 * Registers the user with the license server on the IntentService worker thread and records
 * success in preferences. onCreate and every onStartCommand move the service to the foreground
 * with an empty notification. onHandleIntent calls registerUser and, for response code 0 or 20,
 * sets the registered flag; any other code is only logged together with its error message.
 */
package com.melnozo.mymobilesecurity.service;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.melnozo.mymobilesecurity.controller.LicenseController;
import com.melnozo.mymobilesecurity.model.RegisterUserResponse;
import com.melnozo.mymobilesecurity.preferences.GeneralPreferencesHelper;
import com.melnozo.mymobilesecurity.views.NotificationViewer;

import timber.log.Timber;

public class RegisterIntentService extends IntentService{

    public RegisterIntentService() {
        super(RegisterIntentService.class.getName());
    }
    /**
     * The id from 1 to 10000 comes from the clock. From API 34 on, the data-sync foreground
     * service type is passed.
     */
    public final void startForegroundNotification(){
        // Id range 1 to 10000, for example 1700000012345 % 10000 + 1 = 2346.
        int foregroundNotificationId = (int) (System.currentTimeMillis() % 10000) + 1;


        Notification notification = new NotificationCompat.Builder(this,
                NotificationViewer.createNotificationChannelAndGetId(this)).build();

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
        // Enters the foreground as soon as the service is created; onStartCommand repeats this on
        // each start.
        startForegroundNotification();

    }

    @Override
    public void onHandleIntent(Intent intent) {
        // A null intent does nothing, so registerUser is not called for it.
        if (intent != null) {
            LicenseController licenseController = LicenseController.getInstance(getApplicationContext());
            RegisterUserResponse response = licenseController.registerUser();
            // Codes 0 and 20 are both counted as success; any other code leaves the registered
            // flag unchanged.
            if (response.getResponseCode() == 0 || response.getResponseCode() == 20) {
                GeneralPreferencesHelper.getInstance(getApplicationContext()).setUserSucessfullyRegistered();
                Timber.d("User registration complete, response code: " + response.getResponseCode());
            }
            else {
                Timber.d("Could not register user, response code: " + response.getResponseCode() + ",error message: " + response.getErrorMessage());
            }
        }
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // Runs before super.onStartCommand queues the intent for onHandleIntent.
        startForegroundNotification();

        return super.onStartCommand(intent, flags, startId);
    }
}
