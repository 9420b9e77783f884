/*
 * Walks the anti-theft features the way a user reaches them: registration, login, reporting
 * number, device admin consent, the options list, the SIM change switch, the lock demo, the lock
 * screen, the alarm and the device admin notification. Each test installs a fresh app, usually
 * registers through FirstRun and drains the queued start intents. It then checks screens through
 * Robolectric shadows and stored state through the app's preference helpers and controllers. The
 * helpers share the app field, and idle runs queued main-looper work after each click so dialogs,
 * toasts and started intents exist before the asserts.
 */
package com.melnozo.mymobilesecurity.activity;

import com.melnozo.mymobilesecurity.controller.LicenseTestSupport;
import com.melnozo.mymobilesecurity.FirstRun;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melnozo.mymobilesecurity.FreshAppRunner;
import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.controller.AntiTheftController;
import com.melnozo.mymobilesecurity.controller.NotificationController;
import com.melnozo.mymobilesecurity.preferences.AntiThiefPreferencesHelper;
import com.melnozo.mymobilesecurity.preferences.LicensePreferencesHelper;
import com.melnozo.mymobilesecurity.service.AntiTheftService;
import com.melnozo.mymobilesecurity.service.RegisterIntentService;
import com.telnolin.android.theftprotection.IkarusDeviceLocker;
import com.telnolin.android.theftprotection.IkarusSimChangeDetector;
import com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import host.Device;
import unnamed.AlarmController;
import unnamed.AlarmSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The anti-theft jobs, from the app's screens. */
@RunWith(FreshAppRunner.class)
public class AntiTheftTest {

    /**
     * Each test sets this from Device.install; next, admin and policy read it, so it must be set
     * before they are called.
     */
    Application app;

