package com.telnolin.android.privacycontrol;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.dexprotector.annotations.ClassEncryption;
import com.telnolin.android.internal.privacycontrol.WeightsManager;
import com.telnolin.android.internal.utils.Log;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Privacy rating for an application.
 * 
 */
@ClassEncryption
public final class IkarusPrivacyRating implements Comparable<IkarusPrivacyRating> {

	public final String packageName;
	public final String appName;
	public final double normalized;

	/**
	 * Creates a new instance for an application with privacy rating.
	 *
	 * @param context
	 *            Context of current Android application
	 * @param appPackageName
	 *            Package name of the application
	 * @throws NullPointerException
	 *             if context or appPackageName is null
	 * @throws NameNotFoundException
	 *             if given appPackageName is not known
	 */
	public IkarusPrivacyRating(final Context context, final String appPackageName)
			throws NameNotFoundException {

		Objects.requireNonNull(context, "context is null");
		Objects.requireNonNull(appPackageName, "appPackageName cannot be null");

		final PackageManager packageManager = context.getPackageManager();

		// Throws NameNotFoundException for an unknown package before any rating is computed.
		final ApplicationInfo appInfo = packageManager.getApplicationInfo(appPackageName, PackageManager.GET_META_DATA);
		this.appName = packageManager.getApplicationLabel(appInfo).toString();
		this.packageName = appPackageName;

		// Computed once. Later database updates do not change this instance.
		normalized = computeRating(context, appPackageName);
	}

	/**
	 * Compute normalized rating as overall sum of all permission weights /
	 * maximum sum.
	 * 
	 * @param context
	 *            Context of current Android application
	 * @param appPackageName
	 *            Package name of the application
	 * @return normalized rating
	 * @throws NameNotFoundException
	 *             if given appPackageName is not known
	 */
	public static double computeRating(final Context context, final String appPackageName)
			throws NameNotFoundException {

		// Worked example: if the app's matched weights are 3 and 2 and getSum returns 10, the
		// rating is 5 / 10 = 0.5.
		double sum = 0;

		final Map<String, Double> permissionWeights = WeightsManager.getAllPermissions();

		final Set<String> permissions = IkarusAppPermissionRetriever.retrieveAppPermissions(context, appPackageName);
		for (String permission : permissions) {
			final String matchedPermissionSplit[] = permission.split("\\."); //$NON-NLS-1$
			if (matchedPermissionSplit.length == 0) {
				Log.w("Illegal permission name " + permission); //$NON-NLS-1$
				continue;
			}

			// Matched by the last dot segment, as in
			// IkarusAppPermissionRetriever.retrievePermissionRatings.
			final String permissionName = matchedPermissionSplit[matchedPermissionSplit.length - 1];
			final Double weight = permissionWeights.get(permissionName);

			// Permissions without a stored weight add nothing.
			if (weight != null) {
				sum += weight.doubleValue();
			}
		}

		final double max = WeightsManager.getSum();
		// Double division never throws. A max of 0 yields NaN or Infinity rather than an
		// exception.
		return sum / max;
	}

	/**
	 * Two instances are equal, if their normalized ratings match.
	 * 
	 * @param obj
	 *            object to compare with
	 * @return true if equal
	 */
	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof IkarusPrivacyRating)) {
			return false;
		}

		// Only the rating counts, so two different apps with the same rating are equal.
		return compareTo((IkarusPrivacyRating) obj) == 0;
	}

	/**
	 * An instance is less than another instance, if its rating is less than the
	 * other instance. This method does the same as getNormalized().compare.
	 * 
	 * @param obj
	 *            instance to compare with
	 * @return positive int, if this instance is greater than the other
	 *         instance, negative int, if it is less, else 0
	 */
	@Override
	public int compareTo(final IkarusPrivacyRating obj) {
		// A null argument orders after this instance.
		if (obj == null) {
			return -1;
		}

		// Double.compare sorts NaN above every number and -0.0 below 0.0.
		return Double.compare(getNormalized(), obj.getNormalized());
	}

	/**
	 * @return normalized privacy rating between 0 (no permissions) and 1 (all
	 *         permissions)
	 */
	public double getNormalized() {
		return normalized;
	}

	/**
	 * @return application name
	 */
	public String getAppName() {
		return this.appName;
	}

	/**
	 * @return package name
	 */
	public String getPackageName() {
		return this.packageName;
	}

	@Override
	public int hashCode() {
		int result = 23;
		// Combines the fields with the multiplier 37, starting from 23.
		result = 37 * result + this.packageName.hashCode();
		result = 37 * result + this.appName.hashCode();
		final long temp = Double.doubleToLongBits(this.normalized);
		// Folds the 64-bit pattern into 32 bits by XOR-ing its high and low halves.
		result = 37 * result + (int) (temp ^ (temp >>> 32));
		return result;
	}
}
