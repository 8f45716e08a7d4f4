package com.tencent.lbssearch.object;

/**
 * Stand-in for the Tencent place search SDK (not served): a point by latitude and longitude.
 */
public class Location {
    public float lat;
    public float lng;

    public Location lat(float lat) {
        this.lat = lat;
        return this;
    }

    public Location lng(float lng) {
        this.lng = lng;
        return this;
    }

    @Override
    public String toString() {
        return lat + "," + lng;
    }
}
