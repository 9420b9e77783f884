package com.telnolin.android.theftprotection;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.telnolin.android.internal.theftprotection.CurrentSim;
import com.telnolin.android.internal.theftprotection.SimChangePreferenceKeys;
import com.telnolin.android.internal.utils.CommonManifestChecker;
import com.telnolin.android.internal.utils.IkarusPermissionChecker;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.SafeListenerCollection;
import com.telnolin.android.utils.ManifestRequirementsNotMetException;

import java.util.Objects;

/**
 * Detector that is capable of recognizing whenever the device's SIM card is changed.
 *
 * <h4>Initialize SIM-change detection</h4>
 * <p>If not exists, add an <code>android:name</code> attribute to the <code>&lt;application&gt;</code> element of the app's
 * manifest file:
 * <code>&lt;application <b>android:name=".YourApp"</b>&gt;</code></p>
 * <p>Make sure that the Application class exists, and extends the <code>Application</code> class. In case of the above example,
 * the code should look like the following:<br />
 * <pre>
 * import android.app.Application;
 *
 * public class YourApp extends Application {
 *     <b>@Override
 *     public void onCreate() {
 *         super.onCreate();
 *         IkarusSimChangeDetector.initialize(this);
 *     }</b>
 * }
 * </pre></p>
 */
public final class IkarusSimChangeDetector {
    /**
     * Guards setting and checking the static context only; preferences and listeners are not
     * accessed under it.
     */
    public static final Object lock = new Object();
    public static final SafeListenerCollection<Listener> listeners = SafeListenerCollection.newInstance();

    /**
     * Note that there are no concurrency issues here - the variable will be set once, to "true" in case there is
     * a device shutdown triggered, then never to false again. Even if we cannot actually modify it on a locking level,
     * there is no chance to miss its getting enabled.
     *
     * Marked volatile simply to check its most recent state.
     */
    public static volatile boolean shuttingDown = false;

    /**
     * Set once by initialize and never cleared; null means not initialized. Only the public entry
     * points check it via checkInitialized.
     */
    public static Context context;

