// Stand-in for the AMap SDK, written from the app's callers; it draws no tiles.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

/**
 * The map view: a plain FrameLayout that owns one AMap. It paints a flat background with the
 * polylines and marker icons (no tiles), and turns touches into map taps, marker taps and drags.
 */
public class MapView extends FrameLayout {
    private static final String KEY = "amap.camera";
    private final AMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        map = new AMap(this);
    }

    public AMap getMap() {
        return map;
    }

    /** Restores the camera saved by onSaveInstanceState. */
    public void onCreate(Bundle savedInstanceState) {
        Bundle b = savedInstanceState == null ? null : savedInstanceState.getBundle(KEY);
        if (b != null) {
            map.setCamera(new CameraPosition(new LatLng(b.getDouble("lat"), b.getDouble("lon")),
                    b.getFloat("zoom"), b.getFloat("tilt"), b.getFloat("bearing")));
        }
    }

    // No renderer to resume or pause.
    public void onResume() {
    }

    public void onPause() {
    }

    /** Stops location updates and pending camera animations. */
    public void onDestroy() {
        map.destroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition c = map.getCameraPosition();
        Bundle b = new Bundle();
        b.putDouble("lat", c.target.latitude);
        b.putDouble("lon", c.target.longitude);
        b.putFloat("zoom", c.zoom);
        b.putFloat("tilt", c.tilt);
        b.putFloat("bearing", c.bearing);
        outState.putBundle(KEY, b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        map.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return map.touch(event);
    }
}