    static void idle() {
        // Runs the main-looper tasks that are due now without moving the clock; delayed ones stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        // Checks that the started intent targets exactly this class before building the activity
        // from it, so wrong navigation fails here.
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    Intent next() {
        // Pops the oldest recorded activity start; returns null once the queue is empty.
        return shadowOf(app).getNextStartedActivity();
    }

    ComponentName admin() {
        // The device admin receiver component, compared with admin requests and switched on and
        // off through the shadow policy manager.
        return new ComponentName(app, IkarusDeviceLocker.Receiver.class);
    }

    DevicePolicyManager policy() {
        return (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Types the fields itself instead of calling FirstRun.register, so the repeat field can differ
     * from the password.
     */
    static void fillRegistration(RegisterActivity register, String repeat) {
        type(register, R.id.register_name, "Ann");
        type(register, R.id.register_email, "ann@example.org");
        type(register, R.id.register_password, "secret1");
        type(register, R.id.register_password_repeat, repeat);
        ((CheckBox) register.findViewById(R.id.register_eula)).setChecked(true);
        click(register, R.id.register_button);
    }

    void register() {
        FirstRun.register("Ann", "ann@example.org", "secret1");
        while (next() != null) ;
    }

    /** The options screen asks for device admin; the user accepts and grants it. */
    AntiTheftOptionsActivity openOptionsGrantingAdmin() {
        AntiTheftOptionsActivity options = Robolectric.buildActivity(AntiTheftOptionsActivity.class).setup().get();
        // Without device admin, the screen opens a confirmation dialog whose positive button leads
        // to the system admin request.
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult request = shadowOf(options).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(admin(), request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // The admin is activated on the shadow before RESULT_OK is delivered, the same order as on
        // a device, where the admin is already active when the result arrives.
        shadowOf(policy()).setActiveAdmin(admin());
        shadowOf(options).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        // Pops one queued start, so a caller's first next() sees what its own action starts.
        next();
        return options;
    }

    @Test
    public void firstRunRegistersAfterRefusingMismatchedPasswords() {
        app = Device.install();
        Robolectric.buildActivity(DashboardActivity.class).setup();
        RegisterActivity register = open(RegisterActivity.class, next());
        fillRegistration(register, "secret2");
        // The mismatch is refused with a toast before anything is stored: the screen stays open
        // and no password exists.
        assertEquals(app.getString(R.string.register_error_password_mismatch), ShadowToast.getTextOfLatestToast());
        assertFalse(register.isFinishing());
        assertFalse(AntiTheftController.getInstance(app).hasPassword());

        fillRegistration(register, "secret1");
        assertTrue(register.isFinishing());
        assertEquals(DashboardActivity.class.getName(), next().getComponent().getClassName());
        boolean registering = false;
        // Drains every started service and records whether any was the registration service, so
        // the order of starts does not matter.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            registering |= RegisterIntentService.class.getName().equals(service.getComponent().getClassName());
        }
        assertTrue(registering);
        assertTrue(AntiTheftController.getInstance(app).checkPassword("secret1"));
        assertFalse(AntiTheftController.getInstance(app).checkPassword("secret2"));
        assertTrue(LicensePreferencesHelper.getInstance(app).isEULAAccepted());
        assertEquals("ann@example.org", AntiThiefPreferencesHelper.getInstance(app).getEmail());
        // Registration alone leaves the admin receiver in its default enabled state.
        assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                app.getPackageManager().getComponentEnabledSetting(admin()));
    }

    @Test
    public void loginRefusesWrongPasswordThenOpensReportingNumber() {
        app = Device.install();
        register();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Drops one start queued while the dashboard was set up, before the button is clicked.
        next();
        click(dashboard, R.id.anti_theft_setting_button);
        Intent intent = next();
        // The default -1 makes a missing extra fail the check instead of matching 0.
        assertEquals(0, intent.getIntExtra("layout_style", -1));
        AntiTheftLoginActivity login = open(AntiTheftLoginActivity.class, intent);
        type(login, R.id.login_password, "secret2");
        click(login, R.id.login_button);
        assertEquals(app.getString(R.string.login_error_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(next());

        type(login, R.id.login_password, "secret1");
        click(login, R.id.login_button);
        assertTrue(login.isFinishing());
        // With no reporting number saved yet, a correct login leads to the reporting number
        // screen; once a number is saved it leads to the options, as the next test shows.
        open(AntiTheftReportingNumberActivity.class, next());
    }

    @Test
    public void reportingNumberTakesChosenCountryCodeThenLoginOpensOptions() {
        app = Device.install();
        register();
        AntiTheftReportingNumberActivity screen = Robolectric.buildActivity(AntiTheftReportingNumberActivity.class).setup().get();
        type(screen, R.id.edt_reporting_number, "6641234567");
        click(screen, R.id.btn_reporting_number_ok);
        // A number without a country code is refused with the empty-number toast, and nothing is
        // saved.
        assertEquals(app.getString(R.string.reporting_number_error_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(AntiThiefPreferencesHelper.getInstance(app).isReportingNumberSaved());

        click(screen, R.id.edt_country_code);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        AntiTheftCountryCodeChooserActivity chooser = open(AntiTheftCountryCodeChooserActivity.class, request.intent);
        // The chooser's list has no id, so it is taken as the first child of the content view.
        ListView list = (ListView) ((android.view.ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        int austria = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Finds the row by its label, so the test does not depend on list order.
            if ("Austria (+43)".equals(list.getAdapter().getItem(i))) austria = i;
        }
        list.performItemClick(null, austria, austria);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // Hands the chooser's result intent to the reporting screen's onActivityResult through the
        // shadow.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        assertEquals("+43", ((TextView) screen.findViewById(R.id.edt_country_code)).getText().toString());

        click(screen, R.id.btn_reporting_number_ok);
        // The saved number is the country code followed by the digits: +43 and 6641234567 give
        // +436641234567.
        assertEquals("+436641234567", AntiThiefPreferencesHelper.getInstance(app).getReportingNumber());
        assertTrue(screen.isFinishing());
        open(AntiTheftOptionsActivity.class, next());

        // With a number saved, a correct login opens the options directly.
        AntiTheftLoginActivity login = Robolectric.buildActivity(AntiTheftLoginActivity.class).setup().get();
        type(login, R.id.login_password, "secret1");
        click(login, R.id.login_button);
        assertEquals(AntiTheftOptionsActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void deviceAdminRequestTurnsRemoteControlOnAndRefusalTurnsItOff() {
        app = Device.install();
        register();
        openOptionsGrantingAdmin();
        // Granting admin turns remote control on and adds the commands to the shared registry;
        // here they are found by their exact keys.
        assertTrue(AntiThiefPreferencesHelper.getInstance(app).isRemoteCommandEnabled());
        assertNotNull(IkarusRemoteControl.commands.find("lock", false));
        assertNotNull(IkarusRemoteControl.commands.find("Delete", false));

        // With admin removed, the options screen asks again; refusing closes the screen, turns
        // remote control off and removes the commands.
        policy().removeActiveAdmin(admin());
        AntiTheftOptionsActivity options = Robolectric.buildActivity(AntiTheftOptionsActivity.class).setup().get();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(options.isFinishing());
        assertFalse(AntiThiefPreferencesHelper.getInstance(app).isRemoteCommandEnabled());
        assertNull(IkarusRemoteControl.commands.find("lock", false));
    }

    ListView optionsList(AntiTheftOptionsActivity options) {
        // The options list is the view of the fragment placed in this container, not a view with
        // its own id.
        return (ListView) options.getSupportFragmentManager()
                .findFragmentById(R.id.enter_anti_theft_password_container).getView();
    }

    boolean premiumDialogShown(AntiTheftOptionsActivity options) {
        // The licence prompt is a dialog fragment with this tag; dismissing it lets the next click
        // show a new one.
        androidx.fragment.app.Fragment dialog = options.getSupportFragmentManager().findFragmentByTag("LicenseManager.Dialog");
        if (dialog == null) return false;
        ((androidx.fragment.app.DialogFragment) dialog).dismiss();
        idle();
        return true;
    }

    @Test
    public void optionsOpenTheFeaturesAndLocateAndDeleteNeedPremium() {
        app = Device.install();
        register();
        AntiTheftOptionsActivity options = openOptionsGrantingAdmin();
        ListView list = optionsList(options);
        // Rows 1 and 4 need a paid licence: each click shows the licence dialog and starts no
        // screen.
        for (int position : new int[]{1, 4}) {
            list.performItemClick(null, position, position);
            idle();
            assertTrue(premiumDialogShown(options));
            assertNull(next());
        }
        // Indexed by list position; null marks the licence rows, which the loop below skips.
        Class<?>[] screens = {AntiTheftSimChangeActivity.class, null, AntiTheftSoundAlarmActivity.class,
                AntiTheftRemoteLockDeviceActivity.class, null};
        for (int position : new int[]{0, 2, 3}) {
            list.performItemClick(null, position, position);
            assertEquals(screens[position].getName(), next().getComponent().getClassName());
        }
        AntiTheftSoundAlarmActivity alarm = Robolectric.buildActivity(AntiTheftSoundAlarmActivity.class).setup().get();
        // The help text shows the SMS form of the command: the keyword and the password joined by
        // *.
        assertTrue(((TextView) alarm.findViewById(R.id.command_info)).getText().toString().contains("alarm*<password>"));

        // A paid licence, as the licence server would confirm it (test-only).
        LicenseTestSupport.storePaidLicence(app);
        // With the licence stored, the same rows open their screens directly.
        list.performItemClick(null, 1, 1);
        AntiTheftRemoteLocateActivity locate = open(AntiTheftRemoteLocateActivity.class, next());
        assertTrue(((TextView) locate.findViewById(R.id.command_info)).getText().toString().contains("locate*<password>"));
        list.performItemClick(null, 4, 4);
        AntiTheftRemoteDeleteActivity delete = open(AntiTheftRemoteDeleteActivity.class, next());
        assertTrue(((TextView) delete.findViewById(R.id.command_info)).getText().toString().contains("delete*<password>"));
        assertFalse(premiumDialogShown(options));

        // One back press leaves the options screen.
        options.onBackPressed();
        assertTrue(options.isFinishing());
    }

    @Test
    public void simChangeSettingSwitchesDetection() {
        app = Device.install();
        register();
        AntiTheftReportingNumberActivity number = Robolectric.buildActivity(AntiTheftReportingNumberActivity.class).setup().get();
        // Country code and number are typed straight into the fields here, without the chooser.
        type(number, R.id.edt_country_code, "+43");
        type(number, R.id.edt_reporting_number, "6641234567");
        click(number, R.id.btn_reporting_number_ok);
        next();
        optionsList(openOptionsGrantingAdmin()).performItemClick(null, 0, 0);
        AntiTheftSimChangeActivity screen = open(AntiTheftSimChangeActivity.class, next());
        // The screen shows the combined reporting number saved above.
        assertTrue(((TextView) screen.findViewById(R.id.sim_change_text)).getText().toString().contains("+436641234567"));
        CheckBox box = screen.findViewById(R.id.sim_change_switch);
        assertFalse(box.isChecked());
        // Each click flips the detector's enabled state, starting from unchecked.
        box.performClick();
        assertTrue(IkarusSimChangeDetector.isEnabled());
        box.performClick();
        assertFalse(IkarusSimChangeDetector.isEnabled());
    }

    @Test
    public void lockDemoCountsDownThenUnlocks() {
        app = Device.install();
        register();
        openOptionsGrantingAdmin();
        AntiTheftLockActivity lockScreen = Robolectric.buildActivity(AntiTheftLockActivity.class).setup().get();
        AntiTheftRemoteLockDeviceActivity demo = Robolectric.buildActivity(AntiTheftRemoteLockDeviceActivity.class).setup().get();
        click(demo, R.id.btn_lock_demo);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // From API 26 on the controller does not lock the device; the countdown still ends in unlock().
        assertFalse(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        while (shadowOf(app).getNextStartedService() != null) ;
        // The lock screen is still open after 10 seconds and closes within the next 2, so the
        // countdown lasts more than 10 and at most 12 seconds.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(lockScreen.isFinishing());
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(lockScreen.isFinishing());
        assertEquals("STOP", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void lockScreenClosesOnlyOnTheRightPassword() throws Exception {
        app = Device.install();
        register();
        shadowOf(policy()).setActiveAdmin(admin());
        // With admin active, locking engages the keyguard and queues the locker information
        // screen.
        IkarusDeviceLocker.lock();
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        DeviceLockerInformationActivity info = open(DeviceLockerInformationActivity.class, next());
        assertTrue(((TextView) info.findViewById(R.id.device_locked_owner)).getText().toString().contains("ann@example.org"));
        click(info, R.id.device_locked_unlock);
        AntiTheftLockActivity lock = open(AntiTheftLockActivity.class, next());
        // The loop below asserts the screen is still open, so this back press must not close it.
        lock.onBackPressed();
        // An empty and a wrong password both leave the screen open; only the registration password
        // closes it.
        for (String wrong : new String[]{"", "secret2"}) {
            type(lock, R.id.enter_anti_theft_password_demo, wrong);
            click(lock, R.id.ok_button);
            assertFalse(lock.isFinishing());
        }
        type(lock, R.id.enter_anti_theft_password_demo, "secret1");
        click(lock, R.id.ok_button);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void alarmPlaysTheAssetAndStopsFromItsScreen() {
        app = Device.install();
        register();
        openOptionsGrantingAdmin();
        // Gives every media source a duration of 1000 ms so the shadow player can prepare and play
        // the alarm asset.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Kept to check that stopping the alarm brings the volume back down from the maximum it
        // was raised to.
        int volume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
        AntiTheftController.getInstance(app).startAlarmAndLock("request-1");
        assertTrue(AlarmController.player.isPlaying());
        assertTrue(AlarmController.player.isLooping());
        assertEquals("mp3/alarm.mp3", AlarmSettings.alarmSoundKey.get(app));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));

        Intent start;
        while (!AntiTheftService.class.getName().equals((start = shadowOf(app).getNextStartedService()).getComponent().getClassName())) ;
        // Runs the service through create and one start command so it posts its foreground
        // notification.
        AntiTheftService service = Robolectric.buildService(AntiTheftService.class, start).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent is what a tap opens: the alarm screen.
        Intent screenIntent = shadowOf(notification.contentIntent).getSavedIntent();
        AntiTheftAlarmActivity screen = open(AntiTheftAlarmActivity.class, screenIntent);
        // Stopping from the screen releases the player, clears the active flag and restores the
        // alarm volume.
        click(screen, R.id.alarm_stop_button);
        assertNull(AlarmController.player);
        assertFalse(AlarmSettings.alarmActiveKey.get(app));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void lostDeviceAdminIsRequestedAgainFromTheNotification() {
        app = Device.install();
        register();
        shadowOf(policy()).setActiveAdmin(admin());
        // Remote control is turned on while admin is active, so no admin notification is posted
        // yet.
        AntiTheftController.getInstance(app).enableRemoteControl(true);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNull(shadowOf(notifications).getNotification(NotificationController.DEVICE_ADMIN_NOTIFICATION_ID));
        policy().removeActiveAdmin(admin());
        // Once admin is lost, refreshing posts the notification whose tap opens
        // DeviceAdminActivity.
        NotificationController.getInstance(app).refreshNotificationStatus();
        Intent open = shadowOf(shadowOf(notifications).getNotification(
                NotificationController.DEVICE_ADMIN_NOTIFICATION_ID).contentIntent).getSavedIntent();
        // Admin is made active again before the activity opens, yet after setup it is inactive:
        // the activity removes it and then requests it anew with its own request code.
        shadowOf(policy()).setActiveAdmin(admin());
        DeviceAdminActivity activity = Robolectric.buildActivity(DeviceAdminActivity.class, open).setup().get();
        assertFalse(policy().isAdminActive(admin()));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(activity.adminRequestCode, request.requestCode);
    }
}
