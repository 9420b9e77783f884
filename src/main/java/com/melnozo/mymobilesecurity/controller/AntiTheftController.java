/*
 * Drives the remote anti-theft features: registering the locate, lock, alarm and wipe remote
 * commands, locking and wiping the device, the alarm-and-lock flow, password handling, and
 * reporting results through loaders. One instance is kept in a static field together with a static
 * context, so static helpers such as getDangerous work only after getInstance has been called.
 * initialize must run before the commands are registered. Most actions first check that remote
 * commands are enabled in preferences and otherwise do nothing. requestId is shared by lockDevice,
 * startAlarmAndLock, stopAlarm and unlock, so later responses carry the id of the latest request.
 */
package com.melnozo.mymobilesecurity.controller;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.telnolin.android.privacycontrol.IkarusPrivacyRatingThresholds;
import com.telnolin.android.theftprotection.IkarusAlarm;
import com.telnolin.android.theftprotection.IkarusDeviceAdminstratorControl;
import com.telnolin.android.theftprotection.IkarusDeviceLocker;
import com.telnolin.android.theftprotection.IkarusDeviceLockerPassword;
import com.telnolin.android.theftprotection.IkarusDeviceWiper;
import com.telnolin.android.theftprotection.IkarusNotDeviceAdministratorException;
import com.telnolin.android.theftprotection.IkarusSimChangeDetector;
import com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteCommandAlarm;
import com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteCommandLocate;
import com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteCommandLock;
import com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteCommandWipe;
import com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteControl;
import com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteControlNotInitializedException;
import com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteControlWrongPasswordHandler;
import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.activity.DeviceLockerInformationActivity;
import com.melnozo.mymobilesecurity.loader.PushResponseLoader;
import com.melnozo.mymobilesecurity.loader.SimChangeReportLoader;
import com.melnozo.mymobilesecurity.preferences.AntiThiefPreferencesHelper;
import com.melnozo.mymobilesecurity.preferences.LicensePreferencesHelper;
import com.melnozo.mymobilesecurity.receiver.MMSDeviceLockReceiver;
import com.melnozo.mymobilesecurity.service.AntiTheftService;
import com.melnozo.mymobilesecurity.utils.Helper;

import timber.log.Timber;

public class AntiTheftController {

    /**
     * Preference store whose remote-command flag gates most actions; it also records the lock,
     * alarm and reset states.
     */
    public AntiThiefPreferencesHelper antiThiefPreferences;
    /**
     * Command words. Each is registered twice, once as written and once capitalized.
     */
    public static final String REMOTE_COMMAND_LOCK = "lock";
    public static final String REMOTE_COMMAND_ALARM = "alarm";
    public static final String REMOTE_COMMAND_LOCATE = "locate";
    public static final String REMOTE_COMMAND_DELETE = "delete";
    public static final String REMOTE_COMMAND_RESET = "reset";

    /**
     * Guards initialize so library setup and command registration run once per instance. A new
     * instance made by getInstance starts false again.
     */
    public boolean initialized = false;

    public static AntiTheftController antiTheftController;
    public static Context context;
    public DevicePolicyManager devicePolicyManager;
    public MMSDeviceLockReceiver lockReceiver;
    /**
     * Id of the latest lock or alarm request. stopAlarm and unlock take no id of their own and
     * reuse it in their responses.
     */
    public static String requestId;

    public static AntiTheftController getInstance(Context context) {

        // A new instance replaces the old one only when none exists or the static context is null;
        // otherwise the context argument is ignored.
        if (antiTheftController == null || AntiTheftController.context == null) {
            antiTheftController = new AntiTheftController(context);
        }
        return antiTheftController;
    }

