// Stand-in for Android Maps Extensions (the map renderer is not served for this build).
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

public class MarkerOptions {

    private String title;
    private LatLng position;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }
}
