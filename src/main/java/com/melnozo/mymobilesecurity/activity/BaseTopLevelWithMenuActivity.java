/*
 * Adds the main menu to every screen derived from this class and handles its dashboard item by
 * starting the dashboard. Any other item falls through to the default handling.
 */
package com.melnozo.mymobilesecurity.activity;

import android.view.Menu;
import android.view.MenuItem;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.intent.DashboardIntent;

/**
 * A screen with the app's menu; its item leads back to the dashboard.
 */
public abstract class BaseTopLevelWithMenuActivity extends BaseTopLevelActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_open_dashboard) {
            // The current screen is not finished, so it stays in the back stack behind the
            // dashboard. Returning true marks the item as handled.
            startActivity(new DashboardIntent(this));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
