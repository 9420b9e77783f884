/*
 * Fetches the license status in the background, applies it and then stops. Each onCreate and
 * onStartCommand enters the foreground with an empty notification whose id, from 1 to 10000, comes
 * from the clock. When auto-start is enabled and no task exists yet, an AsyncTask fetches the
 * status in doInBackground. onPostExecute then runs on the main thread, updates the stored status,
 * refreshes the status notification and calls stopSelf.
 */
package com.melnozo.mymobilesecurity.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.melnozo.mymobilesecurity.controller.LicenseController;
import com.melnozo.mymobilesecurity.controller.NotificationController;
import com.melnozo.mymobilesecurity.model.LicenseStatusResponse;
import com.melnozo.mymobilesecurity.preferences.GeneralPreferencesHelper;
import com.melnozo.mymobilesecurity.views.NotificationViewer;

public class LicenseStatusCheckService extends Service {
    /**
     * Stays non-null after the first task starts, so later starts of the same service instance
     * launch no second check.
     */
    public AsyncTask<Void, Void, LicenseStatusResponse> checkTask;

    public final void startForegroundNotification(){
        int foregroundNotificationId = (int) (System.currentTimeMillis() % 10000) + 1;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,NotificationViewer.createNotificationChannelAndGetId(this));
        Notification notification = builder.build();
        // API level 34 is UPSIDE_DOWN_CAKE; from there on, the data-sync service type is passed.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(foregroundNotificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        else{
            startForeground(foregroundNotificationId, notification);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification();

        // stopSelf is reached only from onPostExecute, so when no task starts here the service
        // keeps running in the foreground.
        if(GeneralPreferencesHelper.getInstance(getBaseContext()).isAutoStart() && checkTask == null) {
            checkTask = new AsyncTask<Void, Void, LicenseStatusResponse>() {
                // Resolved when the task object is created, on the thread calling onStartCommand,
                // and shared by both task methods.
                public LicenseController licenseController = LicenseController.getInstance(getBaseContext());

                @Override
                public LicenseStatusResponse doInBackground(Void... voids) {
                    // Runs off the main thread; the logs only report whether an expiration date is
                    // present and whether the status code is 1.
                    LicenseStatusResponse result = licenseController.getLicenseStatus();
                    Log.i("MMS", "Is there expiration date? " + !TextUtils.isEmpty(result.getExpirationDate()));
                    Log.i("MMS", "Is it expired? " + (result.getStatusCode() == 1));
                    return result;
                }

                @Override
                public void onPostExecute(LicenseStatusResponse result) {
                    // Applied on the main thread after the background fetch, before the
                    // notification refresh that depends on the new status.
                    licenseController.updateLicenseStatus(result);
                    NotificationController.getInstance(getBaseContext()).refreshNotificationStatus();
                    Log.i("MMS", "ok LicenseStatusCheckService");
                    LicenseStatusCheckService.this.stopSelf();
                }
            }.execute();
        }
        return START_STICKY;
    }
}
