// Stand-in for the maps utils' ClusterRenderer (android-maps-utils), for running the app under Robolectric: the type ClusterManager.setRenderer accepts; DefaultClusterRenderer is the one that draws.
package com.google.maps.android.clustering.view;

import com.google.maps.android.clustering.ClusterItem;

public interface ClusterRenderer<T extends ClusterItem> {
}
