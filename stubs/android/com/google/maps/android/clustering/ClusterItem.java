// Stand-in for the maps utils' ClusterItem (android-maps-utils), for running the app under Robolectric: something the ClusterManager stand-in places on the map.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {

    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
