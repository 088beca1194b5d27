// Stand-in for the maps utils' MarkerManager (android-maps-utils), for running the app under Robolectric: groups markers of one GoogleMap stand-in into collections, each with its own info window adapter.
package com.google.maps.android.collections;

import com.google.android.gms.maps.GoogleMap;

public class MarkerManager {

    private final GoogleMap map;

    public MarkerManager(GoogleMap map) {
        this.map = map;
    }

    @Override
    public String toString() {
        return "MarkerManager{map=" + map + "}";
    }

    /** A group of markers; a ClusterManager stand-in owns one and draws its markers' windows with its adapter. */
    public class Collection {

        private GoogleMap.InfoWindowAdapter infoWindowAdapter;

        /** Collections come only from a ClusterManager (through a subclass there). */
        protected Collection() {
        }

        public void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
            this.infoWindowAdapter = adapter;
        }

        /** Not app-facing: for the ClusterManager stand-in's own subclass. */
        protected GoogleMap.InfoWindowAdapter getInfoWindowAdapter() {
            return infoWindowAdapter;
        }
    }
}
