/*
 * Forwards each received broadcast's action to IkarusSimChangeDetector.handleAction through a
 * shared handler stored by setHandler, so the work runs on that handler's thread after onReceive
 * returns; setHandler must be called first, as initialize does.
 */
package com.telnolin.android.theftprotection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.telnolin.android.internal.utils.Log;

public final class IkarusSimReceiver extends BroadcastReceiver {
    /**
     * Guards staticHandler between setHandler and onReceive.
     */
    private static final Object LOCK = new Object();

    private static Handler staticHandler = null;

    public static void setHandler(final Handler handler) {
        synchronized(LOCK) {
            IkarusSimReceiver.staticHandler = handler;
        }
    }

    /**
     * Handles the latest broadcast event from the OS.
     * @param context not used
     * @param intent This Intent defines the broadcast event.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        synchronized(LOCK) {
            // A broadcast arriving before initialization throws rather than being dropped.
            if(staticHandler == null) {
                Log.e("No handler set. Guess: did you forget to call IkarusSimChangeDetector.initialize in the onCreate method of your Application subclass?");
                throw new IkarusSimChangeDetectorNotInitializedException();
            }

            staticHandler.post(new Runnable() {
                @Override
                public void run() {
                    // handleAction ignores every action except the shutdown ones and
                    // SIM_STATE_CHANGED.
                    IkarusSimChangeDetector.handleAction(intent.getAction());
                }
            });
        }
    }
}
