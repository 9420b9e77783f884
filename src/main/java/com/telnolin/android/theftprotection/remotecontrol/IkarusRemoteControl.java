package com.telnolin.android.theftprotection.remotecontrol;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telnolin.android.internal.utils.IkarusPermissionChecker;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.SmsSender;
import com.telnolin.android.theftprotection.IkarusAlarm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Objects;

import unnamed.RemoteCommandRegistry;
import unnamed.RemoteControlSettings;

/**
 * Remote control by SMS text messages. Commands derived from
 * {@link IkarusRemoteCommand} are registered with a key using
 * {@link #addCommand(String, IkarusRemoteCommand)}. A received SMS consisting
 * of the key and the password, divided by the message separator, executes the
 * command.
 */
public final class IkarusRemoteControl {

	/**
	 * Assigned on every initialize call, including repeated ones. sendSms uses it for the
	 * permission check, so it is null until initialize has run.
	 */
	public static Context appContext;
	/**
	 * Modified only under lock, in registerListener and unregisterListener. Notifying iterates a
	 * snapshot that later changes do not disturb.
	 */
	public static final List<IkarusRemoteCommandListener> listeners = new CopyOnWriteArrayList<>();
	public static final Object lock = new Object();
	public static final RemoteCommandRegistry commands = new RemoteCommandRegistry();

	/**
	 * Set once under lock by initialize and never reset. Other methods read it through
	 * checkInitialized under the same lock.
	 */
	public static boolean initialized = false;

	/**
	 * Volatile because both the getter and the setter access it without taking lock, and the SMS
	 * receiver reads it while processing.
	 */
	public static volatile boolean caseInsensitiveKeyComparison = false;

	/**
	 * Checks whether IKARUS Remote Control has been initialized.
	 * 
	 * @throws IkarusRemoteControlNotInitializedException
	 *             if IKARUS Remote Control has not been initialized using
	 *             {@link #initialize(Context)} or {@link #initialize(Context, Handler)}.
	 */
	public static void checkInitialized() {
		// Callers invoke this inside synchronized (lock), so the read is consistent with
		// initialize.
		if (!initialized)
			throw new IkarusRemoteControlNotInitializedException();
	}

	/**
	 * Adds an {@link IkarusRemoteCommand} so it can be executed if its key is
	 * contained in the SMS text message along with the correct password.
	 * 
	 * @param key
	 *            If an SMS is received, the first token must contain this key.
	 * @param command
	 *            Must not be null.
	 * @throws IkarusRemoteControlNotInitializedException
	 *             if IKARUS Remote Control has not been initialized using
	 *             {@link #initialize(Context)} or {@link #initialize(Context, Handler)}.
	 */
	public static void addCommand(String key, IkarusRemoteCommand command) {
		Objects.requireNonNull(key, "key cannot be null");
		Objects.requireNonNull(command, "command cannot be null");

		synchronized (lock) {
			checkInitialized();

			commands.add(key, command);
		}
	}

	/**
	 * Whether or not keys for {@link IkarusRemoteCommand}s are to be compared case
	 * insensitively. By default, they are not.
	 * 
	 * @return Whether or not keys for {@link IkarusRemoteCommand}s are to be
	 *         compared case insensitively.
	 */
	public static boolean isCaseInsensitiveKeyComparison() {
		return caseInsensitiveKeyComparison;
	}

	/**
	 * @param enabled
	 *            True sets the key comparison to case insensitive, false to
	 *            case sensitive.
	 */
	public static void enableCaseInsensitiveKeyComparison(boolean enabled) {
		caseInsensitiveKeyComparison = enabled;
	}

	/**
	 * If false, an SMS consisting only of a command key executes the command
	 * without a password. Default is true.
	 * 
	 * @param enabled
	 *            Whether or not a password has to be provided with commands.
	 * @throws IkarusRemoteControlNotInitializedException
	 *             if IKARUS Remote Control has not been initialized using
	 *             {@link #initialize(Context)} or {@link #initialize(Context, Handler)}.
	 */
	public static void enablePasswordCheck(boolean enabled) {
		// Only the initialization check happens under this lock. The receiver stores the flag
		// under its own lock.
		synchronized (lock) {
			checkInitialized();
		}

		IkarusRemoteControlSmsReceiver.setPasswordCheckEnabled(enabled);
	}

	/**
	 * See {@link IkarusAlarm#enablePersistentAlarm(Context, boolean)}.
	 * 
	 * @param enabled
	 *            Whether or not the alarm is persistent.
	 * @throws IkarusRemoteControlNotInitializedException
	 *             if IKARUS Remote Control has not been initialized using
	 *             {@link #initialize(Context)} or {@link #initialize(Context, Handler)}.
	 */
	public static void enablePersistentAlarm(Context context, boolean enabled) {
		Objects.requireNonNull(context, "context cannot be null");

		synchronized (lock) {
			checkInitialized();

			IkarusAlarm.enablePersistentAlarm(context, enabled);
		}
	}

