package com.telnolin.android.privacycontrol;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.telnolin.android.internal.privacycontrol.WeightsManager;
import com.telnolin.android.internal.utils.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Provides access to PrivacyControl database and to compute privacy ratings.
 * 
 */
public final class IkarusAppPermissionRetriever {

	/**
	 * Throws exception if given package is not installed.
	 * 
	 * @param context
	 *            Context of Android application
	 * @param appPackageName
	 *            Package name of the application
	 * @throws NameNotFoundException
	 *             if given appPackageName is not known
	 */
	public static void ensurePackageExists(final Context context, final String appPackageName)
			throws NameNotFoundException {
		// Flags 0 requests no extra package details. The lookup is done only for its
		// NameNotFoundException, and the returned info is discarded.
		context.getPackageManager().getPackageInfo(appPackageName, 0);
	}

	/**
	 * Returns set of permissions that an application requires. The returned set
	 * is always a subset of the union of all permissions, which the application
	 * requests and the predefined permissions offered from the system as
	 * "possible" permissions.
	 * 
	 * The set is represented as a java.util.TreeSet<String>
	 * 
	 * @param context
	 *            Context of Android application
	 * @param appPackageName
	 *            Package name of the application
	 * @return a sorted set(String) of permissions the application requires
	 * @throws NameNotFoundException
	 *             if given appPackageName is not known
	 */
	public static SortedSet<String> retrieveAppPermissions(final Context context, final String appPackageName)
			throws NameNotFoundException {

		Objects.requireNonNull(context, "context cannot be null");
		Objects.requireNonNull(appPackageName, "appPackageName cannot be null");

		// Runs before the permission loop, so an unknown package raises NameNotFoundException
		// instead of yielding a set.
		ensurePackageExists(context, appPackageName);

		// TreeSet keeps the names in natural String order, so callers iterate them alphabetically.
		final SortedSet<String> appPermissions = new TreeSet<String>();

		final Set<String> allSystemPermissions = WeightsManager.getAllSystemPermissions(context);
		final PackageManager packageManager = context.getPackageManager();

		// Only permissions named in the system list are tested. A permission the app holds that is
		// not in that list never appears in the result.
		for (String permissionName : allSystemPermissions) {
			// Tests granted state, so a permission the app declares but has not been granted is
			// left out.
			if (packageManager.checkPermission(permissionName, appPackageName) == PackageManager.PERMISSION_GRANTED) {
				appPermissions.add(permissionName);
			}
		}

		// Filter bogus receive permission
		appPermissions.remove("receive"); //$NON-NLS-1$
		// Removal is case-sensitive. Only these two exact spellings are dropped, so "Receive"
		// would stay.
		appPermissions.remove("RECEIVE"); //$NON-NLS-1$

		return appPermissions;
	}

	/**
	 * Retrieves the permission names and the associated permission ratings for
	 * all permissions requested by the specified application.
	 * 
	 * @param context
	 *            Context of Android application
	 * @param appPackageName
	 *            Package name of the application
	 * @return map with permission name as key and value the associated rating
	 * @throws NameNotFoundException
	 *             if given appPackageName is not known
	 */
	public static Map<String, Double> retrievePermissionRatings(final Context context, final String appPackageName)
			throws NameNotFoundException {

		Objects.requireNonNull(context, "context cannot be null");
		Objects.requireNonNull(appPackageName, "appPackageName cannot be null");

		ensurePackageExists(context, appPackageName);

		final Map<String, Double> permissionWeights = WeightsManager.getAllPermissions();

		final Map<String, Double> result = new HashMap<String, Double>();

		// Repeats the null and existence checks already done above.
		final Set<String> appRequestedPermissions = retrieveAppPermissions(context, appPackageName);

		for (String permission : appRequestedPermissions) {
			// Ratings are keyed by the last dot-separated segment: "android.permission.CAMERA"
			// becomes "CAMERA". split drops trailing empty strings, so a name made only of dots,
			// such as ".", gives length 0.
			final String matchedPermissionSplit[] = permission.split("\\."); //$NON-NLS-1$
			if (matchedPermissionSplit.length == 0) {
				Log.w("Illegal permission name " + permission); //$NON-NLS-1$
				continue;
			}

			final String permissionName = matchedPermissionSplit[matchedPermissionSplit.length - 1];
			// A name without a weight is stored with a null value. Two full names ending in the
			// same segment collapse into one key.
			result.put(permissionName, permissionWeights.get(permissionName));
		}

		return result;
	}
}
