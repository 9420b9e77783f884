/*
 * Starts a privacy-weight update with this activity as the event source; once that update
 * completes, it rates the installed apps and lists them. The ratings list backs the adapter, so
 * showRatings refills it in place and notifies the adapter. getView formats each row with a
 * percentage and a mark from markOf, reading the thresholds anew for every row. The listener stays
 * registered from onCreate to onDestroy, and completion callbacks from other sources are ignored.
 */
package com.melnozo.mymobilesecurity.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.controller.LogController;
import com.telnolin.android.privacycontrol.IkarusPrivacyControlUpdater;
import com.telnolin.android.privacycontrol.IkarusPrivacyControlUpdaterListener;
import com.telnolin.android.privacycontrol.IkarusPrivacyRating;
import com.telnolin.android.privacycontrol.IkarusPrivacyRatingThresholds;
import com.telnolin.android.privacycontrol.PrivacyControlUpdateEvent;
import com.telnolin.android.privacycontrol.PrivacyControlUpdateResult;
import com.telnolin.android.utils.IkarusInstalledAppsRetriever;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Privacy control: fetches the latest permission weights, then lists the installed non-system apps
 * with their privacy rating, highest first, each marked safe, risky or dangerous.
 */
public class PrivacyControlActivity extends BaseTopLevelWithMenuActivity implements IkarusPrivacyControlUpdaterListener {

    public TextView statusText;
    public ListView appList;
    /**
     * This is the adapter's own backing list, so it must only be changed on the UI thread and
     * followed by notifyDataSetChanged.
     */
    public final List<IkarusPrivacyRating> ratings = new ArrayList<>();
    public ArrayAdapter<IkarusPrivacyRating> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMainView(R.layout.activity_privacy_control);

        statusText = findViewById(R.id.txt_privacy_status);
        appList = findViewById(R.id.lst_privacy_apps);
        // Passing txt_app_name lets super.getView inflate or recycle the row and fill that view.
        // Both texts are then overwritten below.
        adapter = new ArrayAdapter<IkarusPrivacyRating>(this, R.layout.list_item_privacy_rating, R.id.txt_app_name, ratings) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                IkarusPrivacyRating rating = getItem(position);
                ((TextView) row.findViewById(R.id.txt_app_name)).setText(rating.getAppName());
                ((TextView) row.findViewById(R.id.txt_privacy_rating)).setText(getString(R.string.privacy_control_rating,
                        Math.round(rating.getNormalized() * 100), getString(markOf(rating.getNormalized(),
                                IkarusPrivacyRatingThresholds.getSafe(getContext()),
                                IkarusPrivacyRatingThresholds.getDangerous(getContext())))));
                return row;
            }
        };
        appList.setAdapter(adapter);

        // Registration comes before start, and the activity is also passed as source so the
        // callbacks can tell this run's events from others.
        IkarusPrivacyControlUpdater.registerListener(this);
        statusText.setText(R.string.privacy_control_updating);
        IkarusPrivacyControlUpdater.start(this, getString(R.string.product_id), this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering mirrors the registration in onCreate, so no callback reaches a destroyed
        // activity.
        IkarusPrivacyControlUpdater.unregisterListener(this);
        super.onDestroy();
    }

    /**
     * Up to the safe threshold an app is safe, from the dangerous threshold on dangerous, in between risky.
     */
    public static int markOf(double normalized, double safe, double dangerous) {
        // Both bounds are inclusive toward the worse mark only at the top. With safe 0.3 and
        // dangerous 0.7, a rating of 0.3 is safe, 0.5 is risky and 0.7 is dangerous. If safe is
        // not below dangerous, the safe test still runs first.
        if (normalized <= safe) {
            return R.string.privacy_rating_safe;
        }
        return normalized >= dangerous ? R.string.privacy_rating_dangerous : R.string.privacy_rating_risky;
    }

    @Override
    public void onPrivacyControlUpdateStarted(PrivacyControlUpdateEvent event) {
    }

    @Override
    public void onPrivacyControlUpdateProgress(PrivacyControlUpdateEvent event) {
        // Only updates started by this activity are logged.
        if (event.getSource() == this) {
            LogController.log("[PrivacyControl] new privacy weights stored");
        }
    }

    @Override
    public void onPrivacyControlUpdateCompleted(PrivacyControlUpdateResult result, PrivacyControlUpdateEvent event) {
        // Callbacks for other sources, or ones arriving while the screen is finishing, are dropped
        // before any view is touched.
        if (event.getSource() != this || isFinishing()) {
            return;
        }
        LogController.log("[PrivacyControl] update result " + result);
        // The ratings are rebuilt first because the status text depends on whether the list ended
        // up empty.
        showRatings();

        // With UPDATED, an empty list means no weights. Any other result shows the download-error
        // text for DOWNLOAD_ERROR and the refused text for everything else, followed by whether
        // earlier stored weights are in use.
        if (result == PrivacyControlUpdateResult.UPDATED) {
            statusText.setText(ratings.isEmpty() ? getString(R.string.privacy_control_no_weights)
                    : getString(R.string.privacy_control_updated));
        } else {
            statusText.setText(getString(result == PrivacyControlUpdateResult.DOWNLOAD_ERROR
                    ? R.string.privacy_control_download_error : R.string.privacy_control_update_refused)
                    + "\n" + getString(ratings.isEmpty() ? R.string.privacy_control_no_weights
                    : R.string.privacy_control_stored_weights));
        }
    }

    /**
     * Rates every installed non-system app except this one. Without stored weights a rating is
     * NaN (0 / 0) and the app is left out.
     */
    public void showRatings() {
        // Clearing first keeps a repeated completion from duplicating rows.
        ratings.clear();
        PackageManager packageManager = getPackageManager();
        for (String packageName : IkarusInstalledAppsRetriever.retrieveInstalledApps(this)) {
            try {
                ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
                // FLAG_SYSTEM is tested as a bit in info.flags. This app's own package is skipped
                // as well.
                if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || packageName.equals(getPackageName())) {
                    continue;
                }
                IkarusPrivacyRating rating = new IkarusPrivacyRating(this, packageName);
                if (!Double.isNaN(rating.getNormalized())) {
                    ratings.add(rating);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Timber.w("App removed while rating: %s", packageName);
            }
        }
        // The sort reverses IkarusPrivacyRating's natural ordering, so the class must be
        // Comparable.
        Collections.sort(ratings, Collections.<IkarusPrivacyRating>reverseOrder());
        adapter.notifyDataSetChanged();
    }
}
