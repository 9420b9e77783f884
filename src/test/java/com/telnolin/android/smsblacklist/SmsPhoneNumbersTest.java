/*
 * Checks the SMS inbox reader and the contact-name lookup against fake providers, because
 * Robolectric has no provider for these authorities. DeviceProvider registers itself with the
 * shadow content resolver under a given authority and answers every query from a function of the
 * URI. That way each test controls exactly the rows that the code under test reads.
 */
package com.telnolin.android.smsblacklist;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.melnozo.mymobilesecurity.FreshAppRunner;
import com.telnolin.android.utils.ManifestRequirementsNotMetException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;
import java.util.function.Function;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshAppRunner.class)
public class SmsPhoneNumbersTest {

    /** The device's SMS or contacts provider, which Robolectric does not have. */
    static final class DeviceProvider extends ContentProvider {
        /**
         * Maps the query URI to the cursor to return; projection, selection, arguments and sort
         * order are ignored.
         */
        final Function<Uri, Cursor> answer;

        DeviceProvider(String authority, Function<Uri, Cursor> answer) {
            this.answer = answer;
            // Registration happens in the constructor, so creating the object is enough and the
            // tests do not keep the instance.
            ShadowContentResolver.registerProviderInternal(authority, this);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return answer.apply(uri); }
        /**
         * Only query matters here; the other methods return null or zero.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void recentSenderNumbersComeFromTheInbox() {
        Application app = Device.install();
        new DeviceProvider("sms", uri -> {
            // Newest first, as the SMS provider sorts its inbox.
            MatrixCursor inbox = new MatrixCursor(new String[] {"address", "date"});
            inbox.addRow(new Object[] {"+436601111111", "1700000003000"});
            inbox.addRow(new Object[] {"Vodafone", "1700000002500"});
            inbox.addRow(new Object[] {"+436602222222", "1700000002000"});
            inbox.addRow(new Object[] {"+436603333333", "1700000001000"});
            // Only the inbox path gets rows; any other query sees null.
            return "/inbox".equals(uri.getPath()) ? inbox : null;
        });

        // Before READ_SMS is granted, the retriever throws instead of reading the inbox.
        assertThrows(ManifestRequirementsNotMetException.class, () -> IkarusReceivedSmsPhoneNumberRetriever.getAllPhoneNumbers(app));
        shadowOf(app).grantPermissions("android.permission.READ_SMS");

        // The limit counts only numeric senders: the alphanumeric row is skipped, and the two
        // newest numbers come back oldest first.
        assertEquals(List.of("+436602222222", "+436601111111"), IkarusReceivedSmsPhoneNumberRetriever.getRecentPhoneNumbers(app, 2));
        // Without a limit, all three numbers come back, oldest first, again without the
        // alphanumeric sender.
        assertEquals(List.of("+436603333333", "+436602222222", "+436601111111"), IkarusReceivedSmsPhoneNumberRetriever.getAllPhoneNumbers(app));
        assertEquals(List.of(), IkarusReceivedSmsPhoneNumberRetriever.getRecentPhoneNumbers(app, 0));
        // A limit of zero yields an empty list, while a negative limit is rejected.
        assertThrows(IllegalArgumentException.class, () -> IkarusReceivedSmsPhoneNumberRetriever.getRecentPhoneNumbers(app, -1));
        assertThrows(NullPointerException.class, () -> IkarusReceivedSmsPhoneNumberRetriever.getRecentPhoneNumbers(null, 1));
    }

    @Test
    public void contactNameIsFoundUnderTheNormalizedNumber() {
        Application app = Device.install();
        new DeviceProvider("com.android.contacts", uri -> {
            MatrixCursor contacts = new MatrixCursor(new String[] {"display_name"});
            // A name is found only under the path for the normalized international form.
            if (uri.getPath().equals("/phone_lookup/+436601234567")) {
                contacts.addRow(new Object[] {"Anna"});
            }
            return contacts;
        });

        // "0043 660 123-45 67" must become +436601234567 before the lookup, so spaces and dashes
        // are dropped and 00 turns into a plus.
        assertEquals("Anna", IkarusPhoneNumberToContactNameMapping.getContactName(app, "0043 660 123-45 67"));
        // An empty cursor yields null rather than an exception.
        assertNull(IkarusPhoneNumberToContactNameMapping.getContactName(app, "+43 1 234"));
        assertThrows(NullPointerException.class, () -> IkarusPhoneNumberToContactNameMapping.getContactName(app, null));
    }
}
