package com.telnolin.android.theftprotection;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.telnolin.android.internal.theftprotection.AdminReceiverManifestChecker;
import com.telnolin.android.internal.theftprotection.DeviceAdmin;
import com.telnolin.android.internal.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Locks the device: the screen is turned off and locked, and the app's information screen is shown.
 * Open {@link OldPasswordActivity} screens close on {@link #unlock()}.
 */
public final class IkarusDeviceLocker {

    public static final Object lock = new Object();
    public static Context context;
    public static Class<? extends Activity> infoActivity;
    public static final List<Activity> lockScreens = new ArrayList<>();

    public static void initialize(Context context, Class<? extends Activity> infoActivity) {
        Objects.requireNonNull(context, "context cannot be null");
        Objects.requireNonNull(infoActivity, "infoActivity cannot be null");
        AdminReceiverManifestChecker.checkManifest(context);
        synchronized (lock) {
            IkarusDeviceLocker.context = context.getApplicationContext();
            IkarusDeviceLocker.infoActivity = infoActivity;
        }
    }

    /**
     * @throws IkarusNotDeviceAdministratorException if the app is not device administrator
     * @throws IllegalStateException if initialize has not run
     */
    public static void lock() throws IkarusNotDeviceAdministratorException {
        final Context ctx;
        final Class<? extends Activity> info;
        synchronized (lock) {
            ctx = context;
            info = infoActivity;
        }
        if (ctx == null) {
            throw new IllegalStateException("IkarusDeviceLocker is not initialized");
        }
        if (!DeviceAdmin.getInstance().isActive(ctx)) {
            throw new IkarusNotDeviceAdministratorException(ctx.getPackageName());
        }
        Log.i("Locking device");
        DeviceAdmin.getPolicyManager(ctx).lockNow();
        ctx.startActivity(new Intent(ctx, info).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Closes the lock screens that are open.
     */
    public static void unlock() {
        final List<Activity> screens;
        synchronized (lock) {
            screens = new ArrayList<>(lockScreens);
        }
        Log.i("Unlocking device");
        for (final Activity screen : screens) {
            screen.runOnUiThread(screen::finish);
        }
    }

    /**
     * The device administrator receiver; the manifest must declare it with BIND_DEVICE_ADMIN.
     */
    public static class Receiver extends DeviceAdminReceiver {
    }

    /**
     * Base of the app's lock screen. It shows over the keyguard and ignores the back key: it
     * closes when the subclass finishes it (on the right password) or on {@link #unlock()}.
     */
    public abstract static class OldPasswordActivity extends Activity {

        public abstract int getLayoutId();

        /**
         * Runs in onCreate once the layout is set.
         */
        public void doOnCreate() {
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
            setContentView(getLayoutId());
            synchronized (lock) {
                lockScreens.add(this);
            }
            doOnCreate();
        }

        @Override
        protected void onDestroy() {
            synchronized (lock) {
                lockScreens.remove(this);
            }
            super.onDestroy();
        }

        @Override
        public void onBackPressed() {
        }
    }
}
