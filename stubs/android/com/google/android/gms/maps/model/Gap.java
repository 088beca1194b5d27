// Stand-in for Google Maps' Gap (play-services-maps), for running the app under Robolectric: a gap of the given length in a line pattern.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {

    /** Length in pixels. */
    public Gap(float length) {
        super("Gap", length);
    }
}
