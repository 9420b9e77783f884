package com.telnolin.android.privacycontrol;

import android.content.Context;

import com.telnolin.android.internal.privacycontrol.WeightsManager;

import java.util.Objects;

/**
 * Limits for normalized privacy ratings, delivered with the weights by the update server: an app
 * rated up to getSafe is safe, from getDangerous on it is dangerous, in between risky.
 */
public final class IkarusPrivacyRatingThresholds {

    public static double getSafe(final Context context) {
        Objects.requireNonNull(context, "context cannot be null");
        return WeightsManager.getThreshLow();
    }

    public static double getDangerous(final Context context) {
        Objects.requireNonNull(context, "context cannot be null");
        return WeightsManager.getThreshHigh();
    }
}
