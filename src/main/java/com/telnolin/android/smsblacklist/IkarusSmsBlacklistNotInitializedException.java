package com.telnolin.android.smsblacklist;

/** Thrown when calling static methods of IkarusSmsBlacklist before it has been initialized */
public final class IkarusSmsBlacklistNotInitializedException extends RuntimeException {
    /**
     * A fixed serialVersionUID keeps the serialized form of this exception stable.
     */
    private static final long serialVersionUID = 1279768568116081289L;

    /**
     * The message is always the same; there is no cause or detail.
     */
    public IkarusSmsBlacklistNotInitializedException() {
        super("IKARUS SMS blacklist not initialized");
    }
}
