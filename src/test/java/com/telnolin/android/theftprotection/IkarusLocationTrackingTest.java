/*
 * Checks that one IkarusLocationTracking instance can run twice, and that the second run's GPS
 * timeout still fires even though the first run got a fix. The overridden callbacks collect
 * results by provider name. The main looper drives both the location request and the timeout.
 */
package com.telnolin.android.theftprotection;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.melnozo.mymobilesecurity.FreshAppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshAppRunner.class)
public class IkarusLocationTrackingTest {

    @Test
    public void aSecondRunFallsBackAfterItsTimeoutThoughTheFirstGotAFix() {
        Application app = Device.install();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // Only GPS is on, so no fallback can use the network provider.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        final List<String> results = new ArrayList<>();
        IkarusLocationTracking tracking = new IkarusLocationTracking(app) {
            public void onLocationInformationAvailable(Location location) {
                results.add(location.getProvider());
            }

            public void onLocationCannotBeObtained() {
                results.add("none");
            }

            public void onPermissionNotAvailable(String permission) {
                results.add(permission);
            }
        };
        tracking.run();
        // Lets the run register its request before the fix is simulated.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(locationManager).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("gps"), results);

        // No fix this time: after 60 s the GPS step hands over, here to the last known location.
        tracking.run();
        // Advances the clock by 60 s and runs the tasks posted on the main looper, which fires the
        // GPS timeout; the second "gps" is the fix simulated above, now reported as the last known
        // location.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(List.of("gps", "gps"), results);
    }
}
