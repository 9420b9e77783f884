package com.telnolin.android.theftprotection;

/**
 * Exception thrown if the SIM change detector is used without having properly initialized it using
 * its {@code initialize} method.
 * @see IkarusSimChangeDetector
 */
public final class IkarusSimChangeDetectorNotInitializedException extends RuntimeException {
    /**
     * Carries no message; IkarusSimReceiver logs a hint before throwing it.
     */
    private static final long serialVersionUID = 7651676043323786799L;
}
