package com.telnolin.android.theftprotection;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.telnolin.android.internal.utils.IkarusPermissionChecker;
import com.telnolin.android.internal.utils.Log;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Class wrapped around {@link android.location.LocationManager} for retrieving the device's current location.
 */
public abstract class IkarusLocationTracking {
    public final Context context;
    public final LocationListener gpsListener;
    public final GpsTimeout gpsTimeout;
    /**
     * Both timeout handlers post to the main looper, the same thread the location requests are
     * registered from, so a timeout and a location callback never run at the same time.
     */
    public final Handler gpsHandler = new Handler(Looper.getMainLooper());
    public final LocationListener networkListener;
    public final NetworkTimeout networkTimeout;
    public final Handler networkHandler = new Handler(Looper.getMainLooper());

    /**
     * @param context to operate in
     * @throws NullPointerException to prevent developer errors
     */
    public IkarusLocationTracking(final Context context) {
        Objects.requireNonNull(context, "context cannot be null");

        this.context = context;
        this.gpsTimeout = new GpsTimeout();
        this.networkTimeout = new NetworkTimeout();
        // Each listener gets its own provider's timeout, so a fix from one provider cancels only
        // that provider's timeout.
        this.gpsListener = new LocationUpdateListener(this.gpsTimeout);
        this.networkListener = new LocationUpdateListener(this.networkTimeout);

        // The listener and its timeout refer to each other, so the listener can only be handed
        // over once both objects exist. The timeout needs it to unregister the request when it
        // fires.
        this.gpsTimeout.setListener(this.gpsListener);
        this.networkTimeout.setListener(this.networkListener);

    }

    /**
     * Retrieve location information and provide it to the {@link #onLocationInformationAvailable(Location) listener}.
     *
     * Note that this method always returns immediately and never blocks.
     */
    public final void run() {
        // Fallback chain: GPS first, then network, then the last known location. A step hands over
        // when its provider is off or after its 60 s timeout.
        this.startGpsLocation();
    }

    /**
     * A missing location service ends the chain here with onLocationCannotBeObtained. Missing
     * fine-location permission is reported, but the chain then continues with the network provider
     * instead of stopping.
     */
    public final void startGpsLocation() {
        final LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            Log.e("getSystemService(Context.LOCATION_SERVICE) returned null for GPS service!");
            this.onLocationCannotBeObtained();
            return;
        }

        boolean hasPermission = IkarusPermissionChecker.hasOwnAppPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (!hasPermission) {
            Log.w("ACCESS_FINE_LOCATION permission not available");
            this.onPermissionNotAvailable("android.permission.ACCESS_FINE_LOCATION");
        }

        // Without the permission, the GPS provider is not asked for updates at all.
        if (!hasPermission || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.i("No GPS available");
            this.startNetworkLocation();
            return;
        }

        Log.i("Starting GPS location listener");

