/*
 * Lists the engine's infections that are not ignored; each can be removed or ignored through the
 * controller by its index in the engine's full list. refresh rebuilds shown and fullListIndices
 * together and updates the summary, the action bar icon and the notification. It runs in onStart
 * and on each removed, ignored or found event while the screen is registered between onStart and
 * onStop. The controller is initialized in onCreate, before anything reads its state.
 */
package com.melnozo.mymobilesecurity.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.controller.AntiVirusController;
import com.melnozo.mymobilesecurity.controller.NotificationController;
import com.melnozo.mymobilesecurity.events.MMSInfectionFoundEvent;
import com.melnozo.mymobilesecurity.events.MMSInfectionIgnoredEvent;
import com.melnozo.mymobilesecurity.events.MMSInfectionRemovedEvent;
import com.melnozo.mymobilesecurity.state.SecurityStateStrategy;
import com.squareup.otto.Subscribe;
import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.telnolin.android.malwaredetection.Infection;

import java.util.ArrayList;
import java.util.List;

/**
 * The infections not ignored, each to remove (file deleted, app uninstalled by the user) or to
 * ignore. The list refreshes from the controller's events.
 */
public class ScanReportActivity extends BaseSideMenuActivity {

    public AntiVirusController antiVirusController;
    public TextView summaryView;
    /**
     * Kept parallel to fullListIndices, position for position. With a full list [A ignored, B, C],
     * shown is [B, C] and the indices are [1, 2], so removing C calls removeInfection(2).
     */
    public final List<Infection> shown = new ArrayList<>();
    /**
     * For each shown infection, its index in the engine's full list, which the controller's
     * removeInfection and ignoreInfection take.
     */
    public final List<Integer> fullListIndices = new ArrayList<>();
    public ArrayAdapter<Infection> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMainView(R.layout.activity_scan_report);
        antiVirusController = AntiVirusController.getInstance(this);
        antiVirusController.initialize();
        summaryView = findViewById(R.id.report_summary);
        // getView is overridden and inflates its own row, so no text view id is passed to the
        // adapter.
        adapter = new ArrayAdapter<Infection>(this, R.layout.list_item_infection, shown) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused as it is, so every view and listener in it is set again
                // below.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.list_item_infection, parent, false);
                Infection infection = getItem(position);
                // The index is captured per bind, so a recycled row's buttons act on the infection
                // now shown in it.
                final int index = fullListIndices.get(position);
                ((TextView) row.findViewById(R.id.infection_name)).setText(infection.getAppPackageName() != null
                        ? infection.getAppPackageName() : infection.getFilePath().getAbsolutePath());
                ((TextView) row.findViewById(R.id.infection_signature)).setText(infection.getSignatureName());
                // The buttons call the controller's static methods and leave the list alone. The
                // resulting removed or ignored event then triggers refresh.
                row.findViewById(R.id.remove_button).setOnClickListener(v -> AntiVirusController.removeInfection(index));
                row.findViewById(R.id.ignore_button).setOnClickListener(v -> AntiVirusController.ignoreInfection(index));
                return row;
            }
        };
        ((ListView) findViewById(R.id.infection_list)).setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        // Events that fired while the screen was stopped are not delivered here. The refresh after
        // super.onStart picks them up from the engine's current list.
        antiVirusController.register(this);
        super.onStart();
        refresh();
    }

    @Override
    protected void onStop() {
        antiVirusController.unregister(this);
        super.onStop();
    }

    public void refresh() {
        shown.clear();
        fullListIndices.clear();
        // Without an initialized engine the list stays empty and the summary shows that there are
        // no infections.
        if (antiVirusController.isIkarusInitialized()) {
            List<Infection> all = IkarusMalwareDetection.getAllInfections();
            for (int i = 0; i < all.size(); i++) {
                if (!all.get(i).isIgnored()) {
                    shown.add(all.get(i));
                    fullListIndices.add(i);
                }
            }
        }
        adapter.notifyDataSetChanged();
        summaryView.setText(shown.isEmpty() ? getString(R.string.scan_report_none)
                : getString(R.string.scan_report_count, shown.size()));
        // The icon and the notification are refreshed on every rebuild, since removing or ignoring
        // an infection can change the security state.
        setActionBarIcon(SecurityStateStrategy.getSecurityState(this));
        NotificationController.getInstance(this).refreshNotificationStatus();
    }

    @Subscribe
    public void onInfectionRemoved(MMSInfectionRemovedEvent event) {
        // Otto calls subscribers on the posting thread, so refresh is posted to the UI thread
        // before it touches the adapter and views.
        runOnUiThread(this::refresh);
    }

    @Subscribe
    public void onInfectionIgnored(MMSInfectionIgnoredEvent event) {
        runOnUiThread(this::refresh);
    }

    @Subscribe
    public void onInfectionFound(MMSInfectionFoundEvent event) {
        runOnUiThread(this::refresh);
    }
}
