/*
 * Reacts to the sent status of the SIM-change SMS report by reading the result code set by the
 * sender. For the four listed SmsManager errors it asks AlarmManager to run SimChangeReceiver
 * again after 60 seconds with a wakeup alarm. It then logs the outcome through LogController in
 * every case.
 */
package com.melnozo.mymobilesecurity.receiver;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.controller.LogController;

/**
 * This Broadcast Receiver is informed whenever an SMS is submitted to service center.
 *
 */
@Deprecated
public class SimChangeSMSStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only these four error codes schedule a retry; RESULT_OK and any other code are only
        // logged.
        if (getResultCode() == SmsManager.RESULT_ERROR_NO_SERVICE
                || getResultCode() == SmsManager.RESULT_ERROR_RADIO_OFF
                || getResultCode() == SmsManager.RESULT_ERROR_GENERIC_FAILURE
                || getResultCode() == SmsManager.RESULT_ERROR_NULL_PDU) {
            //If failed, retry again after a period of 60 seconds
            PendingIntent simDataReportIntent = PendingIntent.getBroadcast(context, R.id.sim_change_report_scheduler,
                    new Intent(context, SimChangeReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The fixed request code together with FLAG_CANCEL_CURRENT replaces any earlier retry
            // intent, so repeated failures leave only the newest retry pending. Since set is
            // inexact on newer platform versions, the retry can come later than 60 seconds.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, simDataReportIntent);
        }

        // Runs after any retry has been scheduled; the default branch logs every code not listed
        // here.
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                LogController.log("Attempt to report Sim Change success ");
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                LogController.log("Attempt to report Sim Change failed because Generic failure ");
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                LogController.log("Attempt to report Sim Change failed because Radio off ");
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                LogController.log("Attempt to report Sim Change failed because Null PDU ");
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                LogController.log("Attempt to report Sim Change failed because No Service ");
                break;
            default:
                LogController.log("Attempt to report Sim Change failed because unspecified reason ");
                break;
        }
    }

}
