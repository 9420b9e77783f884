/*
 * Resolves a phone number to the display name of a matching device contact by normalizing it and
 * querying the contacts phone-lookup provider, returning null when nothing matches.
 */
package com.telnolin.android.smsblacklist;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import java.util.Objects;

import unnamed.PhoneNumberNormalizer;

public final class IkarusPhoneNumberToContactNameMapping {

  /** Get name of the contact with the given phone number, or null if there is none */
  public static String getContactName(Context context, String phoneNumber) {
    Objects.requireNonNull(context, "context cannot be null");
    Objects.requireNonNull(phoneNumber, "phoneNumber cannot be null");

    String contactNameAsString;
    // Look up the contact name for the normalized phone number
    Cursor contactLookupCursor = null;
    try {
      // The normalized number is URI-encoded before being appended as a path segment, so
      // characters such as '+' or '#' stay part of the lookup filter.
      Uri contactLookupUri =
          Uri.withAppendedPath(
              PhoneLookup.CONTENT_FILTER_URI, Uri.encode(PhoneNumberNormalizer.normalize(phoneNumber)));
      String[] resultColumns = new String[] {PhoneLookup.DISPLAY_NAME};
      contactLookupCursor =
          context.getContentResolver().query(contactLookupUri, resultColumns, null, null, null);
      // Only the first matching row is read; a null cursor or an empty result yields null.
      if (contactLookupCursor != null && contactLookupCursor.moveToFirst()) {
        contactNameAsString =
            contactLookupCursor.getString(contactLookupCursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
      } else {
        contactNameAsString = null;
      }
    } finally {
      if (contactLookupCursor != null) {
        contactLookupCursor.close();
      }
    }
    return contactNameAsString;
  }
}
