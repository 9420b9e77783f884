/*
 * Licence screen built on BillingFragment, from which it takes licenseController, startInApp and
 * onBillingSuccess. showLicense fills in the status, the expiry date and the upgrade button from
 * the licence. activate sends the order number to ActivationIntentService as a foreground service.
 * The service's local broadcast is received only between onStart and onStop and comes back through
 * onActivationResult. Both a purchase and a successful activation end in the optional Callback.
 */
package com.melnozo.mymobilesecurity.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.intent.ActivationIntent;
import com.melnozo.mymobilesecurity.model.Activation;
import com.melnozo.mymobilesecurity.model.License;
import com.melnozo.mymobilesecurity.model.LicenseStatusResponse;
import com.melnozo.mymobilesecurity.service.ActivationIntentService;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shows the licence state and offers the upgrade by in-app purchase (the inherited BillingFragment
 * chain) or activation with an order number.
 */
public class LicenseReminderFragment extends BillingFragment {

    public interface Callback {
        void onBillingSuccess();
    }

    /**
     * Null when the host does not implement Callback; every use checks for that.
     */
    public Callback callback;
    public TextView statusText;
    public TextView expirationText;
    public TextView activationResult;
    public EditText orderIdEdit;
    public Button upgradeButton;
    public Button activateButton;

    /**
     * A final field, so the same instance is registered and unregistered.
     */
    public final BroadcastReceiver activationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread, so the views are updated
            // directly.
            onActivationResult(ActivationIntent.getStatusCode(intent));
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Optional, unlike the callbacks of the other fragments: a host without it still works but
        // is not told about success.
        if (context instanceof Callback) {
            callback = (Callback) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_license_reminder, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        statusText = view.findViewById(R.id.license_status_text);
        expirationText = view.findViewById(R.id.license_expiration_text);
        activationResult = view.findViewById(R.id.license_activation_result);
        orderIdEdit = view.findViewById(R.id.license_order_id);
        upgradeButton = view.findViewById(R.id.license_upgrade_button);
        activateButton = view.findViewById(R.id.license_activate_button);
        upgradeButton.setOnClickListener(v -> startInApp());
        activateButton.setOnClickListener(v -> activate());
        // The views are filled as soon as they exist, before any activation result.
        showLicense();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listens only for the service's action, and only while the fragment is started.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(activationReceiver,
                new IntentFilter(ActivationIntentService.BROADCAST_ACTION));
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(activationReceiver);
        super.onStop();
    }

    public void showLicense() {
        License license = licenseController.getLicense();
        // A custom text from the licence takes priority over every other status; then come
        // premium, an expired serial, and free as the fallback.
        if (license.getCustomLicenseText() != null) {
            statusText.setText(license.getCustomLicenseText());
        } else if (licenseController.allowPremiumFeatures()) {
            statusText.setText(R.string.license_status_premium);
        } else if (license.getStatus() == LicenseStatusResponse.LICENSE_EXPIRED_SERIAL) {
            statusText.setText(R.string.license_status_expired);
        } else {
            statusText.setText(R.string.license_status_free);
        }
        // The date shows only when the licence asks for it and the value is positive, so 0 hides
        // the row.
        boolean showDate = license.isShowDate() && license.getExpirationDate() > 0;
        expirationText.setVisibility(showDate ? View.VISIBLE : View.GONE);
        if (showDate) {
            expirationText.setText(getString(R.string.license_expiration_date,
                    DateFormat.getDateInstance().format(new Date(license.getExpirationDate()))));
        }
        // The upgrade button follows the licence flag, whatever the status text says.
        upgradeButton.setVisibility(license.isShowButton() ? View.VISIBLE : View.GONE);
    }

    public void activate() {
        // Disabled until a result comes back, so no second request is sent while one is pending.
        activateButton.setEnabled(false);
        activationResult.setText(R.string.license_activating);
        ContextCompat.startForegroundService(requireContext(),
                new ActivationIntent(requireContext(), orderIdEdit.getText().toString().trim()));
    }

    public void onActivationResult(int statusCode) {
        activateButton.setEnabled(true);
        // The licence is reread first, since the activation may have changed it.
        showLicense();
        int message;
        switch (statusCode) {
            case Activation.ACTIVATION_STATUS_SUCCESS:
            // Both success codes share one message.
            case Activation.ACTIVATION_STATUS_SUCCESS_FREE_SERIAL:
                message = R.string.activation_success;
                break;
            case Activation.ACTIVATION_STATUS_INVALID_ORDER_ID:
                message = R.string.activation_invalid_order_id;
                break;
            case Activation.ACTIVATION_STATUS_CONVERTED_ORDER_ID:
                message = R.string.activation_converted_order_id;
                break;
            case Activation.ACTIVATION_STATUS_NO_ORDER_ID:
                message = R.string.activation_no_order_id;
                break;
            case Activation.ACTIVATION_STATUS_NO_INTERNET:
                message = R.string.activation_no_internet;
                break;
            case Activation.ACTIVATION_STATUS_INCOMPATIBLE_VERSION:
                message = R.string.activation_incompatible_version;
                break;
            default:
                message = R.string.msg_server_error;
                break;
        }
        activationResult.setText(message);
        // Checked by message, so both success codes, and only they, reach the callback.
        if (message == R.string.activation_success && callback != null) {
            callback.onBillingSuccess();
        }
    }

    @Override
    public void onBillingSuccess() {
        // The superclass's handling runs before the host is told.
        super.onBillingSuccess();
        if (callback != null) {
            callback.onBillingSuccess();
        }
    }
}
