// Stand-in for the fused location provider's FusedLocationProviderClient (play-services-location), for running the app under Robolectric: the last location is Android's LocationManager's last known GPS fix, else its NETWORK one, returned in a real play-services-tasks Task.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

    private final Context context;

    FusedLocationProviderClient(Context context) {
        Context application = context.getApplicationContext();
        this.context = application != null ? application : context;
    }

    /**
     * A completed Task holding LocationManager.getLastKnownLocation(GPS_PROVIDER), or if that is
     * null the NETWORK_PROVIDER one. Without the location permission (SecurityException), a
     * missing provider or no fix, the result is null.
     */
    public Task<Location> getLastLocation() {
        Location location = null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            location = lastKnown(manager, LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = lastKnown(manager, LocationManager.NETWORK_PROVIDER);
            }
        }
        return Tasks.forResult(location);
    }

    private static Location lastKnown(LocationManager manager, String provider) {
        try {
            return manager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
