package host;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part that Robolectric does not play by itself: a real device grants the
 * manifest's install-time (normal) permissions when the app is installed. Runtime permissions
 * stay the user's to grant.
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

    public static Application install() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(INSTALL_TIME_PERMISSIONS);
        return application;
    }
}
