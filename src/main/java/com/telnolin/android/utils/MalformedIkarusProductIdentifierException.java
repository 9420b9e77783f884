package com.telnolin.android.utils;

/**
 * Thrown when a product identifier does not have the form ProductIdentifierChecker accepts.
 */
public final class MalformedIkarusProductIdentifierException extends IllegalArgumentException {
    private static final long serialVersionUID = -4398512760313907251L;

    public MalformedIkarusProductIdentifierException(final String productId) {
        super("Malformed product identifier: " + productId);
    }
}
