// Stand-in for the AMap SDK, written from the app's callers; it draws no tiles.
package com.amap.api.maps;

/** Gesture and control switches. Only scroll gestures matter: a drag pans the map when enabled. */
public class UiSettings {
    boolean scrollGestures = true;

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    // The stand-in has no zoom, rotate or tilt gestures and draws no controls or logo.
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setGestureScaleByMapCenter(boolean byCenter) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setLogoPosition(int position) {
    }
}