    public AntiTheftController(Context context) {
        // Each constructed instance overwrites this static field, so static methods use the
        // context of the latest instance.
        AntiTheftController.context = context;
        this.antiThiefPreferences = AntiThiefPreferencesHelper.getInstance(context);

        this.devicePolicyManager = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Reads the threshold through the static context set by the constructor.
     */
    public static double getDangerous() {
        return IkarusPrivacyRatingThresholds.getDangerous(context);
    }

    public static double getSafe() {
        return IkarusPrivacyRatingThresholds.getSafe(context);
    }

    /**
     * Register command in lower case plus capitalized.
     */
    public final void registerLocateCommand() {
        String locateMessageSuccess = context.getString(R.string.command_locate_success);
        String locateMessageFailed = context.getString(R.string.command_locate_failed);

        IkarusRemoteCommandLocate remoteCommand =
                new IkarusRemoteCommandLocate(locateMessageSuccess, locateMessageFailed);

        IkarusRemoteControl.addCommand(REMOTE_COMMAND_LOCATE, remoteCommand);

        // Add same command capitalized
        IkarusRemoteControl.addCommand(Helper.capitalizeString(REMOTE_COMMAND_LOCATE), remoteCommand);
    }

    /**
     * Register command in lower case plus capitalized.
     */
    public final void registerLockCommand() {
        String lockMessageSuccess = context.getString(R.string.command_lock_success);
        String lockMessageFailed = context.getString(R.string.command_lock_failed);

        IkarusRemoteCommandLock remoteCommand =
                new IkarusRemoteCommandLock(lockMessageSuccess, lockMessageFailed);

        IkarusRemoteControl.addCommand(REMOTE_COMMAND_LOCK, remoteCommand);

        // Add same command capitalized
        IkarusRemoteControl.addCommand(Helper.capitalizeString(REMOTE_COMMAND_LOCK), remoteCommand);
    }

    /**
     * Uses the same two-spelling registration as the other commands, with mp3/alarm.mp3 as the
     * alarm sound path.
     */
    public final void registerAlarmCommand() {
        String alarmMessageSuccess = context.getString(R.string.command_alarm_success);
        String alarmMessageFailed = context.getString(R.string.command_alarm_failed);


        IkarusRemoteCommandAlarm remoteCommand =
                new IkarusRemoteCommandAlarm("mp3/alarm.mp3",alarmMessageSuccess, alarmMessageFailed);


        IkarusRemoteControl.addCommand(REMOTE_COMMAND_ALARM, remoteCommand);

        // Add same command capitalized
        IkarusRemoteControl.addCommand(Helper.capitalizeString(REMOTE_COMMAND_ALARM), remoteCommand);
    }


    /**
     * Register command in lower case plus capitalized.
     */
    public final void registerWipeCommand() {
        String wipeMessageSuccess = context.getString(R.string.command_wipe_success);
        String wipeMessageFailed = context.getString(R.string.command_wipe_failed);

        IkarusRemoteCommandWipe wipeCommand =
                new IkarusRemoteCommandWipe(wipeMessageSuccess, wipeMessageFailed);

        IkarusRemoteControl.addCommand(REMOTE_COMMAND_DELETE, wipeCommand);

        // Add same command capitalized
        IkarusRemoteControl.addCommand(Helper.capitalizeString(REMOTE_COMMAND_DELETE), wipeCommand);
    }

    /**
     * Compares the given password with the one stored by the locker library.
     */
    public boolean checkPassword(String password) {
        return IkarusDeviceLockerPassword.equalsSavedPassword(context, password);
    }

    public void enableRemoteControl(boolean enabled) {

        // Enabling registers all four commands. Disabling removes them by command class, which
        // clears both spellings at once.
        if (enabled) {
            registerLocateCommand();
            registerWipeCommand();
            registerLockCommand();
            registerAlarmCommand();
        } else {
            // Removal throws when the remote control library was never initialised. That case is
            // ignored, and the preference below is still updated.
            try {
                IkarusRemoteControl.removeCommands(IkarusRemoteCommandLocate.class);
                IkarusRemoteControl.removeCommands(IkarusRemoteCommandLock.class);
                IkarusRemoteControl.removeCommands(IkarusRemoteCommandAlarm.class);
                IkarusRemoteControl.removeCommands(IkarusRemoteCommandWipe.class);
            } catch (IkarusRemoteControlNotInitializedException e) {
            }

        }
        // Saved before the notification refresh so that refresh sees the new state.
        antiThiefPreferences.enableRemoteControl(enabled);
        // Update anti theft notification
        NotificationController.getInstance(context).refreshNotificationStatus();
    }

    public DeviceAdmin getDeviceAdministrator(Activity activity) {
        return new DeviceAdmin(activity);
    }

    public boolean hasPassword() {
        return IkarusDeviceLockerPassword.isPasswordSaved(context);
    }

    public void initialize() {
        // Requires an accepted EULA; before that the call does nothing and can be repeated later.
        if (LicensePreferencesHelper.getInstance(context).isEULAAccepted() && !initialized) {
            IkarusRemoteControl.initialize(context);
            IkarusDeviceLocker.initialize(context, DeviceLockerInformationActivity.class);
            IkarusSimChangeDetector.initialize(context);
            IkarusRemoteControl.setMessageSeparator(context, "*");

                // A wrong password event has been received
                IkarusRemoteControl.setWrongPasswordHandler(new IkarusRemoteControlWrongPasswordHandler() {

                    @Override
                    public void onWrongPassword(Context context, String sender,
                                                String key, String password) {
                        // Only the sender and key are logged, not the attempted password.
                        LogController.log("Wrong password " + sender + " " + key);
                    }
                });
            // The commands are registered only when remote commands are enabled.
            // enableRemoteControl can register them later.
            if (antiThiefPreferences.isRemoteCommandEnabled()) {

                registerLocateCommand();
                registerWipeCommand();
                registerLockCommand();
                registerAlarmCommand();
            }
            initialized = true;
        }
    }

    /**
     * Stores hash as requestId, then locks only when remote commands are enabled and the Android
     * version is below O. It returns FAILED after sending status 2 with code 8003 when the app is
     * not a device administrator. Otherwise it returns OK, including when nothing was locked.
     */
    public String lockDevice(String hash) {

        Timber.d("Starting Lock");
        requestId = hash;

        if (antiThiefPreferences.isRemoteCommandEnabled()) {
            // Lock phone
            try {
                // On Android O and later this block is skipped, so the lock preference is not set.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    IkarusDeviceLocker.lock();
                    antiThiefPreferences.enableLock(true);
                }
            } catch (IkarusNotDeviceAdministratorException e) {
                sendPushResponse(requestId, 2, 8003);
                e.printStackTrace();
                return "FAILED";
            }
        }
        return "OK";
    }

