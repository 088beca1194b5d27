// Stand-in for Google Maps' MarkerOptions (play-services-maps), for running the app under Robolectric: collects what a marker is to look like.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.function.Predicate;
import java.util.function.Supplier;

public class MarkerOptions {

    LatLng position;
    String title;
    String snippet;
    BitmapDescriptor icon;
    float anchorU = 0.5f;
    float anchorV = 1.0f;
    boolean draggable;

    // Set only by the clustering stand-in (through a subclass): who handles a tap on the marker
    // and which adapter draws its info window.
    Predicate<Marker> clickHandler;
    Supplier<GoogleMap.InfoWindowAdapter> infoWindowAdapter;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    /**
     * Not app-facing: lets the clustering stand-in (com.google.maps.android), from a subclass,
     * attach the owner of the marker. clickHandler answers whether it consumed a tap;
     * infoWindowAdapter gives the adapter of the marker's collection (may give null).
     */
    protected final void setOwner(Predicate<Marker> clickHandler,
                                  Supplier<GoogleMap.InfoWindowAdapter> infoWindowAdapter) {
        this.clickHandler = clickHandler;
        this.infoWindowAdapter = infoWindowAdapter;
    }
}
