/*
 * Screen of scan choices that forwards each button and switch to the hosting activity through
 * Callback. A switch click first reports the new checked value, then refreshSwitches rereads the
 * controller. The switches therefore show what the controller holds, not what was tapped. onResume
 * repeats that refresh, and startInApp keeps one billing fragment under a fixed tag.
 */
package com.melnozo.mymobilesecurity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.controller.AntiVirusController;

/**
 * The scan options: full scan, custom scan, the log, and the real-time and malicious-link
 * protection switches. The switches always show the engine's state, also after a refused change.
 */
public class AntiVirusScanOptionFragment extends BaseFragment {

    public interface Callback {
        void onFullScanClick();

        void onCustomScanClick();

        void onViewLog();

        void onRealTimeProChecked(boolean isChecked);

        void onSafeSurfChecked(boolean isChecked);
    }

    public Callback callback;
    public SwitchCompat realTimeSwitch;
    public SwitchCompat maliciousLinksSwitch;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cast without a check: the host must implement Callback.
        callback = (Callback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scan_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.full_scan_button).setOnClickListener(v -> callback.onFullScanClick());
        view.findViewById(R.id.custom_scan_button).setOnClickListener(v -> callback.onCustomScanClick());
        view.findViewById(R.id.view_log_button).setOnClickListener(v -> callback.onViewLog());
        realTimeSwitch = view.findViewById(R.id.real_time_switch);
        maliciousLinksSwitch = view.findViewById(R.id.malicious_links_switch);
        // Click listeners rather than checked-change listeners, so the setChecked calls in
        // refreshSwitches do not call back into the activity.
        realTimeSwitch.setOnClickListener(v -> {
            callback.onRealTimeProChecked(realTimeSwitch.isChecked());
            // Runs after the callback on purpose; reading back before it would show the state from
            // before the tap.
            refreshSwitches();
        });
        maliciousLinksSwitch.setOnClickListener(v -> {
            callback.onSafeSurfChecked(maliciousLinksSwitch.isChecked());
            refreshSwitches();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rereads the controller each time the screen returns to the foreground.
        refreshSwitches();
    }

    public void refreshSwitches() {
        AntiVirusController antiVirusController = AntiVirusController.getInstance(requireContext());
        // While the engine is not initialized, both switches are disabled and shown off, whatever
        // the controller's protection flags say.
        boolean initialized = antiVirusController.isIkarusInitialized();
        realTimeSwitch.setEnabled(initialized);
        maliciousLinksSwitch.setEnabled(initialized);
        realTimeSwitch.setChecked(initialized && antiVirusController.isRealTimeProtectionEnabled());
        maliciousLinksSwitch.setChecked(initialized && antiVirusController.isMaliciousLinksEnabled());
    }

    /**
     * Runs the purchase through a headless billing fragment, added once.
     */
    public void startInApp() {
        // Looked up by the "billing" tag first, so repeated purchases reuse one fragment instead
        // of adding another.
        BillingFragment billingFragment = (BillingFragment) getChildFragmentManager().findFragmentByTag("billing");
        if (billingFragment == null) {
            billingFragment = new BillingFragment();
            // commitNow attaches the fragment synchronously, so the startInApp call below runs on
            // a fragment that is already added.
            getChildFragmentManager().beginTransaction().add(billingFragment, "billing").commitNow();
        }
        billingFragment.startInApp();
    }
}
