package com.telnolin.android.smsblacklist;

/**
 * Told, on the handler given to IkarusSmsBlacklist.initialize, about each SMS the blacklist withheld.
 */
public interface IkarusSmsBlacklistListener {
    /**
     * @param phoneNumber the sender of the withheld SMS, as the SMS gives it
     */
    void onSmsBlocked(String phoneNumber);
}
