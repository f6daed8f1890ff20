// Stand-in for Android Maps Extensions (the map renderer is not served for this build):
// the settings are kept; the stand-in draws no clusters.
package com.androidmapsextensions;

public class ClusteringSettings {

    private boolean addMarkersDynamically;
    private double clusterSize = 180.0;

    public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
        this.addMarkersDynamically = addMarkersDynamically;
        return this;
    }

    public ClusteringSettings clusterSize(double clusterSize) {
        this.clusterSize = clusterSize;
        return this;
    }
}
