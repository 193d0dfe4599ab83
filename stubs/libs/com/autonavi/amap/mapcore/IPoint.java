// Stand-in for the AMap SDK, written from the app's callers; it draws no tiles.
package com.autonavi.amap.mapcore;

/** An integer pixel point. */
public class IPoint {
    public int x;
    public int y;

    public IPoint() {
    }
}
