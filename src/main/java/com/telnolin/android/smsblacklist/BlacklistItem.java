package com.telnolin.android.smsblacklist;

import com.telnolin.android.internal.smsblacklist.InternalBlacklistItem;

/**
 * A phone number on the SMS blacklist with the number of SMS from it that were withheld.
 */
public final class BlacklistItem {
    public final String phoneNumber;
    public final int hitCount;

    public BlacklistItem(InternalBlacklistItem internalItem) {
        this.phoneNumber = internalItem.phoneNumber;
        this.hitCount = internalItem.hitCount;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public int getHitCount() {
        return hitCount;
    }
}
