/*
 * Checks the SMS remote control: an SMS of the form key*password from the owner's number arrives
 * as an ordered SMS_RECEIVED broadcast, the matching command runs, the listeners hear of it and
 * the sender gets a reply. startWithRemoteControl must run first in each test; it installs the
 * app, registers with PASSWORD, grants device admin if asked, turns remote control on and records
 * listener calls in events. receiveSms clears the last sent SMS and events first, so answer and
 * events reflect only the latest message. deliverPdu builds the GSM 7-bit PDU that receiveSms
 * sends.
 */
package com.telnolin.android.theftprotection.remotecontrol;

import com.melnozo.mymobilesecurity.FirstRun;
import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;

import com.melnozo.mymobilesecurity.FreshAppRunner;
import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.controller.AntiTheftController;
import com.telnolin.android.theftprotection.IkarusDeviceLocker;
import com.telnolin.android.theftprotection.IkarusDeviceLockerPassword;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Device;
import unnamed.AlarmController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshAppRunner.class)
public class IkarusRemoteControlTest {

    private static final String OWNER = "+436641234567";
    private static final String PASSWORD = "Secret12";

    private Application app;
    /**
     * Listener calls in order: a command name, or a permission name when that permission is
     * missing.
     */
    private final List<String> events = new ArrayList<>();

    /** Registers as a user does, then grants device admin the way the options screen's onSuccess handles it. */
    private void startWithRemoteControl(boolean deviceAdmin, String... runtimePermissions) {
        app = Device.install();
        // RECEIVE_SMS is always granted because receiveSms only delivers to holders of it; the
        // other permissions vary by test.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        shadowOf(app).grantPermissions(runtimePermissions);
        // Commands are checked against this registration password unless a remote-control password
        // is saved.
        FirstRun.register("Owner", "owner@example.com", PASSWORD);
        if (deviceAdmin)
            shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(
                    new ComponentName(app, IkarusDeviceLocker.Receiver.class));
        // Enabling remote control is what makes the commands answer; commandRegistryRules shows
        // that disabling it removes them again.
        AntiTheftController.getInstance(app).enableRemoteControl(true);
        IkarusRemoteControl.registerListener(new IkarusRemoteCommandListener() {
            public void onRemoteCommandAlarm() { events.add("alarm"); }
            public void onRemoteCommandLocate() { events.add("locate"); }
            public void onRemoteCommandLock() { events.add("lock"); }
            public void onRemoteCommandWipe() { events.add("wipe"); }
            public void onPermissionNotAvailable(String permission) { events.add(permission); }
        });
    }

    private ShadowSmsManager sms() {
        // Text replies go through the default SmsManager, whose shadow records the last message
        // sent.
        return shadowOf(SmsManager.getDefault());
    }