	/**
	 * @param context
	 *            Context used to read the stored setting.
	 * @return Returns the separator between command key and password in SMS
	 *         text messages.
	 * @throws IkarusRemoteControlNotInitializedException
	 *             if IKARUS Remote Control has not been initialized using
	 *             {@link #initialize(Context)} or {@link #initialize(Context, Handler)}.
	 */
	public static String getMessageSeparator(Context context) {
		Objects.requireNonNull(context, "context cannot be null");

		synchronized (lock) {
			checkInitialized();
		}

		// The setting is read outside the lock; the check above only enforces that initialize was
		// called first.
		return RemoteControlSettings.MESSAGE_SEPARATOR.get(context);
	}

	/**
	 * Initialize IKARUS Remote Control with the default handler
	 * <code>new Handler(Looper.getMainLooper())</code>.
	 * 
	 * @param applicationContext
	 *            Must not be null.
	 */
	public static void initialize(Context applicationContext) {
		// A main-looper handler means received commands run on the UI thread by default.
		initialize(applicationContext, new Handler(Looper.getMainLooper()));
	}

	/**
	 * Initialize IKARUS Remote Control with a custom handler. Must be called
	 * before any call to the other static methods of this class.
	 * 
	 * @param applicationContext
	 *            Must not be null.
	 * @param handler
	 *            The handler on which received commands are executed. Must
	 *            not be null.
	 */
	public static void initialize(Context applicationContext, Handler handler) {
		Objects.requireNonNull(applicationContext, "context cannot be null");
		Objects.requireNonNull(handler, "handler cannot be null");

		// Assigned before the already-initialized check, so a second call replaces the context but
		// keeps the first handler.
		appContext = applicationContext;

		synchronized (lock) {
			// A repeated call is logged and ignored, leaving the handler unchanged.
			if (initialized) {
				Log.w("IKARUS Remote Control already initialized");
				return;
			}

			initialized = true;

			// Until this runs, the receiver has no handler and ignores every incoming SMS.
			IkarusRemoteControlSmsReceiver.setHandler(handler);
		}

		Log.i("Remote control initialized");
	}

	/**
	 * See {@link #requireDeviceAdministratorForAllCommands(Context, boolean)}.
	 * 
	 * @param context
	 *            Context used to read the stored setting.
	 * @return Returns the value of
	 *         {@link #requireDeviceAdministratorForAllCommands(Context, boolean)}.
	 */
	public static boolean isDeviceAdministratorRequiredForAllCommands(Context context) {
		Objects.requireNonNull(context, "context cannot be null");

		synchronized (lock) {
			checkInitialized();
		}

		return RemoteControlSettings.DEVICE_ADMINISTRATOR_REQUIRED.get(context);
	}

	/**
	 * @param permissionName
	 *            Name of the permission that is not available.
	 */
	public static void notifyListenersPermissionNotAvailable(String permissionName) {
		Log.w(permissionName + " permission not available");

		for (IkarusRemoteCommandListener listener : listeners)
			listener.onPermissionNotAvailable(permissionName);
	}

	/**
	 * Notifies the registered listeners that a command of the given class has
	 * been executed.
	 * 
	 * @param commandClass
	 *            Class of the executed command.
	 */
	public static void notifyListeners(Class<? extends IkarusRemoteCommand> commandClass) {
		// Dispatch uses the exact class. Commands of any other class execute without notifying
		// anyone.
		for (IkarusRemoteCommandListener listener : listeners) {
			if (commandClass == IkarusRemoteCommandAlarm.class)
				listener.onRemoteCommandAlarm();

			else if (commandClass == IkarusRemoteCommandLocate.class)
				listener.onRemoteCommandLocate();

			else if (commandClass == IkarusRemoteCommandLock.class)
				listener.onRemoteCommandLock();

			else if (commandClass == IkarusRemoteCommandWipe.class)
				listener.onRemoteCommandWipe();
		}
	}

