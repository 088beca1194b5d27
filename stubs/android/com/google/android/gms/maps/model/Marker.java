// Stand-in for Google Maps' Marker (play-services-maps), for running the app under Robolectric: keeps the values of its MarkerOptions; the GoogleMap stand-in that made it (through a subclass) does the rest.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.function.Predicate;
import java.util.function.Supplier;

public class Marker {

    private LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private final boolean draggable;
    private float anchorU;
    private float anchorV;
    private Object tag;
    private boolean removed;
    private boolean infoWindowShown;
    private final Predicate<Marker> clickHandler;
    private final Supplier<GoogleMap.InfoWindowAdapter> infoWindowAdapter;

    /** Markers come only from GoogleMap.addMarker. */
    protected Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.draggable = options.draggable;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.clickHandler = options.clickHandler;
        this.infoWindowAdapter = options.infoWindowAdapter;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** True while the marker is on the map: nothing in the app hides one. */
    public boolean isVisible() {
        return !removed;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setAnchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
    }

    public void remove() {
        if (removed) {
            return;
        }
        removed = true;
        infoWindowShown = false;
        onRemove();
    }

    /** Asks the map to draw this marker's info window (through the adapter in charge of it). */
    public void showInfoWindow() {
        if (!removed) {
            onShowInfoWindow();
        }
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    @Override
    public String toString() {
        return "Marker{position=" + position + ", title=" + title + ", snippet=" + snippet
                + ", icon=" + icon + ", anchor=(" + anchorU + "," + anchorV + "), tag=" + tag
                + (removed ? ", removed" : "") + "}";
    }

    // Not app-facing: the hooks below are for the GoogleMap stand-in's own subclass.

    protected void onRemove() {
    }

    protected void onShowInfoWindow() {
    }

    protected final void setInfoWindowShown(boolean shown) {
        this.infoWindowShown = shown && !removed;
    }

    protected final void moveTo(LatLng position) {
        this.position = position;
    }

    protected final Predicate<Marker> getClickHandler() {
        return clickHandler;
    }

    protected final Supplier<GoogleMap.InfoWindowAdapter> getInfoWindowAdapterSource() {
        return infoWindowAdapter;
    }
}
