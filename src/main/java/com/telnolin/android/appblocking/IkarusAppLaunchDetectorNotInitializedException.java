package com.telnolin.android.appblocking;

/**
 * Thrown if application launch detection isn't initialized.
 */
public final class IkarusAppLaunchDetectorNotInitializedException extends RuntimeException {

    private static final long serialVersionUID = 4255864676442339971L;

    /**
     * Carries no message. Thrown by IkarusAppLaunchDetector.checkInitialized when no handler is
     * set.
     */
    public IkarusAppLaunchDetectorNotInitializedException() {
        super();
    }
}
