// Stand-in for the AMap search SDK, written from the app's callers; it reaches no server.
package com.amap.api.services.help;

import com.amap.api.services.core.LatLonPoint;

/** One input tip: a place's name, address and point. */
public class Tip {
    private final String name, address;
    private final LatLonPoint point;

    Tip(String name, String address, LatLonPoint point) {
        this.name = name;
        this.address = address;
        this.point = point;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLonPoint getPoint() {
        return point;
    }
}
