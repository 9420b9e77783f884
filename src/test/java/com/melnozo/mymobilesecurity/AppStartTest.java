package com.melnozo.mymobilesecurity;

import android.app.Application;
import android.content.Intent;

import com.melnozo.mymobilesecurity.activity.DashboardActivity;
import com.melnozo.mymobilesecurity.activity.RegisterActivity;
import com.melnozo.mymobilesecurity.application.MyMobileSecurityApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshAppRunner.class)
public class AppStartTest {

    @Test
    public void firstRunOpensRegistration() {
        Application app = Device.install();
        assertTrue(app instanceof MyMobileSecurityApp);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertTrue(dashboard.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
    }
}
