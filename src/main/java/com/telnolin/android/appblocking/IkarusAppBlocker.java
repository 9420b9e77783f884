package com.telnolin.android.appblocking;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.dexprotector.annotations.ClassEncryption;
import com.dexprotector.annotations.StringEncryption;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.storage.BooleanStorageKey;
import com.telnolin.android.internal.utils.storage.StorageKey;
import com.telnolin.android.internal.utils.storage.StringStorageKey;
import com.telnolin.android.utils.IkarusInstalledAppsRetriever;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import unnamed.BlockedAppStore;

/**
 * Where your app blocking starts. Use {@link #initialize(Context, Class, Notification, int, String, String)} to tell the
 * library which {@link Activity} to start when the user wants to access a blocked app.
 */
@ClassEncryption
@StringEncryption
public final class IkarusAppBlocker {

	public static BlockedAppStore blockedAppStore;
	public static final Object lock;
	public static Context context;
	public static Class<? extends Activity> blockScreenActivity;
	public static final StringStorageKey unlockedAppKey;
	public static final BooleanStorageKey blockAfterScreenOffKey;


	/**
	 * Package names whose launch does not relock the currently unlocked app.
	 */
	public static List<String> exemptPackages = new ArrayList<String>() {{
		add("android");
		add("com.android.documentsui");
		add("com.huawei.android.internal.app");
	}};
	
	/**
	 * Runs for each reported launch, under the blocker lock. A blocked package that is not the
	 * unlocked one gets the block screen. A launch of any other trackable package clears the
	 * unlocked app, so leaving an unlocked app relocks it. Going to the launcher, this app or an
	 * exempt package does not.
	 */
	public static final IkarusAppLaunchDetector.Listener launchListener = new IkarusAppLaunchDetector.Listener() {
		@Override
		public void onUsageStatsPermissionNotGranted() {
		}

		@Override
		public void onAppIsNotDisplayedOverOtherApps() {
		}

		@Override
		public void onAppLaunched(String packageName) {
			synchronized (lock) {

				Log.i(packageName);

				if (isBlocked(packageName)) {
					Log.i("Blocking app: " + packageName);
					blockApp(packageName);
				} else if (shouldTrackAsUnlocked(packageName)) {
					unlockedAppKey.set(getContext(), "");
				}
			}

		}
	};


	public static Object getLock() {
		return lock;
	}

	public static boolean isBlocked(String packageName) {
		return isBlockedAndNotUnlocked(packageName);
	}

	public static void blockApp(String packageName) {
		launchBlockScreen(packageName);
	}

	public static boolean shouldTrackAsUnlocked( String packageName) {
		return isTrackableApp(packageName);
	}

	public static  void  blockAppsAfterScreenIsOff(boolean blockApps) {

		checkInitialized();

		blockAfterScreenOffKey.set(context, blockApps);
	}

	public static Context getContext() {
		return context;
	}

	public static Class<? extends Activity> getBlockScreenActivity() {
		return blockScreenActivity;
	}

	public static void addAppIfMissing(ResolveInfo ri) {
		if (blockedAppStore.findApp(ri.activityInfo.packageName) == null) {
			blockedAppStore.addApp(context, ri.activityInfo.applicationInfo);
		}
	}

	public static List<BlockedApp> getAllApps() {
		checkInitialized();
		return blockedAppStore.listAllApps();
	}

	/**
	 * The key of the intent extra with which your {@link Activity} will be started when the user wants to access a
	 * blocked app.
	 */
	public static String getBlockScreenActivityIntentExtraKey() {

		checkInitialized();

		// Must match the extra name put by launchBlockScreen.
		return "blockedAppPackageName";
	}

	public static List<BlockedApp> getNonSystemApps() {
		checkInitialized();
		return blockedAppStore.listNonSystemApps();
	}

	public static List<BlockedApp> getSystemApps() {
		checkInitialized();
		return blockedAppStore.listSystemApps();
	}

