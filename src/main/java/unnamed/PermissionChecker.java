package unnamed;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;

import com.telnolin.android.internal.utils.Log;

/**
 * The two special permissions app launch detection needs: usage access and drawing over other apps.
 */
public final class PermissionChecker {

    /** Logs at detector start which of the two permissions is missing. */
    public static void prepare(Context context) {
        Log.i("Usage stats permission: " + hasUsageStatsPermission(context) + ", draw overlays: " + canDrawOverlays(context));
    }

    public static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        // MODE_DEFAULT leaves the decision to the permission grant.
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return context.checkCallingOrSelfPermission("android.permission.PACKAGE_USAGE_STATS") == PackageManager.PERMISSION_GRANTED;
        }
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public static boolean canDrawOverlays(Context context) {
        return Settings.canDrawOverlays(context);
    }
}
