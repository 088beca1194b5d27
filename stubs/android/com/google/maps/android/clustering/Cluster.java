// Stand-in for the maps utils' Cluster (android-maps-utils), for running the app under Robolectric: a group of items drawn as one marker (this stand-in never groups items).
package com.google.maps.android.clustering;

public interface Cluster<T extends ClusterItem> {

    int getSize();
}
