/*
 * Keeps the permission weights, their sum, the two thresholds and a timestamp in static fields
 * guarded by one lock. initialize loads them from stored JSON, and updateDatabase writes new data
 * to storage before applying it. apply indexes weights by the last segment of each permission name
 * and recomputes the sum, then replaces every field together. Getters read under the same lock,
 * and the list of platform permission names is built by reflection once and cached.
 */
package com.telnolin.android.internal.privacycontrol;

import android.Manifest;
import android.content.Context;

import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.storage.StorageKey;
import com.telnolin.android.internal.utils.storage.StringStorageKey;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * The privacy-control database: permission weights, keyed by the last segment of the permission
 * name ("READ_SMS"), with their sum, the safe (low) and dangerous (high) rating thresholds and the
 * timestamp of the update they came with. Kept in the SDK's preferences in the update server's
 * JSON format and loaded by initialize.
 */
public final class WeightsManager {

    /**
     * Guards every static field here, so readers never see a half-applied update.
     */
    public static final Object lock = new Object();

    /**
     * Empty means no database has been stored yet.
     */
    public static final StringStorageKey DATABASE = StorageKey.newInstance("privacycontrol_database", "");

    /**
     * Set by initialize and used by updateDatabase to store data, so initialize must run first.
     */
    public static Context context;
    /**
     * Empty until data is loaded or applied.
     */
    public static Map<String, Double> weights = Collections.emptyMap();
    public static double sum = 0;
    public static double threshLow = 0;
    public static double threshHigh = 0;
    public static long lastUpdateTimestamp = 0;
    /**
     * Null until the first getAllSystemPermissions call fills it.
     */
    public static Set<String> systemPermissions;

    public static void initialize(final Context context) {
        Objects.requireNonNull(context, "context cannot be null");

        synchronized (lock) {
            WeightsManager.context = context;
            final String stored = DATABASE.get(context);
            // With nothing stored, all fields keep their defaults: an empty map and zeros.
            if (stored.length() == 0) {
                return;
            }
            try {
                // All four arguments are parsed before apply runs, so a malformed part leaves
                // every field as it was.
                apply(JSONConverter.convertJSONtoWeightedPermission(stored), JSONConverter.extractThreshLow(stored),
                        JSONConverter.extractThreshHigh(stored), JSONConverter.extractTimestamp(stored));
            } catch (final IOException e) {
                Log.e("Stored privacy control database unreadable", e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Stores new weights, thresholds and timestamp and uses them from now on.
     */
    public static void updateDatabase(final List<WeightedPermission> weightedPermissions, final double threshLow,
            final double threshHigh, final long timestamp) throws IOException {
        Objects.requireNonNull(weightedPermissions, "weightedPermissions cannot be null");

        synchronized (lock) {
            // Stored before applying; if conversion throws, neither storage nor the fields change.
            DATABASE.set(context, JSONConverter.convertToJSON(weightedPermissions, threshLow, threshHigh, timestamp));
            apply(weightedPermissions, threshLow, threshHigh, timestamp);
        }
        Log.i("Privacy control database updated, " + weightedPermissions.size() + " weights"); //$NON-NLS-1$
    }

    /**
     * Not locked itself; both callers hold the lock while calling it.
     */
    public static void apply(final List<WeightedPermission> weightedPermissions, final double threshLow,
            final double threshHigh, final long timestamp) {
        final Map<String, Double> newWeights = new HashMap<String, Double>();
        for (final WeightedPermission weightedPermission : weightedPermissions) {
            // "android.permission.READ_SMS" gives the key READ_SMS.
            final String[] split = weightedPermission.permission.split("\\."); //$NON-NLS-1$
            // Only a name made of dots alone, such as "...", splits into no parts, because split
            // drops trailing empty strings.
            if (split.length == 0) {
                Log.w("Illegal permission name " + weightedPermission.permission); //$NON-NLS-1$
                continue;
            }
            // Names with the same last segment collide, and the later one wins: "a.X" with weight
            // 1 followed by "b.X" with weight 2 leaves X at 2.
            newWeights.put(split[split.length - 1], weightedPermission.weight);
        }
        double newSum = 0;
        // The sum runs over the map, so an overwritten weight is not counted; the example above
        // sums to 2, not 3.
        for (final Double weight : newWeights.values()) {
            newSum += weight.doubleValue();
        }
        // Fields are replaced, not mutated, so a map a caller got earlier stays unchanged.
        WeightsManager.weights = Collections.unmodifiableMap(newWeights);
        WeightsManager.sum = newSum;
        WeightsManager.threshLow = threshLow;
        WeightsManager.threshHigh = threshHigh;
        WeightsManager.lastUpdateTimestamp = timestamp;
    }

    public static Map<String, Double> getAllPermissions() {
        synchronized (lock) {
            // Returns an unmodifiable map, so callers cannot change the weights.
            return weights;
        }
    }

    public static double getSum() {
        synchronized (lock) {
            return sum;
        }
    }

    public static double getThreshLow() {
        synchronized (lock) {
            return threshLow;
        }
    }

    public static double getThreshHigh() {
        synchronized (lock) {
            return threshHigh;
        }
    }

    public static long getLastUpdateTimestamp() {
        synchronized (lock) {
            return lastUpdateTimestamp;
        }
    }

    /**
     * The permission names the platform predefines (the constants of android.Manifest.permission).
     */
    public static Set<String> getAllSystemPermissions(final Context context) {
        Objects.requireNonNull(context, "context cannot be null");

        synchronized (lock) {
            if (systemPermissions == null) {
                final Set<String> names = new TreeSet<String>();
                // getFields yields only public fields, including inherited ones.
                for (final Field field : Manifest.permission.class.getFields()) {
                    // Only static String fields are taken; other constants are skipped.
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                        try {
                            // Static fields are read with a null receiver.
                            names.add((String) field.get(null));
                        } catch (final IllegalAccessException e) {
                            Log.w("Permission name not readable: " + field.getName()); //$NON-NLS-1$
                        }
                    }
                }
                // Built once; later calls return this set regardless of the context passed.
                systemPermissions = Collections.unmodifiableSet(names);
            }
            return systemPermissions;
        }
    }
}
