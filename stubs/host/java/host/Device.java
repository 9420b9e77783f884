package host;

import android.app.AppOpsManager;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part that Robolectric does not play by itself: its storage volume from the start
 * ({@link DeviceRunner} calls {@link #start()} for every run), and the manifest's install-time
 * (normal) permissions granted when the app is installed. Runtime permissions and all-files access
 * (an app-op left at its default on install) stay the user's to grant.
 */
public final class Device {

    public static final String[] INSTALL_TIME_PERMISSIONS = {
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.RECEIVE_BOOT_COMPLETED",
            "android.permission.WAKE_LOCK",
            "android.permission.FOREGROUND_SERVICE",
            "android.permission.FOREGROUND_SERVICE_DATA_SYNC",
            "android.permission.FOREGROUND_SERVICE_SPECIAL_USE",
            "android.permission.REQUEST_DELETE_PACKAGES",
            "android.permission.QUERY_ALL_PACKAGES",
    };

    public static void start() {
        ShadowEnvironment.addExternalDir("emulated");
    }

    public static Application install() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(INSTALL_TIME_PERMISSIONS);
        shadowOf(application.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                application.getApplicationInfo().uid, application.getPackageName(), AppOpsManager.MODE_DEFAULT);
        return application;
    }
}