        /**
         * Same lock flow as lockDevice but with no result. The failure response uses status 3 and
         * the previously stored requestId, and is sent only when the caller asks for it.
         */
        public void lockDeviceWithoutResult(boolean needToSendResultResponce) {

        if (antiThiefPreferences.isRemoteCommandEnabled()) {
            // Lock phone
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    IkarusDeviceLocker.lock();
                    antiThiefPreferences.enableLock(true);
                }
            } catch (IkarusNotDeviceAdministratorException e) {
                if (needToSendResultResponce) {
                    sendPushResponse(requestId, 3, 8003);
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a new PushResponseLoader for each response, carrying the given id, status and code.
     */
    public final void sendPushResponse(String requestId, int status, int code) {
        new PushResponseLoader(context, requestId, status, code).startLoading();
    }

    /**
     * Wipes everything only when remote commands are enabled. It returns FAILED if the app is not
     * a device administrator, and OK otherwise, including when the flag was off.
     */
    public String wipePhoneData() {
        if (antiThiefPreferences.isRemoteCommandEnabled()) {
            // Wipe everything
            try {
                IkarusDeviceWiper.wipeDevice(context, IkarusDeviceWiper.Scope.EVERYTHING);
            } catch (IkarusNotDeviceAdministratorException e) {
                e.printStackTrace();
                return "FAILED";
            }
        }
        return "OK";
    }

    public void reportSIMChange(String providerId, String newSubscriberId, String newSimSerial) {
        new SimChangeReportLoader(context, providerId, newSubscriberId, newSimSerial).startLoading();
    }

    /**
     * Replaces the stored password and marks a reset in preferences. Below Android N, and only
     * while the app is a device administrator, the same password also becomes the screen-lock
     * password with entry required.
     */
    public void resetPassword(String password) {
        antiThiefPreferences.enableReset(true);
        IkarusDeviceLockerPassword.clearPassword(context);
        IkarusDeviceLockerPassword.savePassword(context, password);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (IkarusDeviceAdminstratorControl.isAppDeviceAdministrator(context)) {
                devicePolicyManager.resetPassword(password, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
            }
        }

    }

    public void savePassword(String password) {
        IkarusDeviceLockerPassword.savePassword(context, password);
    }


    public void startAlarmAndLock(String hash) {
        if (antiThiefPreferences.isRemoteCommandEnabled()) {
            // Set before locking so a failure response from lockDeviceWithoutResult carries this
            // request's id.
            requestId = hash;
            antiThiefPreferences.enableAlarm(true);
            lockDeviceWithoutResult(true);

            Timber.d("Starting Alarm!");

            if (lockReceiver != null) {
                try {
                    // The receiver of an earlier alarm is unregistered before it is replaced.
                    context.unregisterReceiver(lockReceiver);
                } catch (Exception e) {
                }
            }
            // A fresh receiver is made for each alarm and registered for ACTION_USER_PRESENT,
            // which is broadcast once the user gets past the keyguard.
            lockReceiver = new MMSDeviceLockReceiver();

            Intent intent = new Intent(context, AntiTheftService.class);
            intent.setAction("START");
            // ContextCompat uses startForegroundService on Android O and later, where plain
            // background service starts are restricted.
            ContextCompat.startForegroundService(context, intent);
            context.registerReceiver(lockReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));

            IkarusAlarm.startAlarm(context, "mp3/alarm.mp3");
        }
    }

    /**
     * Stops the sound, asks AntiTheftService to stop and drops the receiver. Below Android O it
     * also clears the screen-lock password. It then reports status 3 with code 8002 for the stored
     * requestId.
     */
    public void stopAlarm() {

        if (antiThiefPreferences.isRemoteCommandEnabled()) {
            Timber.d("Stopping Alarm!");
            IkarusAlarm.stopAlarm(context);

            Intent stopIntent = new Intent(context, AntiTheftService.class);
            stopIntent.setAction("STOP");
            context.startService(stopIntent);
            if (lockReceiver != null) {
                // Unregistering a receiver that is no longer registered throws, so errors here are
                // ignored.
                try {
                    context.unregisterReceiver(lockReceiver);
                } catch (Exception e) {
                }
            }

            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    devicePolicyManager.resetPassword("", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            sendPushResponse(requestId, 3, 8002);
        }
    }

    /**
     * Works like stopAlarm but does not stop the sound or clear the password. It unlocks through
     * the locker library and reports status 2 with code 8002.
     */
    public void unlock() {

        if (antiThiefPreferences.isRemoteCommandEnabled()) {
            Intent stopIntent = new Intent(context, AntiTheftService.class);
            stopIntent.setAction("STOP");
            context.startService(stopIntent);
            if (lockReceiver != null) {
                try {
                    context.unregisterReceiver(lockReceiver);
                } catch (Exception e) {
                }
            }
            // A failure to unlock is only printed, so the response below is sent either way.
            try {
                IkarusDeviceLocker.unlock();
            } catch (Exception e) {
                e.printStackTrace();
            }
            sendPushResponse(requestId, 2, 8002);
        }
    }

    public boolean verifyPassword(String password) {
        return IkarusDeviceLockerPassword.equalsSavedPassword(context, password);
    }
}
