/*
 * Form for the reporting number. Tapping the country code field asks the activity to show the
 * chooser. OK checks both fields, saves them joined through AntiThiefPreferencesHelper, and then
 * tells the activity.
 */
package com.melnozo.mymobilesecurity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.preferences.AntiThiefPreferencesHelper;

/**
 * The number that gets the SIM-change alert: a country code from the chooser plus the number.
 */
public class AntiTheftReportingNumberFragment extends BaseFragment {

    public interface Callback {
        void onOKButtonClick();

        void onCountryCodeEditTextClick();
    }

    private Callback callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cast without a check, so the host activity must implement Callback or attaching throws
        // ClassCastException.
        callback = (Callback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_anti_theft_reporting_number, container, false);
        EditText countryCodeText = view.findViewById(R.id.edt_country_code);
        EditText numberText = view.findViewById(R.id.edt_reporting_number);
        countryCodeText.setOnClickListener(v -> callback.onCountryCodeEditTextClick());
        view.findViewById(R.id.btn_reporting_number_ok).setOnClickListener(v -> {
            String countryCode = countryCodeText.getText().toString().trim();
            String number = numberText.getText().toString().trim();
            // Both parts are trimmed first, so a field holding only spaces counts as empty and
            // nothing is saved.
            if (countryCode.isEmpty() || number.isEmpty()) {
                Toast.makeText(getContext(), R.string.reporting_number_error_empty, Toast.LENGTH_LONG).show();
                return;
            }
            // Joined with no separator: code "+44" and number "123456" are stored as "+44123456".
            AntiThiefPreferencesHelper.getInstance(getContext()).setReportingNumber(countryCode + number);
            // The activity is told only after the number has been stored.
            callback.onOKButtonClick();
        });
        return view;
    }
}
