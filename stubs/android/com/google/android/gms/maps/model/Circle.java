// Stand-in for Google Maps' Circle (play-services-maps), for running the app under Robolectric: keeps the values of its CircleOptions; the GoogleMap stand-in that made it (through a subclass) handles removal.
package com.google.android.gms.maps.model;

public class Circle {

    private LatLng center;
    private double radius;
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;
    private boolean removed;

    /** Circles come only from GoogleMap.addCircle. */
    protected Circle(CircleOptions options) {
        this.center = options.center;
        this.radius = options.radius;
        this.strokeWidth = options.strokeWidth;
        this.strokeColor = options.strokeColor;
        this.fillColor = options.fillColor;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    /** In metres. */
    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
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
        return "Circle{center=" + center + ", radius=" + radius + ", strokeWidth=" + strokeWidth
                + ", strokeColor=#" + Integer.toHexString(strokeColor)
                + ", fillColor=#" + Integer.toHexString(fillColor) + (removed ? ", removed" : "") + "}";
    }

    /** Not app-facing: for the GoogleMap stand-in's own subclass. */
    protected void onRemove() {
    }
}
