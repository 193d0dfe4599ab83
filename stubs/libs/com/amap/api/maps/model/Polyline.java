// Stand-in for the AMap SDK, written from the app's callers; it draws no tiles.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line overlay. AMap subclasses it to be told of removal and to draw the protected state. */
public class Polyline {
    protected final List<LatLng> points;
    protected final int color;
    protected final float width;
    protected boolean removed;

    protected Polyline(PolylineOptions o) {
        points = new ArrayList<>(o.points);
        color = o.color;
        width = o.width;
    }

    /** Called once when the line is removed. */
    protected void changed(boolean removed) {
    }

    public void remove() {
        if (removed) return;
        removed = true;
        changed(true);
    }
}
