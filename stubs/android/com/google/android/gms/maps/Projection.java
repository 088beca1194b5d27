// Stand-in for Google Maps' Projection (play-services-maps), for running the app under Robolectric: the visible region is a small box centred on the camera target, sized by the zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    /**
     * A box 360 / 2^zoom degrees wide and high around the camera target, narrowed where needed so
     * that it stays on the globe and its centre is the target.
     */
    public VisibleRegion getVisibleRegion() {
        LatLng target = camera.target;
        double half = 180.0 / Math.pow(2.0, camera.zoom);
        double halfLat = Math.max(0.0, Math.min(half, 90.0 - Math.abs(target.latitude)));
        double halfLng = Math.max(0.0, Math.min(half, 179.999999 - Math.abs(target.longitude)));
        LatLngBounds box = LatLngBounds.builder()
                .include(new LatLng(target.latitude - halfLat, target.longitude - halfLng))
                .include(new LatLng(target.latitude + halfLat, target.longitude + halfLng))
                .build();
        return new Region(box);
    }

    private static final class Region extends VisibleRegion {
        Region(LatLngBounds bounds) {
            super(bounds);
        }
    }
}
