// Stand-in for the AMap SDK, written from the app's callers; it draws no tiles.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(m -> position);
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate(m -> new CameraPosition(target, m.camera.zoom, m.camera.tilt, m.camera.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(m -> new CameraPosition(target, zoom, m.camera.tilt, m.camera.bearing));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(m -> new CameraPosition(m.camera.target, zoom, m.camera.tilt, m.camera.bearing));
    }

    public static CameraUpdate changeBearing(float bearing) {
        return new CameraUpdate(m -> new CameraPosition(m.camera.target, m.camera.zoom, m.camera.tilt, bearing));
    }

    /** Fits the bounds into the map with the same padding in pixels on every side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return newLatLngBoundsRect(bounds, padding, padding, padding, padding);
    }

    /**
     * Picks the largest zoom at which the bounds fit in the map less the paddings (north up, no
     * tilt), and centres the bounds in that padded rectangle. Empty bounds leave the camera as is.
     */
    public static CameraUpdate newLatLngBoundsRect(LatLngBounds b, int left, int right, int top, int bottom) {
        return new CameraUpdate(m -> {
            if (b.southwest == null) return m.camera;
            double x1 = Projection.worldX(b.southwest.longitude, 0), x2 = Projection.worldX(b.northeast.longitude, 0);
            double y1 = Projection.worldY(b.northeast.latitude, 0), y2 = Projection.worldY(b.southwest.latitude, 0);
            double w = Math.max(1, m.width() - left - right), h = Math.max(1, m.height() - top - bottom);
            double z = Math.min(Math.log(w / (x2 - x1)), Math.log(h / (y2 - y1))) / Math.log(2);
            z = Math.max(AMap.MIN_ZOOM, Math.min(AMap.MAX_ZOOM, z));
            double s = Math.pow(2, z);
            double tx = (x1 + x2) / 2 * s + m.centerX() - (left + w / 2);
            double ty = (y1 + y2) / 2 * s + m.centerY() - (top + h / 2);
            return new CameraPosition(new LatLng(Projection.lat(ty, z), Projection.lon(tx, z)), (float) z, 0, 0);
        });
    }
}
