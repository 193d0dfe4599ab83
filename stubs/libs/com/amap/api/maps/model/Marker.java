// Stand-in for the AMap SDK, written from the app's callers; it draws no tiles.
package com.amap.api.maps.model;

import com.amap.api.maps.model.animation.Animation;

/**
 * A point overlay. AMap creates markers through a subclass that overrides the two protected hooks
 * (redraw/removal and info-window display) and reads the protected state to draw and hit-test.
 */
public class Marker {
    private static int topZ;

    // Transient: the app's models hold markers beside their Gson fields.
    protected transient LatLng position;
    protected transient BitmapDescriptor icon;
    protected transient String title, snippet;
    protected transient float anchorU, anchorV, zIndex;
    protected transient boolean visible = true, infoWindowEnable, infoWindowShown, removed;
    private transient Object object;
    private transient Animation animation;

    protected Marker(MarkerOptions o) {
        position = o.position;
        icon = o.icon;
        title = o.title;
        snippet = o.snippet;
        anchorU = o.anchorU;
        anchorV = o.anchorV;
        infoWindowEnable = o.infoWindowEnable;
    }

    /** Called after a change that needs a redraw, or once when the marker is removed. */
    protected void changed(boolean removed) {
    }

    /** Called to open (true) or close (false) this marker's info window. */
    protected void infoWindow(boolean show) {
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        changed(false);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) hideInfoWindow();
        changed(false);
    }

    public float getZIndex() {
        return zIndex;
    }

    /** Puts the marker above every other marker. */
    public void setToTop() {
        zIndex = ++topZ;
        changed(false);
    }

    public void showInfoWindow() {
        if (infoWindowEnable && visible && !removed) infoWindow(true);
    }

    public void hideInfoWindow() {
        if (infoWindowShown) infoWindow(false);
    }

    public void remove() {
        if (removed) return;
        hideInfoWindow();
        removed = true;
        changed(true);
    }

    public void destroy() {
        remove();
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    /** Attaches the listener to the animation currently set. */
    public void setAnimationListener(Animation.AnimationListener listener) {
        if (animation != null) animation.setAnimationListener(listener);
    }

    public boolean startAnimation() {
        return animation != null && animation.start();
    }
}
