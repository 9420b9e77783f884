/*
 * Converts the privacy-control data between its JSON text and typed values. Each extract method
 * parses the whole string on its own, and every JSONException, whether from a missing key, a wrong
 * type or bad syntax, is wrapped into an IOException by malformed. convertToJSON writes the same
 * four keys, so its output can be read back by the other methods.
 */
package com.telnolin.android.internal.privacycontrol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Reads and writes the privacy-control data as the update server sends it:
 * {"timestamp":..., "threshLow":..., "threshHigh":..., "weights":[{"permission":..., "weight":...}, ...]}.
 * Malformed data is reported as IOException.
 */
public final class JSONConverter {

    /**
     * These key names must match the server's format in both reading and writing.
     */
    public static final String TIMESTAMP = "timestamp";
    public static final String THRESH_LOW = "threshLow";
    public static final String THRESH_HIGH = "threshHigh";
    public static final String WEIGHTS = "weights";
    public static final String PERMISSION = "permission";
    public static final String WEIGHT = "weight";

    public static ArrayList<WeightedPermission> convertJSONtoWeightedPermission(final String json) throws IOException {
        try {
            // A missing weights key, or an entry that is not an object, makes the whole conversion
            // fail; no partial list is returned.
            final JSONArray weights = parse(json).getJSONArray(WEIGHTS);
            final ArrayList<WeightedPermission> result = new ArrayList<WeightedPermission>(weights.length());
            for (int i = 0; i < weights.length(); i++) {
                final JSONObject entry = weights.getJSONObject(i);
                // Each entry needs both a permission and a weight, or the conversion fails.
                result.add(new WeightedPermission(entry.getString(PERMISSION), entry.getDouble(WEIGHT)));
            }
            return result;
        } catch (final JSONException e) {
            throw malformed(e);
        }
    }

    public static double extractThreshLow(final String json) throws IOException {
        try {
            return parse(json).getDouble(THRESH_LOW);
        } catch (final JSONException e) {
            throw malformed(e);
        }
    }

    public static double extractThreshHigh(final String json) throws IOException {
        try {
            return parse(json).getDouble(THRESH_HIGH);
        } catch (final JSONException e) {
            throw malformed(e);
        }
    }

    public static long extractTimestamp(final String json) throws IOException {
        try {
            // The timestamp is read as a long whole number.
            return parse(json).getLong(TIMESTAMP);
        } catch (final JSONException e) {
            throw malformed(e);
        }
    }

    /**
     * Writes the data in the server's format, for WeightsManager to keep.
     */
    public static String convertToJSON(final List<WeightedPermission> weightedPermissions, final double threshLow,
            final double threshHigh, final long timestamp) throws IOException {
        try {
            final JSONArray weights = new JSONArray();
            for (final WeightedPermission weightedPermission : weightedPermissions) {
                // JSONObject rejects NaN and infinite numbers, so such a weight or threshold
                // throws a JSONException, which surfaces as an IOException.
                weights.put(new JSONObject().put(PERMISSION, weightedPermission.permission)
                        .put(WEIGHT, weightedPermission.weight));
            }
            return new JSONObject().put(TIMESTAMP, timestamp).put(THRESH_LOW, threshLow)
                    .put(THRESH_HIGH, threshHigh).put(WEIGHTS, weights).toString();
        } catch (final JSONException e) {
            throw malformed(e);
        }
    }

    public static JSONObject parse(final String json) throws JSONException {
        // A null string fails with a NullPointerException, not the IOException that malformed data
        // gives.
        return new JSONObject(Objects.requireNonNull(json, "json cannot be null"));
    }

    public static IOException malformed(final JSONException e) {
        // The JSON error message goes into the text, and the original exception is kept as the
        // cause.
        return new IOException("Malformed privacy control data: " + e.getMessage(), e);
    }
}
