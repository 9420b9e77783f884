package com.melnozo.mymobilesecurity.activity;

import android.os.Bundle;

import com.melnozo.mymobilesecurity.state.SecurityStateStrategy;

/**
 * A screen below the dashboard: it shows the security state in its action bar.
 */
public abstract class BaseSideMenuActivity extends BaseTopLevelWithMenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarIcon(SecurityStateStrategy.getSecurityState(this));
    }
}
