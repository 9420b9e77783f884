/*
 * Keeps a foreground anti-theft notification built by NotificationViewer, always with notification
 * id 1. onCreate sets up the viewer and shows the notification. onStartCommand shows it again for
 * the action "START" and removes it for "STOP", and ignores any other action. onBind returns null,
 * so the service cannot be bound.
 */
package com.melnozo.mymobilesecurity.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.activity.AntiTheftAlarmActivity;
import com.melnozo.mymobilesecurity.views.NotificationViewer;

public class AntiTheftService extends Service {

    /**
     * Set in onCreate; startForegroundNotification needs it, so it must not be called before
     * onCreate.
     */
    public NotificationViewer notificationViewer;

    public final void startForegroundNotification(){
        // Built from the anti-theft option text and the alarm success text, with
        // AntiTheftAlarmActivity passed as the target class.
        Notification notification = notificationViewer.getNotificationBuilder(
                R.drawable.logo_red_nb,
                getString(R.string.anti_theft_options_text),
                getString(R.string.command_alarm_success),
                true,
                AntiTheftAlarmActivity.class,
                true).build();

        // Because the id is fixed, a repeated START updates the same notification. From API 34 on,
        // the special-use service type is passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1,notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }
        else{
            startForeground(1, notification);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationViewer = NotificationViewer.getInstance(this);
        startForegroundNotification();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            switch (action) {
                case "START":
                    startForegroundNotification();
                    break;
                case "STOP":
                    // Removes the notification and leaves foreground state, but does not stop the
                    // service.
                    stopForeground(true);
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