    /**
     * On first run the current SIM is stored as the baseline, so the next check does not report a
     * change. From Android 10 (Q) on, a set SIM_UPDATE_ANDROID10 flag forces one more baseline,
     * and the flag is then cleared.
     */
    public static void initPreferences() {
        boolean androidQuirk = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            androidQuirk = SimChangePreferenceKeys.SIM_UPDATE_ANDROID10.get(context);
        }
        if (!SimChangePreferenceKeys.SIM_CHANGE_DETECTION_INITIALIZED.get(context) || androidQuirk) {
            saveCurrentSim();
            SimChangePreferenceKeys.SIM_CHANGE_DETECTION_INITIALIZED.set(context, true);
            SimChangePreferenceKeys.SIM_UPDATE_ANDROID10.set(context, false);
        }
    }

    /**
     * Actions other than the shutdown and SIM-state ones are only logged.
     */
    public static void handleAction(final String action) {
        Log.i(action);
        // Once a shutdown broadcast is seen, later SIM checks and saves are skipped for the rest
        // of the process.
        if (action.equals("android.intent.action.ACTION_SHUTDOWN") || action.equals("android.intent.action.QUICKBOOT_POWEROFF")) {
            markShuttingDown();
        } else if (action.equals("android.intent.action.SIM_STATE_CHANGED")) {
            checkSimChange();
        }
    }

    /**
     * Listeners are told only while detection is enabled, but the current ID is saved either way.
     * So enabling later does not report an older change.
     */
    public static void checkSimChange() {
        Log.i("Checking SIM change");

        if(shuttingDown) {
            Log.w("Device is shutting down");
            return;
        }

        // Permission check
        if (!IkarusPermissionChecker.hasOwnAppPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            Log.w("READ_PHONE_STATE permission not available");
            notifyPermissionMissing();
            return;
        }

        // While the SIM is not ready nothing is saved, so the last seen ID stays the comparison
        // base for the next broadcast.
        if (isSimPresent()) {
            final String currentSim = CurrentSim.get(context);
            final String previousSim = SimChangePreferenceKeys.PREVIOUS_SIM_CARD_ID.get(context);

            Log.i("Current: " + currentSim + ", previous: " + previousSim);

            if (!previousSim.equals(currentSim)) {
                Log.i("SIM changed");

                if (SimChangePreferenceKeys.SIM_CHANGE_DETECTION_ENABLED.get(context)) {
                    // Arguments go in the order (previous, current), matching
                    // Listener.onSimChanged(oldSimId, newSimId).
                    listeners.iterate(new SafeListenerCollection.ListenerTask<Listener>() {
                        @Override
                        public void doRun(final Listener listener) {
                            listener.onSimChanged(previousSim, currentSim);
                        }
                    });
                }
            } else {
                Log.i("SIM unchanged");
            }

            saveCurrentSim();
        } else {
            Log.w("SIM not ready");
        }
    }

    public static void notifyPermissionMissing() {
        listeners.iterate(new SafeListenerCollection.ListenerTask<Listener>() {
            @Override
            public void doRun(final Listener listener) {
                listener.onPermissionNotAvailable("android.permission.READ_PHONE_STATE");
            }
        });
    }

    /**
     * Enables or disables active notifications whenever a change in the SIM card is detected.
     *
     * The <code>enabled</code> setting will be restored on device restart.
     * @param enabled <code>true</code> if this component is to be enabled, <code>false</code> otherwise
     * @see #registerListener(Listener)
     */
    public static void enable(final boolean enabled) {
        checkInitialized();
        SimChangePreferenceKeys.SIM_CHANGE_DETECTION_ENABLED.set(context, enabled);
    }

    /**
     * Permission is checked before the shutdown flag, so listeners hear about a missing permission
     * even during power-off.
     */
    public static void saveCurrentSim() {
        // Permission check
        if (!IkarusPermissionChecker.hasOwnAppPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            Log.w("READ_PHONE_STATE permission not available");
            listeners.iterate(new SafeListenerCollection.ListenerTask<Listener>() {
                @Override
                public void doRun(Listener listener) {
                    listener.onPermissionNotAvailable("android.permission.READ_PHONE_STATE");
                }
            });
            return;
        }

        if (shuttingDown) {
            Log.w("Device is shutting down");
            return;
        }

        CurrentSim.set(context, CurrentSim.get(context));
    }
    /**
     * From API 23 (M) on, the phone slot count decides. Older versions need both a mobile network
     * type and a device ID.
     */
    public static boolean hasSimSupport() {
        final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Due to some breaking changes to the way to get telephony service, we have to support
        // two different ways to detect whether the device has SIM support or not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return manager.getPhoneCount() != 0;
        } else {
            final ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            return conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null &&
                manager.getDeviceId() != null;
        }
    }

    /**
     * Returns false on devices without SIM support, so checkSimChange then only logs "SIM not
     * ready".
     */
    public static boolean isSimPresent() {
        final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (hasSimSupport()) {
            // Due to some breaking changes to the way to get telephony service, we have to support
            // two different ways to detect whether a SIM is present or not.
            boolean ready;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ready = manager.getSimState() == TelephonyManager.SIM_STATE_READY || manager.getSimState() == TelephonyManager.SIM_STATE_ABSENT;
            } else {
                ready = manager.getSubscriberId() != null || manager.getSimState() == TelephonyManager.SIM_STATE_ABSENT;
            }
            return ready;
        }

        return false;
    }
    public static void markShuttingDown() {
        shuttingDown = true;
    }

    /**
     * Returns whether active notifications whenever a change in the SIM card is detected are enabled.
     *
     * @return <code>true</code> if this component is to be enabled, <code>false</code> otherwise
     * @see #registerListener(Listener)
     */
    public static boolean isEnabled() {
        checkInitialized();
        return SimChangePreferenceKeys.SIM_CHANGE_DETECTION_ENABLED.get(context);
    }

    /**
     * Initialize SIM-change detection.
     *
     * It is valid to call this method more than once; later calls return without effect.
     * @param context to operate in
     */
    public static void initialize(final Context context) {
        initialize(context, new Handler(Looper.getMainLooper()));
    }

    /**
     * Initialize SIM-change detection.
     *
     * It is valid to call this method more than once; later calls return without effect.
     * @param context to operate in
     * @param handler the handler on which received SIM broadcasts are processed
     */
    public static void initialize(final Context context, final Handler handler) {
        Objects.requireNonNull(context, "context cannot be null");
        Objects.requireNonNull(handler, "handler cannot be null");

        // Checking and setting the context under one lock makes setup run once even with
        // concurrent calls; the first caller's context and handler are kept.
        synchronized (lock) {
            if (IkarusSimChangeDetector.context != null) {
                Log.w("SIM-change detection already initialized, returning");

                return;
            }

            IkarusSimChangeDetector.context = context;
            // Must follow the assignment, because checkManifest reads the static context.
            checkManifest();

            // From here on, SIM broadcasts are queued on this handler instead of making the
            // receiver throw.
            IkarusSimReceiver.setHandler(handler);

            initPreferences();
        }
    }

    public static void checkManifest() {
        if(!IkarusPermissionChecker.hasOwnAppPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            // Without runtime permissions (before API 23) a missing permission is fatal, otherwise listeners are notified
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                throw new ManifestRequirementsNotMetException(Manifest.permission.READ_PHONE_STATE);
            } else {
                notifyPermissionMissing();
            }
        }

        final PackageInfo ownPackageInfo = CommonManifestChecker.getOwnPackageInfo(context);
        // Without package info, the Application-subclass hint is skipped.
        if(ownPackageInfo == null) {
            return;
        }

        if(!CommonManifestChecker.hasApplicationSubclass(ownPackageInfo)) {
            Log.w("There is no <application> tag in your manifest file. You are encouraged to put your IkarusSimChangeDetector.initialize call into an Application subclass.");
        }
    }

    public static void checkInitialized() {
        synchronized (lock) {
            if (context == null) {
                throw new IkarusSimChangeDetectorNotInitializedException();
            }
        }
    }

    /**
     * Registers a new callback that should be executed whenever a SIM change is detected.
     *
     * @param listener will be notified
     * @see Listener
     */
    public static void registerListener(final Listener listener) {
        Objects.requireNonNull(listener, "listener cannot be null");
        checkInitialized();

        listeners.add(listener);
    }

    /**
     * Unregisters an earlier added callback.
     *
     * @param listener will be removed
     * @see Listener
     */
    public static void unregisterListener(final Listener listener) {
        Objects.requireNonNull(listener, "listener cannot be null");
        checkInitialized();

        listeners.remove(listener);
    }

    /**
     * A listener invoked when the SIM card has changed.
     */
    public interface Listener {
        /**
         * Called when the SIM card has changed.
         * @param oldSimId the SIM ID before the change
         * @param newSimId the SIM ID after the change
         */
        void onSimChanged(String oldSimId, String newSimId);

        /**
         * Called if a required permission is not available to the app.
         * @param permission missing permission
         */
        void onPermissionNotAvailable(String permission);
    }
}
