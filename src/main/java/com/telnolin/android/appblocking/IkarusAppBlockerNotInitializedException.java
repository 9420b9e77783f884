/*
 * Unchecked exception that the blocker's checkInitialized throws until initialize has stored a
 * block-screen activity.
 */
package com.telnolin.android.appblocking;

/**
 * Thrown if app blocking isn't initialized.
 */
public final class IkarusAppBlockerNotInitializedException extends RuntimeException {

    private static final long serialVersionUID = 3203212941395474614L;

    public IkarusAppBlockerNotInitializedException() {
        super();
    }
}
