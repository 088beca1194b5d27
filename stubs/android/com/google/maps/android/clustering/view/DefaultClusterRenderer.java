// Stand-in for the maps utils' DefaultClusterRenderer (android-maps-utils), for running the app under Robolectric: gives every item its own marker (no grouping by distance), calling the subclass hooks around each marker it adds.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {

    private static final int DEFAULT_CLUSTER_COLOR = 0xFF3F51B5;

    private final Context context;
    private final GoogleMap map;
    private final ClusterManager<T> clusterManager;

    /** The marker drawn for each item, in the order the items were first rendered. */
    private final Map<T, Marker> markers = new LinkedHashMap<T, Marker>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.context = context;
        this.map = map;
        this.clusterManager = clusterManager;
    }

    /** Called before an item's marker is added; may change the options. Does nothing here. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /** Called after an item's marker is on the map. Does nothing here. */
    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    /** The colour of a cluster of this size. Clusters are never drawn by this stand-in. */
    protected int getColor(int clusterSize) {
        return DEFAULT_CLUSTER_COLOR;
    }

    /** Whether a group of items would be drawn as one marker. Never consulted by this stand-in. */
    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > 3;
    }

    /**
     * Called by the ClusterManager stand-in (reflectively: it lives in another package and the real
     * API has no such member) on cluster(). Removes the markers of items no longer present, then for
     * each new item builds MarkerOptions (position, title, snippet of the item), calls
     * onBeforeClusterItemRendered, adds the marker to the map, remembers it and calls
     * onClusterItemRendered. Items already drawn keep their marker. A tap on an item's marker goes
     * to itemClick; its info window is drawn by the adapter infoWindowAdapter gives.
     */
    void renderItems(Collection<T> items, Predicate<T> itemClick,
                     Supplier<GoogleMap.InfoWindowAdapter> infoWindowAdapter) {
        Set<T> wanted = new LinkedHashSet<T>(items);
        Iterator<Map.Entry<T, Marker>> drawn = markers.entrySet().iterator();
        while (drawn.hasNext()) {
            Map.Entry<T, Marker> entry = drawn.next();
            if (!wanted.contains(entry.getKey())) {
                entry.getValue().remove();
                drawn.remove();
            }
        }
        if (map == null) {
            return;
        }
        for (T item : wanted) {
            if (markers.containsKey(item)) {
                continue;
            }
            MarkerOptions options = new ItemMarkerOptions<T>(item, itemClick, infoWindowAdapter)
                    .position(item.getPosition())
                    .title(item.getTitle())
                    .snippet(item.getSnippet());
            onBeforeClusterItemRendered(item, options);
            Marker marker = map.addMarker(options);
            markers.put(item, marker);
            onClusterItemRendered(item, marker);
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + "{" + markers.size() + " markers, manager=" + clusterManager
                + ", context=" + context + "}";
    }

    /** Options that tell the map which item (and so which listener and adapter) the marker belongs to. */
    private static final class ItemMarkerOptions<T> extends MarkerOptions {

        ItemMarkerOptions(final T item, final Predicate<T> itemClick,
                          Supplier<GoogleMap.InfoWindowAdapter> infoWindowAdapter) {
            setOwner(new Predicate<Marker>() {
                @Override
                public boolean test(Marker marker) {
                    return itemClick.test(item);
                }
            }, infoWindowAdapter);
        }
    }
}
