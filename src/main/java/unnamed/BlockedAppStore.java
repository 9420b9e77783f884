/*
 * Each entry maps a package name to a JSON string holding name, system, blocked and unlocked. read
 * turns an entry back into a BlockedApp and returns null when it is missing or unreadable. Every
 * change reads through findApp and then writes through save, which commits synchronously. The
 * store does no locking of its own, so callers must make each read-then-write step atomic.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import com.telnolin.android.appblocking.BlockedApp;
import com.telnolin.android.internal.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The apps app blocking knows of, kept in their own shared preferences: one JSON entry per package
 * name. Callers guard it with IkarusAppBlocker's lock.
 */
public final class BlockedAppStore {
    public static final String PREFERENCES_NAME = "com.telnolin.android.appblocking.apps";
    /**
     * Only String entries are expected in this file: listAllApps casts each value to String, so a
     * value of any other type would throw ClassCastException.
     */
    public final SharedPreferences preferences;

    public BlockedAppStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public BlockedApp findApp(String packageName) {
        return read(packageName, preferences.getString(packageName, null));
    }

    /** Adds the app unblocked. */
    public void addApp(Context context, ApplicationInfo applicationInfo) {
        String name = String.valueOf(context.getPackageManager().getApplicationLabel(applicationInfo));
        // Saving overwrites any existing entry for the package, so adding a known app resets it to
        // unblocked and not unlocked.
        save(new BlockedApp(applicationInfo.packageName, name, (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0, false, false));
    }

    public void removeApp(String packageName) {
        preferences.edit().remove(packageName).commit();
    }

    /** Ordered by app name. */
    public List<BlockedApp> listAllApps() {
        List<BlockedApp> apps = new ArrayList<BlockedApp>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            BlockedApp app = read(entry.getKey(), (String) entry.getValue());
            if (app != null) {
                apps.add(app);
            }
        }
        // Names are compared ignoring case, so "banking" sorts before "Camera".
        apps.sort((a, b) -> a.appName.compareToIgnoreCase(b.appName));
        return apps;
    }

    public List<BlockedApp> listNonSystemApps() {
        return listApps(false);
    }

    public List<BlockedApp> listSystemApps() {
        return listApps(true);
    }

    /** Blocked and not unlocked until the next relock. */
    public boolean isPackageBlocked(String packageName) {
        BlockedApp app = findApp(packageName);
        // A package that is unknown or unreadable counts as not blocked.
        return app != null && app.blocked && !app.unlocked;
    }

    /** A package not known yet is added under its package name. Either way it is relocked. */
    public void setPackageBlocked(String packageName, boolean blocked) {
        BlockedApp app = findApp(packageName);
        // Such an app uses its package name as its display name and is marked as not a system app.
        if (app == null) {
            app = new BlockedApp(packageName, packageName, false, false, false);
        }
        app.blocked = blocked;
        // Clearing unlocked here means an app that is blocked again after an unlock needs a fresh
        // unlock.
        app.unlocked = false;
        save(app);
    }

    public void unlockPackage(String packageName) {
        BlockedApp app = findApp(packageName);
        if (app != null) {
            app.unlocked = true;
            save(app);
        }
    }

    public void relockAll() {
        // Only the entries whose flag changes are rewritten, each in its own commit.
        for (BlockedApp app : listAllApps()) {
            if (app.unlocked) {
                app.unlocked = false;
                save(app);
            }
        }
    }

    /**
     * listAllApps is already sorted, so the filtered list keeps the name order.
     */
    public List<BlockedApp> listApps(boolean systemApps) {
        List<BlockedApp> apps = new ArrayList<BlockedApp>();
        for (BlockedApp app : listAllApps()) {
            if (app.systemApp == systemApps) {
                apps.add(app);
            }
        }
        return apps;
    }

    public void save(BlockedApp app) {
        try {
            JSONObject json = new JSONObject().put("name", app.appName).put("system", app.systemApp)
                    .put("blocked", app.blocked).put("unlocked", app.unlocked);
            // The package name is the preference key and not part of the JSON; read gets it back
            // from the key.
            preferences.edit().putString(app.appPackageName, json.toString()).commit();
        } catch (JSONException e) {
            Log.e("Could not store app " + app.appPackageName, e);
        }
    }

    /**
     * A missing or wrongly typed field makes JSONObject throw; that is logged and turned into
     * null, so listAllApps skips the entry.
     */
    public static BlockedApp read(String packageName, String stored) {
        if (stored == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(stored);
            return new BlockedApp(packageName, json.getString("name"), json.getBoolean("system"),
                    json.getBoolean("blocked"), json.getBoolean("unlocked"));
        } catch (JSONException e) {
            Log.e("Unreadable entry for " + packageName, e);
            return null;
        }
    }
}
