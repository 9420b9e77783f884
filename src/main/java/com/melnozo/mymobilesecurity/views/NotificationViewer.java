/*
 * Builds notifications for the app, all on one low-importance channel that is created on demand.
 * Each notification opens a given activity when tapped, through an immutable PendingIntent. A
 * lazily created instance holds the application context, which getNotificationBuilder and
 * getChannelName read.
 */
package com.melnozo.mymobilesecurity.views;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.activity.DashboardActivity;

/**
 * Builds the app's notifications, all on one channel.
 */
public class NotificationViewer {
    /**
     * Notifications are posted on the channel with this id.
     */
    public static final String CHANNEL_ID = "notification_channel";

    public static NotificationViewer instance;
    public final Context context;

    /**
     * The context of the first call is the one kept; contexts passed in later calls are ignored.
     */
    public static NotificationViewer getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationViewer(context);
        }
        return instance;
    }

    public NotificationViewer(Context context) {
        // The application context is kept so this long-lived object does not hold an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Creates the channel if it does not exist yet and returns its id.
     */
    public static String createNotificationChannelAndGetId(Context context) {
        // Channels exist only from API 26; below that the id is returned but has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                // IMPORTANCE_LOW shows the notification without sound.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW));
            }
        }
        return CHANNEL_ID;
    }

    public String getChannelName() {
        return context.getString(R.string.notification_channel_name);
    }

    /**
     * The notification that the protection's foreground service shows; the status notification
     * later replaces its text under the same id.
     */
    public Notification getForegroundServiceNotification() {
        // Ongoing, so the user cannot swipe it away, and alerting only once, so updates under the
        // same id stay silent.
        return getNotificationBuilder(R.drawable.logo_orange, context.getString(R.string.brand_name),
                context.getString(R.string.notification_protection_running), true, DashboardActivity.class, true).build();
    }

    /**
     * Tapping the notification opens activityClass.
     */
    public NotificationCompat.Builder getNotificationBuilder(int smallIcon, String title, String text, boolean ongoing,
                                                             Class<? extends Activity> activityClass, boolean onlyAlertOnce) {
        Intent intent = new Intent(context, activityClass);
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP brings a
        // running instance forward and closes the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means intents for the same activity share one
        // PendingIntent, whose extras are replaced. FLAG_IMMUTABLE is required from Android 12.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, createNotificationChannelAndGetId(context))
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(onlyAlertOnce)
                .setContentIntent(contentIntent);
    }
}
