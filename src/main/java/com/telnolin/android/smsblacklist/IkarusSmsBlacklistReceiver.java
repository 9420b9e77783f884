/*
 * When a handler is set, the blacklist is enabled and the first message's sender is blacklisted,
 * onReceive aborts an ordered broadcast, records a hit for that sender and posts the listener
 * calls to the handler. In every other case the SMS passes on untouched. The handler and the
 * listeners are static, so all receiver instances share them.
 */
package com.telnolin.android.smsblacklist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.telnolin.android.internal.smsblacklist.SmsBlacklistManager;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.SafeListenerCollection;

/**
 * Withholds incoming SMS from blacklisted numbers while the blacklist is enabled. Registered in the
 * manifest ahead of the other SMS receivers.
 */
public final class IkarusSmsBlacklistReceiver extends BroadcastReceiver {
    /**
     * This lock guards only the handler; listeners are added, removed and iterated without it.
     */
    public static final Object lock = new Object();
    public static Handler handler;
    public static final SafeListenerCollection<IkarusSmsBlacklistListener> listeners = SafeListenerCollection.newInstance();

    public static void setHandler(Handler handler) {
        synchronized (lock) {
            IkarusSmsBlacklistReceiver.handler = handler;
        }
    }

    public static void addListener(IkarusSmsBlacklistListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(IkarusSmsBlacklistListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Handler currentHandler;
        // Reading the handler once into a local makes the null check and the later post use the
        // same handler, even if setHandler runs in between.
        synchronized (lock) {
            currentHandler = handler;
        }
        // Until IkarusSmsBlacklist.initialize sets a handler, every SMS passes on.
        if (currentHandler == null || !IkarusSmsBlacklist.blacklistActiveKey.get(context)) {
            return;
        }
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0 || messages[0] == null) {
            return;
        }
        final String sender = messages[0].getOriginatingAddress();
        if (sender == null || !SmsBlacklistManager.isBlacklisted(sender)) {
            return;
        }
        // abortBroadcast applies only to ordered broadcasts, so a non-ordered delivery still
        // records the hit and notifies listeners but does not stop other receivers.
        if (isOrderedBroadcast()) {
            abortBroadcast();
        }
        SmsBlacklistManager.recordHit(sender);
        Log.i("SMS from a blacklisted number withheld");
        currentHandler.post(() -> listeners.iterate(listener -> listener.onSmsBlocked(sender)));
    }
}