	/**
	 * Registers a listener that is notified about executed remote commands.
	 * 
	 * @param listener
	 *            Ignored if null.
	 * @throws IkarusRemoteControlNotInitializedException
	 *             if IKARUS Remote Control has not been initialized using
	 *             {@link #initialize(Context)} or {@link #initialize(Context, Handler)}.
	 */
	public static void registerListener(IkarusRemoteCommandListener listener) {
		synchronized (lock) {
			checkInitialized();

			if (listener == null)
				return;

			// Duplicate registrations are skipped, so each listener is called once per event.
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	/**
	 * Remove all commands of the given class which have been added using
	 * {@link #addCommand(String, IkarusRemoteCommand)}.
	 * 
	 * @param commandClass
	 *            Must not be null.
	 * @throws IkarusRemoteControlNotInitializedException
	 *             if IKARUS Remote Control has not been initialized using
	 *             {@link #initialize(Context)} or {@link #initialize(Context, Handler)}.
	 */
	public static void removeCommands(Class<? extends IkarusRemoteCommand> commandClass) {
		Objects.requireNonNull(commandClass, "commandClass cannot be null");

		synchronized (lock) {
			checkInitialized();

			// Removes every command of this class, whatever key it was added under.
			commands.removeCommands(commandClass);
		}
	}

	/**
	 * Sends an SMS using {@link SmsSender#sendSms(String, String)} if the app
	 * holds "android.permission.SEND_SMS", otherwise notifies the listeners
	 * that the permission is not available.
	 * 
	 * @param recipient
	 *            Recipient of the SMS.
	 * @param text
	 *            Text of the SMS.
	 */
	public static void sendSms(String recipient, String text) {
		// Without SEND_SMS, nothing is sent and listeners are told instead, so commands never see
		// an exception from this path.
		if (IkarusPermissionChecker.hasOwnAppPermission(appContext, "android.permission.SEND_SMS"))
			SmsSender.sendSms(recipient, text);
		else
			notifyListenersPermissionNotAvailable("android.permission.SEND_SMS");
	}

	/**
	 * If set to true, SMS text messages are only handled as commands while the
	 * app is a device administrator.
	 * 
	 * @param context
	 *            Context used to store the setting.
	 * @param required
	 *            Whether or not device administrator rights are required.
	 * @throws IkarusRemoteControlNotInitializedException
	 *             if IKARUS Remote Control has not been initialized using
	 *             {@link #initialize(Context)} or {@link #initialize(Context, Handler)}.
	 */
	public static void requireDeviceAdministratorForAllCommands(Context context,
			boolean required) {
		Objects.requireNonNull(context, "context cannot be null");

		synchronized (lock) {
			checkInitialized();
		}

		// The receiver reads this on every incoming broadcast, so the change applies from the next
		// SMS on.
		RemoteControlSettings.DEVICE_ADMINISTRATOR_REQUIRED.set(context, required);
	}

	/**
	 * Sets a filter that decides whether a received SMS is processed. If not
	 * set, every received SMS is processed.
	 * 
	 * @param filter
	 *            can be null.
	 * @throws IkarusRemoteControlNotInitializedException
	 *             if IKARUS Remote Control has not been initialized using
	 *             {@link #initialize(Context)} or {@link #initialize(Context, Handler)}.
	 */
	public static void setFilter(IkarusRemoteControlSmsFilter filter) {
		synchronized (lock) {
			checkInitialized();
		}

		// Passing null makes the receiver treat every SMS as approved again.
		IkarusRemoteControlSmsReceiver.setSmsFilter(filter);
	}

	/**
	 * Sets the separator between command key and password in SMS text
	 * messages.
	 * 
	 * @param separator
	 *            Must not be null.
	 * @throws IkarusRemoteControlNotInitializedException
	 *             if IKARUS Remote Control has not been initialized using
	 *             {@link #initialize(Context)} or {@link #initialize(Context, Handler)}.
	 */
	public static void setMessageSeparator(Context context, String separator) {
		Objects.requireNonNull(context, "context cannot be null");
		Objects.requireNonNull(separator, "separator cannot be null");

		synchronized (lock) {
			checkInitialized();
		}

		RemoteControlSettings.MESSAGE_SEPARATOR.set(context, separator);
	}

	/**
	 * {@link IkarusRemoteControlWrongPasswordHandler} can be set to react in
	 * some way to a wrong password.
	 * 
	 * @param handler
	 *            can be null.
	 * @throws IkarusRemoteControlNotInitializedException
	 *             if IKARUS Remote Control has not been initialized using
	 *             {@link #initialize(Context)} or {@link #initialize(Context, Handler)}.
	 */
	public static void setWrongPasswordHandler(IkarusRemoteControlWrongPasswordHandler handler) {
		synchronized (lock) {
			checkInitialized();
		}

		// The receiver calls this handler while holding its own lock.
		IkarusRemoteControlSmsReceiver.setWrongPasswordHandler(handler);
	}

	/**
	 * Remove a listener that has been added using
	 * {@link #registerListener(IkarusRemoteCommandListener)}.
	 * 
	 * @param listener
	 *            Ignored if null.
	 * @throws IkarusRemoteControlNotInitializedException
	 *             if IKARUS Remote Control has not been initialized using
	 *             {@link #initialize(Context)} or {@link #initialize(Context, Handler)}.
	 */
	public static void unregisterListener(IkarusRemoteCommandListener listener) {
		synchronized (lock) {
			checkInitialized();

			if (listener == null)
				return;

			listeners.remove(listener);
		}
	}
}
