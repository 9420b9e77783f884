/*
 * Gathers package names or launcher entries for installed apps from the package manager. Each
 * method requires a non-null context and builds a new collection. Entries it cannot use are
 * skipped, most of them with a logged warning. The name sets drop duplicate names.
 */
package com.telnolin.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.telnolin.android.internal.utils.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class IkarusInstalledAppsRetriever {

    public static Set<String> retrieveInstalledApps(Context context) {
        // A null context fails at once with a NullPointerException that carries this message.
        Objects.requireNonNull(context, "context cannot be null");

        PackageManager packageManager = context.getPackageManager();

        Set<String> packageNames = new HashSet<String>();

        // Flags 0 requests basic info only; null entries and null package names are skipped with a
        // warning instead of stopping the loop.
        for (ApplicationInfo app : packageManager.getInstalledApplications(0)) {
            if (app == null) {
                Log.w("null ApplicationInfo");
                continue;
            }
            if (app.packageName == null) {
                Log.w("null packageName");
                continue;
            }
            packageNames.add(app.packageName);
        }

        return packageNames;
    }

    public static List<ResolveInfo> retrieveInstalledAppsInfo(Context context) {
        Objects.requireNonNull(context, "context cannot be null");

        // ACTION_MAIN with CATEGORY_LAUNCHER matches only activities shown in the launcher, so
        // apps with no launcher icon are left out.
        final Intent query = new Intent(Intent.ACTION_MAIN, null);
        query.addCategory(Intent.CATEGORY_LAUNCHER);

        PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> resolved = packageManager.queryIntentActivities(query, 0);

        final List<ResolveInfo> filteredList = new ArrayList<>();
        for (ResolveInfo ri : resolved) {
            // This app's own entries are removed; an app with several launcher activities yields
            // one ResolveInfo for each.
            if (!ri.activityInfo.packageName.equals(context.getApplicationInfo().packageName)) {
                filteredList.add(ri);
            }
        }
        return filteredList;
    }

    /**
     * Returns package names only for applications whose dataDir starts with "/data/" and that are
     * not system apps. Entries with a null dataDir are skipped without logging.
     */
    public static Set<String> retrieveInstalledNonSystemApps(Context context) {
        Objects.requireNonNull(context, "context cannot be null");

        final PackageManager packageManager = context.getPackageManager();
        Set<String> packageNames = new HashSet<String>();

        for (ApplicationInfo applicationInfo : packageManager.getInstalledApplications(0)) {
            if (applicationInfo == null) {
                Log.w("null ApplicationInfo");
                continue;
            }
            if (applicationInfo.dataDir == null) {
                continue;
            }
            // Example: an app with dataDir "/data/user/0/x" and no FLAG_SYSTEM is kept; a system
            // app, or one whose data lies outside "/data/", is dropped with a warning.
            if (!applicationInfo.dataDir.startsWith("/data/") || (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                Log.w("null dataDir");
                continue;
            }
            if (applicationInfo.packageName == null) {
                Log.w("null packageName");
                continue;
            }
            packageNames.add(applicationInfo.packageName);
        }

        return packageNames;
    }
}
