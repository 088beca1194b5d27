// Stand-in for Google Maps' Polyline (play-services-maps), for running the app under Robolectric: keeps the points and look of its PolylineOptions; the GoogleMap stand-in that made it (through a subclass) handles removal.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {

    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final boolean clickable;
    private List<PatternItem> pattern;
    private boolean removed;

    /** Polylines come only from GoogleMap.addPolyline. */
    protected Polyline(PolylineOptions options) {
        this.points = new ArrayList<LatLng>(options.points);
        this.width = options.width;
        this.color = options.color;
        this.clickable = options.clickable;
    }

    /** A copy of the line's points, in order. */
    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    /** Null for a solid line. */
    public List<PatternItem> getPattern() {
        return pattern;
    }

    public void setPattern(List<PatternItem> pattern) {
        this.pattern = pattern == null ? null : new ArrayList<PatternItem>(pattern);
    }

    public void remove() {
        if (removed) {
            return;
        }
        removed = true;
        onRemove();
    }

    @Override
    public String toString() {
        return "Polyline{" + points.size() + " points, width=" + width + ", color=#"
                + Integer.toHexString(color) + ", clickable=" + clickable + ", pattern=" + pattern
                + (removed ? ", removed" : "") + "}";
    }

    /** Not app-facing: for the GoogleMap stand-in's own subclass. */
    protected void onRemove() {
    }
}
