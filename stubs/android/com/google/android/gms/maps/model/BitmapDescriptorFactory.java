// Stand-in for Google Maps' BitmapDescriptorFactory (play-services-maps), for running the app under Robolectric: wraps the bitmap or resource id it is given; decodes and uploads nothing.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /** Accepts any Bitmap (it is only kept, never read). */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image, 0);
    }

    /** Records the id only; the resource is not loaded. */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }
}
