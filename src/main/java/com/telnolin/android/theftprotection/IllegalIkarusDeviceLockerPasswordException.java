package com.telnolin.android.theftprotection;

/**
 * Exception thrown for a password that is not accepted.
 */
public final class IllegalIkarusDeviceLockerPasswordException extends RuntimeException {
    private static final long serialVersionUID = 1912738003752323788L;

    /**
     * The message is fixed and never contains the rejected password.
     */
    public IllegalIkarusDeviceLockerPasswordException() {
        super("Illegal password");
    }
}
