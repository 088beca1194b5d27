// Stand-in for Google Maps' Dash (play-services-maps), for running the app under Robolectric: a dash of the given length in a line pattern.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {

    /** Length in pixels. */
    public Dash(float length) {
        super("Dash", length);
    }
}
