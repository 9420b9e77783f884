package com.telnolin.android.internal.utils;

import java.util.regex.Pattern;

/**
 * A product identifier names the product's update files on the update server, so it is one
 * path segment: letters, digits, '-' and '_', at most 64 of them.
 */
public final class ProductIdentifierChecker {

    public static final Pattern VALID = Pattern.compile("[A-Za-z0-9_-]{1,64}");

    public static boolean isValid(final String productId) {
        return productId != null && VALID.matcher(productId).matches();
    }
}
