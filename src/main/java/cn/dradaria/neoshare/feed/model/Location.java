package cn.dradaria.neoshare.feed.model;

import java.io.Serializable;

/**
 * Where a photo was taken: latitude and longitude as the server sends them (text) and the place's
 * name, which the callers set and read as its name or its address.
 */
public class Location implements Serializable {

    private String latitude;
    private String longitude;
    private String address;

    public Location() {
    }

    public Location(String latitude, String longitude, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLocationName() {
        return address;
    }

    public void setName(String name) {
        this.address = name;
    }
}
