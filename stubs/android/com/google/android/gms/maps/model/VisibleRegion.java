// Stand-in for Google Maps' VisibleRegion (play-services-maps), for running the app under Robolectric: the box the camera is taken to show.
package com.google.android.gms.maps.model;

public class VisibleRegion {

    public final LatLngBounds latLngBounds;

    /** Visible regions come only from Projection.getVisibleRegion (through a subclass there). */
    protected VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }

    @Override
    public String toString() {
        return "VisibleRegion{" + latLngBounds + "}";
    }
}