    /** Delivers an SMS as the telephony stack does: an ordered SMS_RECEIVED broadcast to holders of RECEIVE_SMS. */
    private void receiveSms(String text) {
        // Clearing first makes answer return null when this message drew no reply.
        sms().clearLastSentTextMessageParams();
        events.clear();
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{deliverPdu(OWNER, text)}).putExtra("format", "3gpp");
        // Naming RECEIVE_SMS as the required permission limits delivery to receivers that hold it.
        app.sendOrderedBroadcast(intent, Manifest.permission.RECEIVE_SMS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String answer() {
        ShadowSmsManager.TextSmsParams params = sms().getLastSentTextMessageParams();
        if (params == null)
            return null;
        // Every reply must go back to the number the command came from.
        assertEquals(OWNER, params.getDestinationAddress());
        return params.getText();
    }

    @Test
    public void commandsInBothSpellingsRunAndAnswerTheSender() {
        startWithRemoteControl(true, Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.2);
        location.setLongitude(16.37);

        // The lower-case key and the capitalized key run the same command.
        for (String key : new String[]{"lock", "Lock"}) {
            receiveSms(key + "*" + PASSWORD);
            assertEquals(app.getString(R.string.command_lock_success), answer());
            assertEquals(Arrays.asList("lock"), events);
        }
        // The device can play the alarm sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        for (String key : new String[]{"alarm", "Alarm"}) {
            receiveSms(key + "*" + PASSWORD);
            assertEquals(app.getString(R.string.command_alarm_success), answer());
            assertEquals(Arrays.asList("alarm"), events);
            assertTrue(AlarmController.player.isPlaying());
        }
        for (String key : new String[]{"locate", "Locate"}) {
            receiveSms(key + "*" + PASSWORD);
            // The reply goes out only after a fix arrives, so the fix is simulated after the
            // message and the looper is idled again.
            shadowOf(locationManager).simulateLocation(location);
            shadowOf(Looper.getMainLooper()).idle();
            // The success text embeds a map link built from the fix's latitude and longitude.
            assertEquals(app.getString(R.string.command_locate_success,
                    "https://maps.google.com/?q=48.2,+16.37"), answer());
            assertEquals(Arrays.asList("locate"), events);
        }
        for (String key : new String[]{"delete", "Delete"}) {
            receiveSms(key + "*" + PASSWORD);
            assertEquals(app.getString(R.string.command_wipe_success), answer());
            assertEquals(Arrays.asList("wipe"), events);
        }
        // Two delete messages with device admin active give exactly two wipe calls.
        assertEquals(2, shadowOf(app.getSystemService(DevicePolicyManager.class)).getWipeCalledTimes());
    }

    @Test
    public void wrongPasswordUnknownCommandAndMalformedMessagesChangeNothing() {
        startWithRemoteControl(true, Manifest.permission.SEND_SMS);
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);

        // A wrong password draws no reply and no listener call, only a log line under the MMS tag
        // naming the sender and the key.
        receiveSms("delete*wrong");
        assertNull(answer());
        assertTrue(events.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("MMS").stream()
                .anyMatch(log -> log.msg.equals("Wrong password " + OWNER + " delete")));

        // reset is a known word but no registered command; keys are matched case-sensitively;
        // a message needs exactly one separator.
        for (String text : new String[]{"reset*" + PASSWORD, "DELETE*" + PASSWORD, "delete",
                "delete*" + PASSWORD + "*x", "delete#" + PASSWORD}) {
            // Each of these must be ignored without a reply or a listener call.
            receiveSms(text);
            assertNull(text, answer());
            assertTrue(text, events.isEmpty());
        }
        // None of the malformed or mis-cased delete messages reached the wipe.
        assertEquals(0, shadowOf(dpm).getWipeCalledTimes());

