// Stand-in for the AMap SDK, written from the app's callers; it draws no tiles.
package com.autonavi.amap.mapcore;

/** A double point; for coordinates x is the longitude and y the latitude. */
public class DPoint {
    public double x;
    public double y;

    public DPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** Nothing is pooled in the stand-in. */
    public void recycle() {
    }
}
