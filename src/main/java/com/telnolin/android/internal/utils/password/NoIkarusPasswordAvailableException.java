package com.telnolin.android.internal.utils.password;

/**
 * Thrown when a password is compared but none is saved.
 */
public final class NoIkarusPasswordAvailableException extends RuntimeException {
    private static final long serialVersionUID = 4630155027613180523L;

    public NoIkarusPasswordAvailableException() {
        super("No password saved");
    }
}