        // Blanks around the separator are trimmed.
        receiveSms(" lock * " + PASSWORD + " ");
        // Trimming applies to the key and the password, so the lock still succeeds.
        assertEquals(app.getString(R.string.command_lock_success), answer());
    }

    @Test
    public void passwordRules() {
        startWithRemoteControl(true, Manifest.permission.SEND_SMS);

        // A saved remote-control password takes precedence over the anti-theft password. A listener
        // may unregister itself when told of it.
        IkarusRemoteControlPassword.registerListener(new IkarusRemoteControlPasswordListener() {
            public void onRemoteControlPasswordSaved() {
                IkarusRemoteControlPassword.unregisterListener(this);
            }

            public void onRemoteControlPasswordRemoved() {
            }
        });
        // The listener above removes itself from inside this save's notification, so saving must
        // cope with that.
        IkarusRemoteControlPassword.savePassword(app, "Remote34");
        // Once a remote-control password is saved, the registration password is refused even
        // though it worked before.
        receiveSms("lock*" + PASSWORD);
        assertNull(answer());
        receiveSms("lock*Remote34");
        assertEquals(app.getString(R.string.command_lock_success), answer());

        // Without any saved password no command is accepted, nor reaches the wrong-password handler.
        IkarusRemoteControlPassword.clearPassword(app);
        IkarusDeviceLockerPassword.clearPassword(app);
        // Drops earlier log entries so that the empty check below covers only this message.
        ShadowLog.clear();
        // With both passwords cleared, no check happens at all: no reply, no event and no
        // wrong-password log.
        receiveSms("lock*" + PASSWORD);
        assertNull(answer());
        assertTrue(events.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("MMS").isEmpty());
    }

    @Test
    public void commandRegistryRules() {
        startWithRemoteControl(true, Manifest.permission.SEND_SMS);

        // Case-insensitive comparison lets an all-caps key match, which the default comparison
        // refuses, as DELETE showed.
        IkarusRemoteControl.enableCaseInsensitiveKeyComparison(true);
        receiveSms("LOCK*" + PASSWORD);
        assertEquals(Arrays.asList("lock"), events);

        // Turning remote control off removes both spellings of every command.
        AntiTheftController.getInstance(app).enableRemoteControl(false);
        // Keys tested elsewhere in both spellings all go unanswered once remote control is off.
        for (String key : new String[]{"lock", "Lock", "alarm", "locate", "delete", "Delete"}) {
            receiveSms(key + "*" + PASSWORD);
            assertNull(key, answer());
            assertTrue(key, events.isEmpty());
        }
    }

    @Test
    public void missingPermissionsAndDeviceAdminAreReported() {
        // Device admin is granted, but no runtime permission beyond RECEIVE_SMS.
        startWithRemoteControl(true);

        // Without SEND_SMS the command still runs; the listeners hear of the missing permission.
        receiveSms("lock*" + PASSWORD);
        assertNull(answer());
        // The missing SEND_SMS is reported before the command's own listener call, and no reply is
        // recorded.
        assertEquals(Arrays.asList(Manifest.permission.SEND_SMS, "lock"), events);

        // Without location permission the listeners are told and the sender gets the failure answer;
        // no provider is asked for updates.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // The network provider is on, so the empty listener list below comes from the permission
        // check and not from a lack of providers.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        receiveSms("locate*" + PASSWORD);
        assertEquals(app.getString(R.string.command_locate_failed), answer());
        assertTrue(events.contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // With device admin revoked in the system settings, lock and delete fail and say so.
        app.getSystemService(DevicePolicyManager.class).removeActiveAdmin(
                new ComponentName(app, IkarusDeviceLocker.Receiver.class));
        receiveSms("lock*" + PASSWORD);
        // A refused lock still sends its failure reply, because SEND_SMS is granted by now.
        assertEquals(app.getString(R.string.command_lock_failed), answer());
        receiveSms("delete*" + PASSWORD);
        assertEquals(app.getString(R.string.command_wipe_failed), answer());
        // receiveSms clears events, so this covers only the delete message: a refused wipe tells
        // no listener.
        assertTrue(events.isEmpty());
    }

    /** A 3GPP SMS-DELIVER PDU: no SMSC, international sender, GSM 7-bit text. */
    private static byte[] deliverPdu(String from, String text) {
        // Same layout as the UCS-2 builder in the blacklist test, but with data coding 0, the GSM
        // default alphabet, and text packed seven bits per character.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.substring(1);
        pdu.write(0);
        pdu.write(0x04);
        // The address length is the digit count, without the F filler.
        pdu.write(digits.length());
        pdu.write(0x91);
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2)
            pdu.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
        // Protocol identifier, then data coding 0 for 7-bit text.
        pdu.write(0);
        pdu.write(0);
        pdu.write(new byte[]{0x62, 0x21, 0x01, 0x21, 0, 0, 0}, 0, 7);
        // For 7-bit text the length byte counts characters, not bytes.
        pdu.write(text.length());
        // acc holds the bits not yet written and bits counts them; each character is added above
        // them by its char code, assumed below 128, and every full byte is written low end first.
        // For "ab", 0x61 waits, then 0x62 << 7 gives 0x3161, 0x61 is written and 0x31 is left
        // over.
        int bits = 0, acc = 0;
        for (char c : text.toCharArray()) {
            acc |= c << bits;
            bits += 7;
            for (; bits >= 8; bits -= 8, acc >>>= 8)
                pdu.write(acc & 0xFF);
        }
        // Fewer than eight leftover bits go out as a last byte whose high bits are zero.
        if (bits > 0)
            pdu.write(acc);
        return pdu.toByteArray();
    }
}
