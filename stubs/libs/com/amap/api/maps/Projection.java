// Stand-in for the AMap SDK, written from the app's callers; it draws no tiles.
package com.amap.api.maps;

import android.graphics.Point;
import android.graphics.PointF;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

/**
 * Web Mercator with 256-px tiles at the camera's zoom: the camera target sits at the map's centre
 * point (the view centre, or the point given to setPointToCenter) and the map turns by the bearing.
 * Tilt is ignored. The projection is a snapshot of the camera when it was taken.
 */
public class Projection {
    private static final double MAX_LAT = 85.05112878;
    private final CameraPosition cam;
    private final int w, h;
    final float cx, cy;

    Projection(CameraPosition cam, int w, int h, float cx, float cy) {
        this.cam = cam;
        this.w = w;
        this.h = h;
        this.cx = cx;
        this.cy = cy;
    }

    static double size(double zoom) {
        return 256 * Math.pow(2, zoom);
    }

    static double worldX(double lon, double zoom) {
        return (lon + 180) / 360 * size(zoom);
    }

    static double worldY(double lat, double zoom) {
        double s = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size(zoom);
    }

    static double lon(double x, double zoom) {
        return x / size(zoom) * 360 - 180;
    }

    static double lat(double y, double zoom) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size(zoom)))));
    }

    PointF screen(LatLng p) {
        double z = cam.zoom, size = size(z);
        double dx = worldX(p.longitude, z) - worldX(cam.target.longitude, z);
        if (dx > size / 2) dx -= size;
        else if (dx < -size / 2) dx += size;
        double dy = worldY(p.latitude, z) - worldY(cam.target.latitude, z);
        double b = Math.toRadians(cam.bearing), c = Math.cos(b), s = Math.sin(b);
        return new PointF((float) (cx + dx * c + dy * s), (float) (cy - dx * s + dy * c));
    }

    LatLng latLng(double x, double y) {
        double sx = x - cx, sy = y - cy, b = Math.toRadians(cam.bearing), c = Math.cos(b), s = Math.sin(b);
        double z = cam.zoom;
        return new LatLng(lat(worldY(cam.target.latitude, z) + sx * s + sy * c, z),
                lon(worldX(cam.target.longitude, z) + sx * c - sy * s, z));
    }

    public Point toScreenLocation(LatLng latLng) {
        PointF p = screen(latLng);
        return new Point(Math.round(p.x), Math.round(p.y));
    }

    public LatLng fromScreenLocation(Point point) {
        return latLng(point.x, point.y);
    }

    public VisibleRegion getVisibleRegion() {
        LatLngBounds.Builder b = LatLngBounds.builder()
                .include(latLng(0, 0)).include(latLng(w, 0)).include(latLng(0, h)).include(latLng(w, h));
        return new VisibleRegion(b.build());
    }
}