	/**
	 * Posted to the main looper because the launch listener runs on whatever handler was given to
	 * initialize. The flags start the block screen in a new task and clear the task it lands in.
	 */
	public static void launchBlockScreen(final String packageName) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				//Launch block screen activity
				Intent intent = new Intent(IkarusAppBlocker.getContext(), IkarusAppBlocker.getBlockScreenActivity());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("blockedAppPackageName", packageName);
				IkarusAppBlocker.getContext().startActivity(intent);
			}
		});
	}

	/**
	 * A non-null blockScreenActivity is the initialized flag. A null activity passed to initialize
	 * leaves the blocker uninitialized and lets initialize run again.
	 */
	public static void checkInitialized() {
		synchronized (lock) {
			if (blockScreenActivity == null) {
				throw new IkarusAppBlockerNotInitializedException();
			}
		}
	}

	/**
	 * Initializes Ikarus app blocking.
	 */
	public static void initialize(Context context, Class<? extends Activity> blockScreenActivity, Notification notification, int notificationId, String notificationChannelId, String notificationChannelName) {
		// Polling for launches runs on the main looper with this overload.
		initialize(context, blockScreenActivity, new Handler(Looper.getMainLooper()), notification, notificationId, notificationChannelId, notificationChannelName);
	}

	public static boolean isAppBlockedAfterScreenTurnsOff(){

		Boolean blockAfterScreenOff = blockAfterScreenOffKey.get(context);

		return blockAfterScreenOff;
	}

	/**
	 * Resolves the default MAIN/HOME activity. This runs on every trackability check, so each
	 * launch queries the package manager.
	 */
	public static String getHomePackageName() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		PackageManager manager = context.getPackageManager();

		ResolveInfo resolveInfo = manager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		String launcherPackageName = resolveInfo.activityInfo.packageName;
		return launcherPackageName;
	}

	public static BlockedAppStore getBlockedAppStore() {
		return blockedAppStore;
	}

	/**
	 * For example, "unlocked_app" becomes "com.telnolin.android.appblocking.unlocked_app".
	 * This is the same prefix the screen-off key spells out in full.
	 */
	public static String withPackagePrefix(String keyName) {
		return "com.telnolin.android.appblocking." + keyName;
	}

	/**
	 * The app leaves the store only when the package manager no longer knows the package.
	 */
	public static void removeIfUninstalled(BlockedApp ba) {
		try {
			context.getPackageManager().getPackageInfo(ba.getAppPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			blockedAppStore.removeApp(ba.getAppPackageName());
		}
	}

	/**
	 * Refreshes the block list; called on initialization and when the screen turns off.
	 */
	public static void refreshBlockList() {
		blockedAppStore.relockAll();
	}

	/**
	 * The one unlocked package, compared case-insensitively, bypasses blocking until
	 * unlockedAppKey is overwritten or cleared.
	 */
	public static boolean isBlockedAndNotUnlocked(String packageName) {
		return blockedAppStore.isPackageBlocked(packageName) && !unlockedAppKey.get(context).equalsIgnoreCase(packageName);
	}

	/**
	 * Trackable means a launch that should clear the unlocked app. It must not be blocked or
	 * exempt, and it must not be the launcher, this app or the unlocked app itself.
	 */
	public static boolean isTrackableApp(String packageName) {
		return !blockedAppStore.isPackageBlocked(packageName) && !exemptPackages.contains(packageName) &&
				!packageName.equalsIgnoreCase(getHomePackageName()) &&
				!packageName.equalsIgnoreCase(context.getApplicationInfo().packageName) &&
				!unlockedAppKey.get(context).equalsIgnoreCase(packageName);
	}

	public static boolean hasMoreBlockedApps(int count, int otherCount) {
		return count > otherCount;
	}

	public static boolean hasFewerBlockedApps(int count, int otherCount) {
		return count < otherCount;
	}

	/**
	 * Adds the installed apps missing from the store and drops stored apps no longer installed,
	 * whatever the two counts are.
	 */
	public static void syncBlockedApps(){
		List<ResolveInfo> retrievedApps = IkarusInstalledAppsRetriever.retrieveInstalledAppsInfo(context);
		List<BlockedApp> blockedApps = blockedAppStore.listAllApps();

		for (ResolveInfo ri : retrievedApps) {
			addAppIfMissing(ri);
		}
		//Remove package from the list
		for (BlockedApp ba : blockedApps) {
			removeIfUninstalled(ba);
		}
	}

	/**
	 * Unblocks each app the installed-apps retriever returns, then resets the password. Store
	 * entries for packages it no longer returns keep their state.
	 */
	public static void resetAppBlocking(){

		List<ResolveInfo> allInstalledApps = IkarusInstalledAppsRetriever.retrieveInstalledAppsInfo(context);
		//reset apps to be blocked
		for(ResolveInfo ri : allInstalledApps) {
			blockedAppStore.setPackageBlocked(ri.activityInfo.packageName, false);
		}
		IkarusAppBlockerPassword.reset(context);
	}

	/**
	 * Sets apps to be blocked.
	 * @param packageNames the package names of the apps to be blocked
	 */
	public static void setAppsToBeBlocked(Collection<String> packageNames) {

		checkInitialized();

		Objects.requireNonNull(packageNames, "packageNames cannot be null");

		synchronized (lock) {

			// If this app's own package is in the collection, the whole call is rejected and no
			// package changes.
			if (packageNames.contains(context.getPackageName())) {
				Log.e("Attempt to block oneself detected!");
				return;
			}

			for (String packageName : packageNames) {
				blockedAppStore.setPackageBlocked(packageName, true);
			}
		}
	}

	/**
	 * Unblocks a previously blocked app.
	 *
	 * @param packageNames the package names of the apps to be unblocked
	 */
	public static void setAppsToBeUnblocked(Collection<String> packageNames) {

		checkInitialized();

		Objects.requireNonNull(packageNames, "packageNames cannot be null");
		synchronized (lock) {
			// As in setAppsToBeBlocked, one self entry rejects the whole collection.
			if (packageNames.contains(context.getPackageName())) {
				Log.e("Attempt to unblock oneself detected!");
				return;
			}
			//set app to be unblocked
			for (String packageName : packageNames) {
				blockedAppStore.setPackageBlocked(packageName, false);
			}


		}
	}

	/**
	 * Starts app blocking. Make sure you have called {@link #initialize(Context, Class, Notification, int, String, String)} before
	 * this method.
	 */
	public static void start() {

		checkInitialized();

		IkarusAppLaunchDetector.registerListener(launchListener);
	}


	/**
	 * Stops app blocking. You need to call {@link #start()} prior to calling this method. However, you don't
	 * have to (and can't) call {@link #initialize(Context, Class, Notification, int, String, String)} again.
	 */
	public static void stop() {

		checkInitialized();

		IkarusAppLaunchDetector.unregisterListener(launchListener);
	}

	/**
	 * Unlocks a blocked app.
	 * @param password the password for unlocking blocked apps
	 * @param blockedAppPackageName the package name of the app to unlock
	 * @return whether the app is blocked and the password is correct
	 * @throws IkarusAppBlockerIllegalPackageNameException If {@code blockedAppPackageName} is empty
	 */
	public static boolean unlockAppByPassword(String password, String blockedAppPackageName) {

		checkInitialized();

		Objects.requireNonNull(blockedAppPackageName, "packageName cannot be null");

		if (blockedAppPackageName.equals("")) {
			throw new IkarusAppBlockerIllegalPackageNameException("Empty package name not allowed");
		}

		// No state changes when the package is not blocked or the password is wrong.
		if (!blockedAppStore.isPackageBlocked(blockedAppPackageName) || !IkarusAppBlockerPassword.isPasswordCorrect(password, context)) {
			return false;
		}

		Boolean isBlockedAfterScreenOff = blockAfterScreenOffKey.get(context);

		// With screen-off blocking, the unlock is kept in the store until refreshBlockList calls
		// relockAll on screen off. Otherwise only one app is unlocked at a time, through
		// unlockedAppKey.
		if(isBlockedAfterScreenOff){

			blockedAppStore.unlockPackage(blockedAppPackageName);
		}else{
			//allow access to app
			unlockedAppKey.set(context, blockedAppPackageName);
		}
		return true;
	}

	/**
	 * Initializes your app blocking. Initialization is only effective the first time you call it.
	 *
	 * @param context            an Android context
	 * @param blockScreenActivity a class whose instance can be started via an intent and which is used to prevent the
	 *                           user from accessing a blocked app
	 * @param handler            a handler (preferably for the main thread); the handler is used to periodically
	 *                           determine the currently running process, therefore as long as this method has been
	 *                           called, the passed handler should not have a looper
	 *                           that is put to sleep (via {@link Looper#quit()} or
	 *                           {@link Looper#quitSafely()})
	 */
	public static void initialize(Context context, Class<? extends Activity> blockScreenActivity, Handler handler, Notification notification, int notificationId, String notificationChannelId, String notificationChannelName) {

		Objects.requireNonNull(context, "context cannot be null");

		// Only the first effective call does anything. The order is: clear any stored unlock,
		// start the detector, relock, then align the store with installed apps.
		synchronized (lock) {
			if(IkarusAppBlocker.blockScreenActivity != null) {
				Log.w("Already initialized");
				return;
			}
			IkarusAppBlocker.context = context;
			IkarusAppBlocker.blockScreenActivity = blockScreenActivity;
			blockedAppStore = new BlockedAppStore(IkarusAppBlocker.context);

			unlockedAppKey.set(IkarusAppBlocker.context, "");
			IkarusAppLaunchDetector.startDetector(IkarusAppBlocker.context, handler, notification, notificationId, notificationChannelId, notificationChannelName);
			IkarusAppBlocker.context.getApplicationContext().registerReceiver(new DeviceLockBroadcastReceiver(), new IntentFilter(Intent.ACTION_SCREEN_OFF));

			refreshBlockList();

			//Add newly installed apps or remove uninstalled ones
			syncBlockedApps();

		}
	}

	static {
		lock = new Object();
		// The unlocked app defaults to empty and screen-off blocking defaults to false.
		unlockedAppKey = StorageKey.newInstance(withPackagePrefix("unlocked_app"), "");
		blockAfterScreenOffKey = StorageKey.newInstance("com.telnolin.android.appblocking.blockAppsIfScreenIsOff", false);
	}

}
