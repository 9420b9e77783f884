package com.telnolin.android.internal.privacycontrol;

import java.util.Objects;

/**
 * A permission (full name, e.g. android.permission.READ_SMS) with its privacy weight.
 */
public final class WeightedPermission {

    public final String permission;
    public final double weight;

    public WeightedPermission(final String permission, final double weight) {
        this.permission = Objects.requireNonNull(permission, "permission cannot be null");
        this.weight = weight;
    }
}
