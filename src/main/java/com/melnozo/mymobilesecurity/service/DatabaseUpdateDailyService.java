/*
 * A started service that may launch a background antivirus database update and then stops itself.
 * Each onCreate and onStartCommand enters the foreground with an empty notification.
 * onStartCommand loads the controller and preference singletons into fields and starts an
 * AsyncTask that calls updateDatabaseInBackground. It does so only when premium features are
 * allowed, the delay alarm is not running, the EULA is accepted and no scan is running. stopSelf
 * is called right after, without waiting for the task.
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
import com.melnozo.mymobilesecurity.preferences.AntivirusPreferencesHelper;
import com.melnozo.mymobilesecurity.preferences.LicensePreferencesHelper;
import com.melnozo.mymobilesecurity.views.NotificationViewer;

public class DatabaseUpdateDailyService extends Service {
    public AsyncTask<Void, Void, Void> updateTask;
    public AntiVirusDatabaseController databaseController;
    public AntiVirusController antiVirusController;
    public AntivirusPreferencesHelper antivirusPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        // Enters the foreground when the service is created, before any start command arrives.
        startForeground();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground();

        // These fields are filled before the task starts because doInBackground reads
        // databaseController.
        databaseController = AntiVirusDatabaseController.getInstance(getBaseContext());
        antiVirusController = AntiVirusController.getInstance(getBaseContext());
        antivirusPreferences = AntivirusPreferencesHelper.getInstance(getBaseContext());

        // All four conditions must hold; if any one fails, no update starts and the service still
        // stops below.
        if (LicenseController.getInstance(this).allowPremiumFeatures() && !antivirusPreferences.isDelayAlarmStarted()
                &&  LicensePreferencesHelper.getInstance(getBaseContext()).isEULAAccepted()
            && !AntiVirusController.getInstance(getBaseContext()).isScanning()) {
            // The task reference is kept in updateTask; its background work calls the controller
            // through the databaseController field.
            updateTask=new AsyncTask<Void, Void, Void>() {
                @Override
                public Void doInBackground(Void... voids) {
                    databaseController.updateDatabaseInBackground();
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
        // Notification id range 1 to 10000. For example, 1700000012345 % 10000 + 1 = 2346.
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