        final String gpsLocationListenerName = "GPS";
        // Registration is posted to the main thread because requestLocationUpdates without a
        // looper delivers on the calling thread's looper. Updates are requested at most every 30 s
        // or 50 m.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Starts GPS request
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30 * 1000, 50, gpsListener);

                Log.i("Starting " + gpsLocationListenerName + " timeout");
                // A pending timeout is dropped first, so a repeated run leaves only one queued and
                // only the newest 60 s window counts.
                gpsHandler.removeCallbacks(gpsTimeout);
                gpsTimeout.canceled = false;
                gpsHandler.postDelayed(gpsTimeout, 60 * 1000);
            }
        });
    }

    /**
     * Unlike the GPS step, a missing location service here ends the chain without calling any of
     * the abstract callbacks.
     */
    public final void startNetworkLocation() {
        final LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            Log.e("getSystemService(Context.LOCATION_SERVICE) returned null for network service, cannot do anything else!");
            return;
        }

        // Without the permission, the network provider is not asked for updates either.
        if (!IkarusPermissionChecker.hasOwnAppPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION)
                || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Log.i("No network service available, attempting to retrieve last known location");
            this.startLastKnownLocation();
            return;
        }

        Log.i("Starting network location listener");

        final String networkLocationListenerName = "network";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Starts network request
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30 * 1000, 50, networkListener);

                Log.i("Starting " + networkLocationListenerName + " timeout");
                // Drops a pending network timeout so at most one stays queued.
                networkHandler.removeCallbacks(networkTimeout);
                networkTimeout.canceled = false;
                final long timeoutMillis = 60 * 1000;
                networkHandler.postDelayed(networkTimeout, timeoutMillis);
            }
        });
    }

    /**
     * Last step of the chain. The GPS fix is preferred over the network one. Without fine-location
     * permission neither is read, so onPermissionNotAvailable is followed by
     * onLocationCannotBeObtained. The fix may be old; see the age note on
     * onLocationInformationAvailable.
     */
    public final void startLastKnownLocation() {
        boolean hasPermission = IkarusPermissionChecker.hasOwnAppPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (!hasPermission) {
            Log.w("ACCESS_FINE_LOCATION permission not available");
            this.onPermissionNotAvailable("android.permission.ACCESS_FINE_LOCATION");
        }

        final LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        if (hasPermission) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }

        if (location == null) {
            Log.e("Retrieving last known location failed for both GPS and network service type!");
            this.onLocationCannotBeObtained();
            return;
        }

        Log.i("Sending last known location SMS");
        this.onLocationInformationAvailable(location);
    }

    /**
     * Return a Google Maps URL that shows the given location.
     *
     * @param topLevelDomain the top-level domain of the Google Maps host to use (e.g. "com")
     * @param location the location to identify
     * @return a URL string of the Google Maps service that shows "location"
     * @throws NullPointerException to prevent developer errors
     */
    public static String getGoogleMapsAddress(final String topLevelDomain, final Location location) {
        Objects.requireNonNull(topLevelDomain, "topLevelDomain cannot be null");
        Objects.requireNonNull(location, "location cannot be null");

        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        return new StringBuilder()
            .append("https://maps.google.")
            .append(topLevelDomain)
            .append("/?q=")
            .append(formatCoordinate(latitude))
            .append(",+")
            .append(formatCoordinate(longitude))
            .toString();
    }

    /**
     * Truncates the decimal text to 10 characters, counting sign and point, without rounding.
     * 48.208174876 gives "48.2081748" and -16.37381929 gives "-16.373819". Values under 0.001 in
     * magnitude are written without exponent too, e.g. 1.0E-4 as "0.00010".
     */
    public static String formatCoordinate(final double number) {
        final String string = BigDecimal.valueOf(number).toPlainString();
        return string.length() > 10 ? string.substring(0, 10) : string;
    }

    /**
     * True if either provider is switched on. Location permissions are not checked here.
     */
    public static boolean isAvailable(final Context context) {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        } else {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
    }

    /**
     * Called if a valid location has been retrieved, e.g. by asynchronous polling.
     *
     * Note that the provided instance may be a location that has been requested some time ago - callees should check its age.
     *
     * @param location the location that has been retrieved
     */
    public abstract void onLocationInformationAvailable(Location location);

    /**
     * Called if no {@link Location} object can be delivered.
     */
    public abstract void onLocationCannotBeObtained();

    /**
     * Called if a required permission is not available to the app.
     * @param permission missing permission
     */
    public abstract void onPermissionNotAvailable(String permission);

    /**
     * Posted with a delay on its handler. cancel() only sets a flag, so a queued run still
     * executes but returns early. Posting it again clears the flag.
     */
    public abstract class LocationTimeout implements Runnable {
        public boolean canceled = false;
        public LocationListener listener;

        public final void cancel() {
            this.canceled = true;
        }

        public void setListener(final LocationListener listener) {
            this.listener = listener;
        }

        public final void stopListening() {
            final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                Log.i("Timeout reached, stopping " + this.toString());
                locationManager.removeUpdates(this.listener);
            }
        }

        @Override
        public final void run() {
            Log.i("LocationListenerTimeout run() called, canceled == " + (this.canceled ? "true" : "false"));

            if (this.canceled) {
                return;
            }

            // The provider is unregistered before the next step starts, so it cannot deliver a fix
            // once the fallback is running.
            this.stopListening();
            this.onTimeout();
        }

        /**
         * Triggered once the listener's timeout expires.
         */
        public abstract void onTimeout();
    }

    public class NetworkTimeout extends LocationTimeout {
        @Override
        public void onTimeout() {
            Log.i("Network location listener timed out, attempting to retrieve last known location");
            startLastKnownLocation();
        }

        @Override
        public String toString() {
            return NetworkTimeout.class.getSimpleName();
        }
    }

    public class GpsTimeout extends LocationTimeout {
        @Override
        public void onTimeout() {
            Log.i("GPS location listener timed out, starting network location listener");
            startNetworkLocation();
        }

        @Override
        public String toString() {
            return GpsTimeout.class.getSimpleName();
        }
    }

    public class LocationUpdateListener implements LocationListener {
        public final LocationTimeout timeout;

        public LocationUpdateListener(final LocationTimeout timeout) {
            this.timeout = timeout;
        }

        @Override
        public void onLocationChanged(final Location location) {
            Log.i("Received location, canceling corresponding timeout");
            // The timeout is cancelled before the fix is reported, so the fallback is not started
            // as well once a location has been delivered.
            timeout.cancel();

            // Afterwards the listener unregisters itself, so each started step ends after its
            // first fix.
            onLocationInformationAvailable(location);

            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        }

        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) { }

        @Override
        public void onProviderEnabled(final String provider) {}

        @Override
        public void onProviderDisabled(final String provider) {}
    }
}
