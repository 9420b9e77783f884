/*
 * Checks the SMS blacklist end to end. pdu builds a raw SMS-DELIVER PDU, and passesOn sends it as
 * an SMS_RECEIVED ordered broadcast and reports whether that broadcast's result receiver ran. Each
 * test then reads hits, items and listener calls back from the static IkarusSmsBlacklist. Each
 * test calls Device.install first, and initialize must come before numbers can be added or listed.
 */
package com.telnolin.android.smsblacklist;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;

import com.melnozo.mymobilesecurity.FreshAppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshAppRunner.class)
public class IkarusSmsBlacklistTest {

    /** A 3GPP SMS-DELIVER PDU from an international number, text in UCS-2. */
    static byte[] pdu(String sender, String text) {
        // Drops the leading plus and pads an odd digit count with F so the digits fill whole
        // bytes; "+436601234567" gives 12 digits and no F.
        String digits = sender.substring(1) + (sender.length() % 2 == 0 ? "F" : "");
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // Four header bytes, one byte per digit pair, then PID, data coding, seven time-stamp
        // bytes and the length byte; "Hello" in UCS-2 is 10 bytes, so "+436601234567" gives 4 + 6
        // + 10 + 10 = 30.
        byte[] pdu = new byte[4 + digits.length() / 2 + 10 + body.length];
        int i = 0;
        pdu[i++] = 0x00; // no SMSC
        pdu[i++] = 0x04; // SMS-DELIVER
        // The address length counts digits, not bytes, and leaves out the F filler.
        pdu[i++] = (byte) (sender.length() - 1);
        pdu[i++] = (byte) 0x91;
        for (int d = 0; d < digits.length(); d += 2) {
            // Each byte holds two digits, low nibble first, so "43" becomes 0x34.
            pdu[i++] = (byte) (Character.digit(digits.charAt(d + 1), 16) << 4 | Character.digit(digits.charAt(d), 16));
        }
        pdu[i++] = 0x00; // PID
        pdu[i++] = 0x08; // UCS-2
        // A new array starts zeroed, so skipping these seven bytes is enough to leave the time
        // stamp at zero.
        i += 7; // time stamp 00-00-00 00:00:00
        pdu[i++] = (byte) body.length;
        System.arraycopy(body, 0, pdu, i, body.length);
        return pdu;
    }

    /** Sends an SMS the way the system does; true when it reached the end of the ordered broadcast. */
    static boolean passesOn(Application app, String sender) {
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu(sender, "Hello")}).putExtra("format", "3gpp");
        // The anonymous receiver can only write through an effectively final local, so the flag
        // lives in a one-element array.
        boolean[] delivered = {false};
        // The anonymous receiver is the ordered broadcast's result receiver; the test reads its
        // not running as the message having been withheld.
        app.sendOrderedBroadcast(sms, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                delivered[0] = true;
            }
        }, null, 0, null, null);
        // Broadcast delivery is queued on the main looper, so it has to be idled before the flag
        // is read, or the flag may still be unset.
        shadowOf(Looper.getMainLooper()).idle();
        return delivered[0];
    }

    @Test
    public void smsFromBlacklistedNumberIsWithheldAndCounted() {
        Application app = Device.install();
        IkarusSmsBlacklist.initialize(app);
        List<String> blocked = new ArrayList<>();
        IkarusSmsBlacklist.registerListener(blocked::add);
        // The number is given with a 00 prefix, spaces and a dash, yet the sender, the listener
        // output, the hit lookup and the stored item all use the +43 form, so numbers are
        // normalized both when added and when looked up.
        IkarusSmsBlacklist.addPhoneNumber("0043 660 123-4567");
        IkarusSmsBlacklist.enable(true);

        assertFalse(passesOn(app, "+436601234567"));
        // A number outside the list passes and adds no hit, which keeps the total at 1 below.
        assertTrue(passesOn(app, "+436609999999"));

        assertEquals(List.of("+436601234567"), blocked);
        assertEquals(1, IkarusSmsBlacklist.getHitCount("+43 660 1234567"));
        assertEquals(1, IkarusSmsBlacklist.getHitCountTotal());
        assertEquals("+436601234567", IkarusSmsBlacklist.getItems().get(0).getPhoneNumber());
    }

    @Test
    public void blacklistRulesAndCallsBeforeInitialize() {
        Application app = Device.install();
        // Before initialize, calls fail with the not-initialized exception, but a null number
        // still fails with NullPointerException, so the null check comes first.
        assertThrows(IkarusSmsBlacklistNotInitializedException.class, () -> IkarusSmsBlacklist.addPhoneNumber("+436601234567"));
        assertThrows(IkarusSmsBlacklistNotInitializedException.class, IkarusSmsBlacklist::getItems);
        assertThrows(NullPointerException.class, () -> IkarusSmsBlacklist.addPhoneNumber(null));
        assertThrows(NullPointerException.class, () -> IkarusSmsBlacklist.initialize(null));
        // Without initialize nothing intercepts the message.
        assertTrue(passesOn(app, "+436601234567"));

        IkarusSmsBlacklist.initialize(app);
        IkarusSmsBlacklist.addPhoneNumber("+43 660 1234567");
        IkarusSmsBlacklist.addPhoneNumber("0043 660 7654321");
        // A list starts disabled: entries already added neither block nor count hits.
        assertFalse(IkarusSmsBlacklist.isEnabled());
        assertTrue(passesOn(app, "+436601234567"));
        assertEquals(0, IkarusSmsBlacklist.getHitCountTotal());

        IkarusSmsBlacklist.enable(true);
        List<String> told = new ArrayList<>();
        IkarusSmsBlacklistListener listener = told::add;
        IkarusSmsBlacklist.registerListener(listener);
        // A listener that was unregistered is not told of the next block.
        IkarusSmsBlacklist.unregisterListener(listener);
        assertFalse(passesOn(app, "+436601234567"));
        assertEquals(List.of(), told);
        // Adding a number that is already listed under another spelling keeps its hit count at 1
        // rather than resetting it.
        IkarusSmsBlacklist.addPhoneNumber("+436601234567");
        assertEquals(1, IkarusSmsBlacklist.getHitCount("+436601234567"));

        // Removal also normalizes the dashed 0043 form, and it drops that number's hits from the
        // total.
        IkarusSmsBlacklist.removePhoneNumber("0043-660-1234567");
        assertTrue(passesOn(app, "+436601234567"));
        assertEquals(0, IkarusSmsBlacklist.getHitCountTotal());
        // The second number added earlier stays until clear.
        assertEquals(1, IkarusSmsBlacklist.getItems().size());
        IkarusSmsBlacklist.clear();
        assertEquals(List.of(), IkarusSmsBlacklist.getItems());
    }
}
