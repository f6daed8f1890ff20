// Stand-in for Android Maps Extensions (the map renderer is not served for this build):
// a marker placed on the stand-in map; the stand-in forms no clusters.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.List;

public class Marker {

    private final String title;
    private final LatLng position;
    private Object data;

    Marker(MarkerOptions options) {
        this.title = options.getTitle();
        this.position = options.getPosition();
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    public boolean isCluster() {
        return false;
    }

    public List<Marker> getMarkers() {
        return Collections.singletonList(this);
    }

    public Object getData() {
        return data;
    }

    public void hideInfoWindow() {
    }
}
