package com.telnolin.android.internal.smsblacklist;

/**
 * One stored blacklist entry: the normalized phone number and how many SMS from it were withheld.
 */
public final class InternalBlacklistItem {
    public final String phoneNumber;
    public final int hitCount;

    public InternalBlacklistItem(String phoneNumber, int hitCount) {
        this.phoneNumber = phoneNumber;
        this.hitCount = hitCount;
    }
}
