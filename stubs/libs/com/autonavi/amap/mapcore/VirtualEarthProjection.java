// Stand-in for the AMap SDK, written from the app's callers; it draws no tiles.
package com.autonavi.amap.mapcore;

/** Web Mercator with 256-px tiles. */
public class VirtualEarthProjection {
    /** Mercator pixels at the given level to a DPoint(x = longitude, y = latitude). */
    public static DPoint pixelsToLatLong(long pixelX, long pixelY, int level) {
        double size = 256.0 * (1L << level);
        return new DPoint(pixelX / size * 360 - 180, Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * pixelY / size)))));
    }
}
