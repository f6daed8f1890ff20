package com.smart.common;

/**
 * The place picker of IjoomerMapAddress, starting from the extras "lat" and "lng".
 */
public class IjoomerLocationAddress extends IjoomerMapAddress {

    @Override
    protected String getStartLatitude() {
        String lat = getIntent().getStringExtra("lat");
        return lat == null || lat.length() == 0 ? super.getStartLatitude() : lat;
    }

    @Override
    protected String getStartLongitude() {
        String lng = getIntent().getStringExtra("lng");
        return lng == null || lng.length() == 0 ? super.getStartLongitude() : lng;
    }
}
