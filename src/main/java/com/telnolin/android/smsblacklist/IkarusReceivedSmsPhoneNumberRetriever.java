/*
 * Reads sender addresses from the SMS inbox provider and returns them as phone numbers. Both
 * public getters go through getRecentPhoneNumbersSorted, which checks its arguments and the
 * READ_SMS permission, has readInbox collect at most maxNumber SmsInfo records, sorts them by date
 * string and extracts the addresses. A failed read yields a shorter or empty list rather than an
 * error.
 */
package com.telnolin.android.smsblacklist;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.dexprotector.annotations.ClassEncryption;
import com.telnolin.android.internal.utils.IkarusPermissionChecker;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.utils.ManifestRequirementsNotMetException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Get phone numbers from which the user recently received messages.
 */
@ClassEncryption
public final class IkarusReceivedSmsPhoneNumberRetriever {
    /**
     * Get the phone numbers of the most recent incoming SMS messages.
     *
     * @param maxNumber the maximum number of recent phone numbers
     * @return the phone numbers
     * @throws com.telnolin.android.utils.ManifestRequirementsNotMetException
     */
    public static List<String> getRecentPhoneNumbers(Context context, int maxNumber) {
        return getRecentPhoneNumbersSorted(context, maxNumber);
    }

    /**
     * Get the phone numbers of all stored incoming SMS messages.
     *
     * @return the phone numbers
     * @throws com.telnolin.android.utils.ManifestRequirementsNotMetException
     */
    public static List<String> getAllPhoneNumbers(Context context) {
        // Integer.MAX_VALUE lets the read loop in readInbox run until the cursor is exhausted.
        return getRecentPhoneNumbersSorted(context, Integer.MAX_VALUE);
    }

    public static final class SmsInfo implements Comparable<SmsInfo> {
        public final String address;
        public final String date;

        public SmsInfo(String address, String date) {
            this.address = address;
            this.date = date;
        }

        public final String getAddress() {
            return address;
        }

        @Override
        public int compareTo(SmsInfo another) {
            // Dates are compared as strings, lexicographically, so a null date throws
            // NullPointerException during sorting.
            return this.date.compareTo(another.date);
        }

        @Override
        public boolean equals(Object thatObject) {
            if (!(thatObject instanceof SmsInfo)) {
                return false;
            }

            SmsInfo that = (SmsInfo) thatObject;

            return this.compareTo(that) == 0;
        }

        @Override
        public int hashCode() {
            int hash = 19;

            hash = hash * 23 + address.hashCode();
            hash = hash * 23 + date.hashCode();

            return hash;
        }
    }

    public static List<SmsInfo> getRecentSmsInfos(Context context, int maxNumber) {
        List<SmsInfo> smsInfos = readInbox(context, maxNumber);

        // readInbox stops adding once the list holds maxNumber entries, so its result always takes
        // this first branch.
        if (smsInfos.size() <= maxNumber) {
            return smsInfos;
        } else {
            return smsInfos.subList(0, maxNumber);
        }
    }

    public static List<String> getRecentPhoneNumbersSorted(Context context, int maxNumber) {
        Objects.requireNonNull(context, "context cannot be null");
        // Zero is allowed and yields an empty list; only negative values are rejected.
        if (maxNumber < 0) {
            throw new IllegalArgumentException("maxSize < 0");
        }
        // The permission is checked before any provider query, so a missing READ_SMS surfaces as
        // ManifestRequirementsNotMetException rather than being swallowed by the catch in
        // readInbox.
        if (!IkarusPermissionChecker.hasOwnAppPermission(context, "android.permission.READ_SMS")) {
            throw new ManifestRequirementsNotMetException("android.permission.READ_SMS");
        }

        List<SmsInfo> smsInfos = getRecentSmsInfos(context, maxNumber);
        // Sorts in place by ascending date string: of two rows dated "200" and "150", the one
        // dated "150" comes first.
        Collections.sort(smsInfos);

        // construct phoneNumbers from smsInfos
        List<String> phoneNumbers = new ArrayList<String>();
        for (SmsInfo smsInfo : smsInfos) {
            phoneNumbers.add(smsInfo.getAddress());
        }

        return phoneNumbers;
    }

    public static List<SmsInfo> readInbox(Context context, int maxNumber) {
        List<SmsInfo> numberListFromSmsInbox = new ArrayList<SmsInfo>();
        Cursor cursor = null;
        try {
            Uri smsURIInbox = Uri.parse("content://sms/inbox");

            // No projection, selection or sort order is passed, so all columns come back and the
            // rows kept are the first maxNumber in the provider's default order.
            cursor = context.getContentResolver().query(smsURIInbox, null, null, null, null);

            // Read the sms data and store it in the list
            boolean hasRow = cursor.moveToFirst();
            // Stops at the cursor's end or once maxNumber senders are collected; rows whose
            // address is null or not a global phone number are skipped and do not count toward the
            // limit.
            while (hasRow && numberListFromSmsInbox.size() < maxNumber) {

                String address =
                        cursor.getString(cursor.getColumnIndex("address"));

                if (address != null && PhoneNumberUtils.isGlobalPhoneNumber(address)) {
                    String date = cursor.getString(cursor.getColumnIndex("date"));
                    numberListFromSmsInbox.add(new SmsInfo(address, date));
                }

                hasRow = cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.e("getSmsInboxNumbers failed", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return numberListFromSmsInbox;
    }
}
