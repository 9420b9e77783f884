/*
 * A started service that tries a background antivirus database update and then stops itself. Each
 * onCreate and onStartCommand enters the foreground with an empty notification. onStartCommand
 * loads the controller and preference singletons, logs a failure message with the current time,
 * and starts an AsyncTask calling updateDatabaseInBackground. The task starts only when premium
 * features are allowed, the EULA is accepted and no scan is running. Unlike the daily service, it
 * does not check whether the delay alarm is running. stopSelf follows at once, without waiting for
 * the task.
 */
package com.melnozo.mymobilesecurity.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.melnozo.mymobilesecurity.controller.AntiVirusController;
import com.melnozo.mymobilesecurity.controller.AntiVirusDatabaseController;
import com.melnozo.mymobilesecurity.controller.LicenseController;
import com.melnozo.mymobilesecurity.controller.LogController;
import com.melnozo.mymobilesecurity.preferences.AntivirusPreferencesHelper;
import com.melnozo.mymobilesecurity.preferences.LicensePreferencesHelper;
import com.melnozo.mymobilesecurity.views.NotificationViewer;

public class DatabaseUpdateDelayService extends Service {
    public AsyncTask<Void, Void, Void> updateTask;
    public AntiVirusDatabaseController databaseController;
    public AntiVirusController antiVirusController;
    public AntivirusPreferencesHelper antivirusPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        // Enters the foreground when the service is created; onStartCommand repeats this on each
        // start.
        startForeground();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground();

        databaseController = AntiVirusDatabaseController.getInstance(getBaseContext());
        antiVirusController = AntiVirusController.getInstance(getBaseContext());
        antivirusPreferences = AntivirusPreferencesHelper.getInstance(getBaseContext());
        // Logged on every start, before the checks below, whether or not an update follows.
        LogController.log("Fail to attempt to update database at " + System.currentTimeMillis());
        // All three conditions must hold; if any one fails, the update is skipped and the service
        // still stops below.
        if (LicenseController.getInstance(this).allowPremiumFeatures()
                && LicensePreferencesHelper.getInstance(getBaseContext()).isEULAAccepted()
                && !AntiVirusController.getInstance(getBaseContext()).isScanning()) {
            updateTask=new AsyncTask<Void, Void, Void>() {
                @Override
                public Void doInBackground(Void... voids) {
                    // Gets the controller through getInstance here instead of reading the
                    // databaseController field.
                    AntiVirusDatabaseController.getInstance(getBaseContext()).updateDatabaseInBackground();
                    return null;
                }
            }.execute();
        }

        // Called while the AsyncTask may still be running; the task is not cancelled when the
        // service stops.
        stopSelf();

        return START_STICKY;
    }

    public void startForeground(){
        // Id range 1 to 10000, for example 1700000012345 % 10000 + 1 = 2346.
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
}
