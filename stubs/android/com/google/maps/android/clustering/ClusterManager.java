// Stand-in for the maps utils' ClusterManager (android-maps-utils), for running the app under Robolectric: keeps its items and, on cluster(), has its DefaultClusterRenderer stand-in put one marker per item on the map (no grouping by distance), synchronously.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.collections.MarkerManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ClusterManager<T extends ClusterItem> {

    private final Set<T> items = new LinkedHashSet<T>();
    private final ItemCollection markerCollection;
    private ClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> clusterItemClickListener;

    /** A tap on an item's marker: the item-click listener set at the time of the tap, if any. */
    private final Predicate<T> itemClick = new Predicate<T>() {
        @Override
        public boolean test(T item) {
            OnClusterItemClickListener<T> listener = clusterItemClickListener;
            return listener != null && listener.onClusterItemClick(item);
        }
    };

    /** The adapter for an item's info window: the collection's, at the time it is drawn. */
    private final Supplier<GoogleMap.InfoWindowAdapter> infoWindowAdapter =
            new Supplier<GoogleMap.InfoWindowAdapter>() {
                @Override
                public GoogleMap.InfoWindowAdapter get() {
                    return markerCollection.adapter();
                }
            };

    public ClusterManager(Context context, GoogleMap map, MarkerManager markerManager) {
        this.markerCollection = new ItemCollection(markerManager != null ? markerManager : new MarkerManager(map));
        this.renderer = new DefaultClusterRenderer<T>(context, map, this);
    }

    public boolean addItem(T item) {
        return items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    /** Draws the current items at once: markers of removed items go, new items get markers. */
    public void cluster() {
        render(renderer, new ArrayList<T>(items));
    }

    /** Clusters again (this stand-in's result does not depend on the camera). */
    public void onCameraIdle() {
        cluster();
    }

    public ClusterRenderer<T> getRenderer() {
        return renderer;
    }

    /** The previous renderer's markers are removed; the new one draws on the next cluster(). */
    public void setRenderer(ClusterRenderer<T> renderer) {
        if (renderer != this.renderer) {
            render(this.renderer, Collections.<T>emptyList());
        }
        this.renderer = renderer;
    }

    /** Kept, but never called: this stand-in draws no clusters, only items. */
    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        this.clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        this.clusterItemClickListener = listener;
    }

    public MarkerManager.Collection getMarkerCollection() {
        return markerCollection;
    }

    @Override
    public String toString() {
        return "ClusterManager{" + items.size() + " items, renderer=" + renderer
                + ", clusterClickListener=" + clusterClickListener + "}";
    }

    private static Method renderItems;

    /**
     * Hands the items to a DefaultClusterRenderer stand-in. Its renderItems is package-private in
     * another package (the real API has no public member for this), hence reflection.
     */
    private void render(ClusterRenderer<T> target, Collection<T> toRender) {
        if (!(target instanceof DefaultClusterRenderer)) {
            return;
        }
        try {
            if (renderItems == null) {
                Method method = DefaultClusterRenderer.class.getDeclaredMethod(
                        "renderItems", Collection.class, Predicate.class, Supplier.class);
                method.setAccessible(true);
                renderItems = method;
            }
            renderItems.invoke(target, toRender, itemClick, infoWindowAdapter);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("DefaultClusterRenderer stand-in has no renderItems", e);
        }
    }

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    /** This manager's marker collection; reads the adapter the app set on it. */
    private static final class ItemCollection extends MarkerManager.Collection {

        ItemCollection(MarkerManager owner) {
            owner.super();
        }

        GoogleMap.InfoWindowAdapter adapter() {
            return getInfoWindowAdapter();
        }
    }
}
