// Stand-in for the AMap SDK, written from the app's callers; it draws no tiles.
package com.amap.api.maps.model;

/** South-west / north-east box. Built from no points, both corners are null (cameras ignore it). */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean contains(LatLng p) {
        return southwest != null && p != null
                && p.latitude >= southwest.latitude && p.latitude <= northeast.latitude
                && p.longitude >= southwest.longitude && p.longitude <= northeast.longitude;
    }

    public static final class Builder {
        private double s = Double.NaN, w, n, e;

        public Builder include(LatLng p) {
            if (Double.isNaN(s)) {
                s = n = p.latitude;
                w = e = p.longitude;
            } else {
                s = Math.min(s, p.latitude);
                n = Math.max(n, p.latitude);
                w = Math.min(w, p.longitude);
                e = Math.max(e, p.longitude);
            }
            return this;
        }

        public LatLngBounds build() {
            return Double.isNaN(s) ? new LatLngBounds(null, null) : new LatLngBounds(new LatLng(s, w), new LatLng(n, e));
        }
    }
}
