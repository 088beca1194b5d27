// Stand-in for Google Maps' GoogleMap (play-services-maps), for running the app under Robolectric: keeps what it is given (markers, circles, polylines, settings, listeners, camera); renders nothing. A few test hooks let tests read the map and act on it as a user would.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final List<MapMarker> markers = new ArrayList<MapMarker>();
    private final List<MapCircle> circles = new ArrayList<MapCircle>();
    private final List<MapPolyline> polylines = new ArrayList<MapPolyline>();
    private final UiSettings uiSettings = new UiSettings();

    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private boolean myLocationEnabled;
    private CameraPosition camera = new Camera(new LatLng(0.0, 0.0), MIN_ZOOM);

    private OnMapClickListener mapClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerDragListener markerDragListener;
    private InfoWindowAdapter infoWindowAdapter;

    /** The marker whose info window is open (at most one at a time). */
    private MapMarker infoWindowMarker;

    GoogleMap() {
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        this.mapType = type;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        this.trafficEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Moves the camera at once (no animation). The idle listener is not called: see idleCamera(). */
    public void animateCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : camera.target;
        float zoom = Float.isNaN(update.zoom) ? camera.zoom : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        camera = new Camera(target, zoom);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.cameraIdleListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        this.markerDragListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public Marker addMarker(MarkerOptions options) {
        MapMarker marker = new MapMarker(options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        MapCircle circle = new MapCircle(options);
        circles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        MapPolyline polyline = new MapPolyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker, circle and polyline. */
    public void clear() {
        for (MapMarker marker : new ArrayList<MapMarker>(markers)) {
            marker.remove();
        }
        for (MapCircle circle : new ArrayList<MapCircle>(circles)) {
            circle.remove();
        }
        for (MapPolyline polyline : new ArrayList<MapPolyline>(polylines)) {
            polyline.remove();
        }
    }

    // ---- Test hooks: not in the real API. ----

    /** Test hook: the markers now on the map, in the order they were added (an unmodifiable snapshot). */
    public List<Marker> getMarkers() {
        return Collections.<Marker>unmodifiableList(new ArrayList<Marker>(markers));
    }

    /** Test hook: the circles now on the map, in the order they were added (an unmodifiable snapshot). */
    public List<Circle> getCircles() {
        return Collections.<Circle>unmodifiableList(new ArrayList<Circle>(circles));
    }

    /** Test hook: the polylines now on the map, in the order they were added (an unmodifiable snapshot). */
    public List<Polyline> getPolylines() {
        return Collections.<Polyline>unmodifiableList(new ArrayList<Polyline>(polylines));
    }

    /** Test hook: a tap on the map away from any marker. Closes the open info window, then calls the map click listener. */
    public void clickMap(LatLng point) {
        closeInfoWindow();
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /**
     * Test hook: a tap on a marker of this map. The listener that owns the marker is called first
     * (for a marker of a clustered item, the cluster manager's item-click listener). Unless it
     * returns true, the marker's info window is then shown, drawn by the InfoWindowAdapter of the
     * marker's collection, else the map's (the camera is not moved).
     *
     * @throws IllegalArgumentException if the marker is not on this map
     */
    public void clickMarker(Marker marker) {
        MapMarker m = onMap(marker);
        boolean consumed = m.clickByOwner();
        if (!consumed && markers.contains(m)) {
            openInfoWindow(m);
        }
    }

    /**
     * Test hook: a long press and drag of a marker to newPosition. For a draggable marker, calls
     * the drag listener's onMarkerDragStart, moves the marker, then calls onMarkerDrag and
     * onMarkerDragEnd; the marker's info window is closed. A marker that is not draggable does
     * not move and no listener is called.
     *
     * @return whether the marker was dragged (false if it is not draggable)
     * @throws IllegalArgumentException if the marker is not on this map
     */
    public boolean dragMarker(Marker marker, LatLng newPosition) {
        MapMarker m = onMap(marker);
        if (!m.isDraggable()) {
            return false;
        }
        if (infoWindowMarker == m) {
            closeInfoWindow();
        }
        if (markerDragListener != null) {
            markerDragListener.onMarkerDragStart(m);
        }
        m.dragTo(newPosition);
        if (markerDragListener != null) {
            markerDragListener.onMarkerDrag(m);
            markerDragListener.onMarkerDragEnd(m);
        }
        return true;
    }

    /** Test hook: the camera has stopped moving. Calls the camera idle listener. */
    public void idleCamera() {
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    // ---- Internals. ----

    private MapMarker onMap(Marker marker) {
        if (!(marker instanceof MapMarker) || !markers.contains(marker)) {
            throw new IllegalArgumentException("not a marker on this map: " + marker);
        }
        return (MapMarker) marker;
    }

    /**
     * Asks the adapter in charge (the marker's collection's, else the map's) for a window, then its
     * contents. A window shows if either gives a view, or, with neither, if the marker has a title
     * (the default window).
     */
    private void openInfoWindow(MapMarker marker) {
        InfoWindowAdapter adapter = marker.ownerAdapter();
        if (adapter == null) {
            adapter = infoWindowAdapter;
        }
        View view = null;
        if (adapter != null) {
            view = adapter.getInfoWindow(marker);
            if (view == null) {
                view = adapter.getInfoContents(marker);
            }
        }
        boolean shows = view != null || marker.getTitle() != null;
        if (infoWindowMarker != null && infoWindowMarker != marker) {
            infoWindowMarker.markShown(false);
        }
        marker.markShown(shows);
        infoWindowMarker = shows ? marker : null;
    }

    private void closeInfoWindow() {
        if (infoWindowMarker != null) {
            infoWindowMarker.markShown(false);
            infoWindowMarker = null;
        }
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private static final class Camera extends CameraPosition {
        Camera(LatLng target, float zoom) {
            super(target, zoom);
        }
    }

    private final class MapMarker extends Marker {

        MapMarker(MarkerOptions options) {
            super(options);
        }

        @Override
        protected void onRemove() {
            markers.remove(this);
            if (infoWindowMarker == this) {
                infoWindowMarker = null;
            }
        }

        @Override
        protected void onShowInfoWindow() {
            if (markers.contains(this)) {
                openInfoWindow(this);
            }
        }

        boolean clickByOwner() {
            Predicate<Marker> handler = getClickHandler();
            return handler != null && handler.test(this);
        }

        InfoWindowAdapter ownerAdapter() {
            Supplier<InfoWindowAdapter> source = getInfoWindowAdapterSource();
            return source == null ? null : source.get();
        }

        void markShown(boolean shown) {
            setInfoWindowShown(shown);
        }

        void dragTo(LatLng position) {
            moveTo(position);
        }
    }

    private final class MapCircle extends Circle {

        MapCircle(CircleOptions options) {
            super(options);
        }

        @Override
        protected void onRemove() {
            circles.remove(this);
        }
    }

    private final class MapPolyline extends Polyline {

        MapPolyline(PolylineOptions options) {
            super(options);
        }

        @Override
        protected void onRemove() {
            polylines.remove(this);
        }
    }
}
