// Stand-in for the AMap search SDK, written from the app's callers; it reaches no server.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

/** Point, search radius in metres and coordinate type of a reverse geocode. */
public class RegeocodeQuery {
    final LatLonPoint point;
    final float radius;
    final String latLonType;

    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
        this.radius = radius;
        this.latLonType = latLonType;
    }
}
