package com.telnolin.android.utils;

/**
 * Thrown when the app lacks an Android permission that an SDK call requires.
 */
public final class ManifestRequirementsNotMetException extends RuntimeException {
    private static final long serialVersionUID = 2170843310257045178L;

    public ManifestRequirementsNotMetException(final String permission) {
        super("Missing permission: " + permission);
    }
}
