// Stand-in for the AMap SDK, written from the app's callers; it draws no tiles.
package com.amap.api.maps;

import android.content.Context;

import com.amap.api.maps.model.LatLng;

/**
 * Converts GPS (WGS-84) coordinates to the map's GCJ-02 with the standard offset formula
 * (Krasovsky ellipsoid). Points outside China's rough box are returned unchanged.
 */
public class CoordinateConverter {
    private static final double A = 6378245.0, EE = 0.00669342162296594323;
    private CoordType from;
    private LatLng source;

    public enum CoordType {
        /**
         * Only GPS exists in this stub; the AMap SDK's CoordType also lists other sources, such as
         * BAIDU.
         */
        GPS
    }

    public CoordinateConverter(Context context) {
    }

    public CoordinateConverter from(CoordType type) {
        from = type;
        return this;
    }

    public CoordinateConverter coord(LatLng latLng) {
        source = latLng;
        return this;
    }

    public LatLng convert() {
        if (source == null || from != CoordType.GPS) return source;
        double lat = source.latitude, lon = source.longitude;
        if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271) return source;
        double x = lon - 105, y = lat - 35;
        double common = (20 * Math.sin(6 * x * Math.PI) + 20 * Math.sin(2 * x * Math.PI)) * 2 / 3 + 0.1 * x * y;
        double dLat = -100 + 2 * x + 3 * y + 0.2 * y * y + 0.2 * Math.sqrt(Math.abs(x)) + common
                + (20 * Math.sin(y * Math.PI) + 40 * Math.sin(y / 3 * Math.PI)) * 2 / 3
                + (160 * Math.sin(y / 12 * Math.PI) + 320 * Math.sin(y * Math.PI / 30)) * 2 / 3;
        double dLon = 300 + x + 2 * y + 0.1 * x * x + 0.1 * Math.sqrt(Math.abs(x)) + common
                + (20 * Math.sin(x * Math.PI) + 40 * Math.sin(x / 3 * Math.PI)) * 2 / 3
                + (150 * Math.sin(x / 12 * Math.PI) + 300 * Math.sin(x / 30 * Math.PI)) * 2 / 3;
        double rad = Math.toRadians(lat), magic = 1 - EE * Math.sin(rad) * Math.sin(rad), sq = Math.sqrt(magic);
        dLat = dLat * 180 / ((A * (1 - EE)) / (magic * sq) * Math.PI);
        dLon = dLon * 180 / (A / sq * Math.cos(rad) * Math.PI);
        return new LatLng(lat + dLat, lon + dLon);
    }
}
