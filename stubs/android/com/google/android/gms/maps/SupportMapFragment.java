// Stand-in for Google Maps' SupportMapFragment (play-services-maps), for running the app under Robolectric: shows a plain light panel and hands its one GoogleMap stand-in to each getMapAsync caller on the main looper.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    /** A light beige, like an empty map. */
    private static final int MAP_BACKGROUND = 0xFFE8E4DC;

    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(MAP_BACKGROUND);
        return view;
    }

    /**
     * Posts callback.onMapReady(map) to the main looper; every call gets the same map. A fragment
     * that has been removed by then, as when its screen is re-created, hands out no map.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) callback.onMapReady(map);
            }
        });
    }
}
