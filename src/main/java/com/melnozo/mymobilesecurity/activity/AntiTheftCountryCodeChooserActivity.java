/*
 * Builds a country list from a string-array resource and shows each entry as its localized country
 * name with its calling code. Tapping an entry returns that entry's calling code to the caller as
 * the activity result. getCountryCodes parses and sorts the entries. onCreate builds the labels in
 * that same order, so a list position indexes both the labels and countryCodes.
 */
package com.melnozo.mymobilesecurity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.model.CountryCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Lists the countries by name with their calling code; the chosen code (e.g. "+43") is returned in
 * the extra "result".
 */
public class AntiTheftCountryCodeChooserActivity extends BaseTopLevelActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.country_code_title);

        final List<CountryCode> countryCodes = getCountryCodes();
        List<String> labels = new ArrayList<>();
        for (CountryCode countryCode : countryCodes) {
            // A label reads like "Austria (+43)" in an English locale. Because labels follow
            // countryCodes one to one, the tapped position can be looked up directly in
            // countryCodes.
            labels.add(countryCode.getCountryName() + " (" + countryCode.getPhoneCode() + ")");
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Only the calling code goes back, under RESULT_OK. Leaving with back sets no result
            // here.
            setResult(RESULT_OK, new Intent().putExtra("result", countryCodes.get(position).getPhoneCode()));
            finish();
        });
        setContentView(listView);
    }

    /**
     * Each array entry is the ISO country code followed by the calling code, e.g. "AT+43".
     */
    public List<CountryCode> getCountryCodes() {
        List<CountryCode> countryCodes = new ArrayList<>();
        for (String entry : getResources().getStringArray(R.array.country_phone_codes)) {
            // Each entry must be at least two characters long. The first two characters are the
            // ISO code and the rest is the calling code, so "AT+43" gives "AT" and "+43".
            String iso = entry.substring(0, 2);
            // A Locale with an empty language and the ISO code as its region gives the country
            // name in the device's default locale. That name drives both the labels and the sort
            // order.
            countryCodes.add(new CountryCode(iso, entry.substring(2), new Locale("", iso).getDisplayCountry()));
        }
        // The sort is case-insensitive and by display name only, so the order changes with the
        // device language.
        Collections.sort(countryCodes, (a, b) -> a.getCountryName().compareToIgnoreCase(b.getCountryName()));
        return countryCodes;
    }
}
