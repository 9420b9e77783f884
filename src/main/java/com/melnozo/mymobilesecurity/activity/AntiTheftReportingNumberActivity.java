/*
 * Collects the anti-theft reporting number through its fragment. It gets the country code from a
 * chooser screen and opens the anti-theft options once OK is pressed.
 */
package com.melnozo.mymobilesecurity.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.fragment.AntiTheftReportingNumberFragment;

public class AntiTheftReportingNumberActivity extends BaseSideMenuActivity implements AntiTheftReportingNumberFragment.Callback {

  /**
   * Links the chooser's result back to onActivityResult; the same value is passed to
   * startActivityForResult.
   */
  private final int countryCodeRequestCode = 1;

  private TextView countryCodeText;

  @SuppressLint("ResourceAsColor")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setMainView(R.layout.activity_anti_theft_reporting_number);

    countryCodeText = findViewById(R.id.edt_country_code);
  }

  /* Activity */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only a successful chooser result is used, read from the "result" extra; a cancelled pick
    // leaves the field unchanged.
    if (requestCode == countryCodeRequestCode && resultCode == RESULT_OK) {
      countryCodeText.setText(data.getStringExtra("result"));
    }
  }

  /* Interface: AntiTheftReportingNumberFragment.Callback */
  @Override
  public void onOKButtonClick() {
    startActivity(new Intent(AntiTheftReportingNumberActivity.this, AntiTheftOptionsActivity.class));
    // Finishing after starting the options screen removes this step from the back stack.
    this.finish();
  }

  @Override
  public void onCountryCodeEditTextClick() {
    startActivityForResult(new Intent(AntiTheftReportingNumberActivity.this, AntiTheftCountryCodeChooserActivity.class), countryCodeRequestCode);
  }
}
