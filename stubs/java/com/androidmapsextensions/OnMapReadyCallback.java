// Stand-in for Android Maps Extensions (the map renderer is not served for this build).
package com.androidmapsextensions;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
