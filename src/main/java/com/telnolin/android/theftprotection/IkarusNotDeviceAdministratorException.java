package com.telnolin.android.theftprotection;

/**
 * Exception thrown if an operation requires the app to be set as the device's administrator, but it is not.
 */
public final class IkarusNotDeviceAdministratorException extends Exception {
    private static final long serialVersionUID = -7717359967044231077L;

    /**
     * The package name only goes into the message; it is not kept as a field.
     */
    public IkarusNotDeviceAdministratorException(final String packageName) {
        super("App is not set as device administrator: " + packageName);
    }
}
