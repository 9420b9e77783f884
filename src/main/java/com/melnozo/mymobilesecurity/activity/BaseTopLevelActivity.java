package com.melnozo.mymobilesecurity.activity;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.state.SecurityState;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Base of the app's screens: fonts through ViewPump, the main view and the action bar icon that
 * shows the security state.
 */
public abstract class BaseTopLevelActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    public void setMainView(int layoutId) {
        setContentView(layoutId);
    }

    public void setActionBarIcon(SecurityState state) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(state == SecurityState.VIRUS_INFECTION_FOUND
                    ? R.drawable.logo_red_nb : R.drawable.logo_orange);
        }
    }
}
