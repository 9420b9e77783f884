package com.telnolin.android.smsblacklist;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dexprotector.annotations.ClassEncryption;
import com.telnolin.android.internal.smsblacklist.InternalBlacklistItem;
import com.telnolin.android.internal.smsblacklist.SmsBlacklistManager;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.storage.BooleanStorageKey;
import com.telnolin.android.internal.utils.storage.StorageKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import unnamed.PhoneNumberNormalizer;

/**
 * The SMS blacklist.
 *
 * <p>The user can add and remove individual phone numbers to/from the blacklist programmatically
 * and enable or disable the blacklist.
 */
@ClassEncryption
public final class IkarusSmsBlacklist {
    /**
     * Set once by initialize; non-null means initialized. initialize writes it and
     * checkInitialized tests it, both under lock.
     */
    public static Context appContext = null;
    /**
     * Guards appContext so that initialization happens only once.
     */
    public static final Object lock = new Object();
    /**
     * Stored on/off flag for the blacklist. It reads false until enable(true) is called.
     */
    public static final BooleanStorageKey blacklistActiveKey = StorageKey.newInstance(storageKey("blacklistActive"), false);

    /*
    * Prefix the given key with the package name
    */
    public static String storageKey(String key) {
        // Example: "blacklistActive" becomes
        // "com.telnolin.android.smsblacklist.blacklistActive".
        return "com.telnolin.android.smsblacklist." + key;
    }

    /**
     * Add a phone number to the blacklist.
     *
     * @throws IkarusSmsBlacklistNotInitializedException
     */
    public static void addPhoneNumber(String phoneNumber) {
        Objects.requireNonNull(phoneNumber, "phoneNumber cannot be null");
        // The null check runs before the initialization check, so a null number throws
        // NullPointerException even when the blacklist is not initialized.
        checkInitialized();

        // Normalized the same way as in removePhoneNumber, so adding and removing target the same
        // stored entry.
        phoneNumber = PhoneNumberNormalizer.normalize(phoneNumber);

        SmsBlacklistManager.addToBlacklist(phoneNumber);
    }

    /**
     * Throws IkarusSmsBlacklistNotInitializedException until initialize has stored a context.
     */
    public static void checkInitialized() {
        synchronized (lock) {
            if (appContext == null) {
                throw new IkarusSmsBlacklistNotInitializedException();
            }
        }
    }

    /**
     * Remove all phone numbers from the blacklist.
     *
     * @throws IkarusSmsBlacklistNotInitializedException
     */
    public static void clear() {
        checkInitialized();

        SmsBlacklistManager.clearBlacklist();
    }

    /**
     * Enable or disable the blacklist.
     *
     * @throws IkarusSmsBlacklistNotInitializedException
     */
    public static void enable(boolean enable) {
        checkInitialized();
        // The flag is stored through the context kept by initialize, not one passed per call.
        blacklistActiveKey.set(appContext, enable);
    }

    /**
     * Get the number of intercepted blacklist hits for the given phone number.
     *
     * @throws IkarusSmsBlacklistNotInitializedException
     */
    public static int getHitCount(String phoneNumber) {
        Objects.requireNonNull(phoneNumber, "phoneNumber cannot be null");
        checkInitialized();

        return SmsBlacklistManager.getBlacklistHitCount(phoneNumber);
    }

    /**
     * Get the total number of intercepted blacklist hits.
     *
     * @throws IkarusSmsBlacklistNotInitializedException
     */
    public static int getHitCountTotal() {
        checkInitialized();
        return SmsBlacklistManager.getBlacklistHitCountTotal();
    }

    /**
     * Get all items of the blacklist.
     *
     * @throws IkarusSmsBlacklistNotInitializedException
     */
    public static List<BlacklistItem> getItems() {
        checkInitialized();
        List<InternalBlacklistItem> tmpInternalItems =
                SmsBlacklistManager.getBlacklist();

        // Each call builds a new list that wraps every internal item in a public BlacklistItem.
        List<BlacklistItem> items = new ArrayList<BlacklistItem>();
        for (InternalBlacklistItem internalItem : tmpInternalItems) {
            items.add(new BlacklistItem(internalItem));
        }
        return items;
    }

    /**
     * Initializes the blacklist so that it uses the given context and a handler on the main looper.
     *
     * <p>May be invoked multiple times, but the setting for the context and/or handler do not
     * change after the first invocation.
     *
     * <p>Note: If not initialized, the static methods throw
     * IkarusSmsBlacklistNotInitializedException.
     *
     * @throws NullPointerException if context is null
     */
    public static void initialize(Context context) {
        // Uses a handler on the main looper, which is passed on to the blacklist receiver.
        initialize(context, new Handler(Looper.getMainLooper()));
    }

    /**
     * Checks whether the blacklist is currently enabled.
     *
     * @throws IkarusSmsBlacklistNotInitializedException
     */
    public static boolean isEnabled() {
        checkInitialized();
        return blacklistActiveKey.get(appContext);
    }

    /**
     * Register a blacklist listener.
     *
     * @param listener the listener to be registered
     * @throws IkarusSmsBlacklistNotInitializedException
     */
    public static void registerListener(IkarusSmsBlacklistListener listener) {
        Objects.requireNonNull(listener, "listener cannot be null");
        checkInitialized();
        IkarusSmsBlacklistReceiver.addListener(listener);
    }

    /**
     * Remove a phone number from the blacklist.
     *
     * @throws IkarusSmsBlacklistNotInitializedException
     */
    public static void removePhoneNumber(String phoneNumber) {
        Objects.requireNonNull(phoneNumber, "phoneNumber cannot be null");
        checkInitialized();

        phoneNumber = PhoneNumberNormalizer.normalize(phoneNumber);

        SmsBlacklistManager.deleteFromBlacklist(phoneNumber);
    }

    /**
     * Unregisters a previously registered listener.
     *
     * @param listener the listener to be unregistered
     * @throws IkarusSmsBlacklistNotInitializedException
     */
    public static void unregisterListener(IkarusSmsBlacklistListener listener) {
        Objects.requireNonNull(listener, "listener cannot be null");
        checkInitialized();

        IkarusSmsBlacklistReceiver.removeListener(listener);
    }

    /**
     * Initializes the blacklist so that it uses the given context and event handler.
     *
     * <p>The event handler is passed on to the blacklist receiver.
     *
     * <p>May be invoked multiple times, but the setting for the context and/or handler do not
     * change after the first invocation.
     *
     * <p>Note: If not initialized, the static methods throw
     * IkarusSmsBlacklistNotInitializedException.
     *
     * @throws NullPointerException if context or handler is null
     */
    public static void initialize(Context context, Handler handler) {
        Objects.requireNonNull(context, "context cannot be null");
        Objects.requireNonNull(handler, "handler cannot be null");
        // The check and the setup share one lock, so concurrent calls initialize only once. Later
        // calls log a warning and keep the first context and handler.
        synchronized (lock) {
            if (appContext != null) {
                Log.w("IkarusSmsBlacklist already initialized, returning");
                return;
            }
            // From here on checkInitialized passes and any further initialize call returns early.
            appContext = context.getApplicationContext();

            SmsBlacklistManager.initialize(context);

            // The receiver gets a handler only on the first successful call.
            IkarusSmsBlacklistReceiver.setHandler(handler);
        }
    }
}
