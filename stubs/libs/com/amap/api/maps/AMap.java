// Stand-in for the AMap SDK, written from the app's callers; it draws no tiles.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.autonavi.amap.mapcore.IPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map controller of one MapView: camera, overlays, my-location state and listeners.
 * moveCamera applies at once and calls onCameraChange then onCameraChangeFinish; animateCamera
 * computes the new camera at once and applies it after the duration (default 250 ms) on the main
 * looper, then calls the camera listeners and CancelableCallback.onFinish (a newer animation or a
 * touch cancels a pending one: onCancel). The camera starts on Beijing at zoom 10. The map size is
 * the view's, or the screen's while the view is not laid out. My location comes from the
 * platform LocationManager (all enabled providers), taken as map coordinates.
 */
public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    static final float MIN_ZOOM = 3, MAX_ZOOM = 20;
    private static final int DEFAULT_DURATION = 250, DEFAULT_ICON = 48;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);

        void onMapScreenShot(Bitmap bitmap, int status);
    }

    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    // Apps add markers from worker threads (e.g. once an icon has loaded).
    private final List<MarkerImpl> markers = new CopyOnWriteArrayList<>();
    private final List<LineImpl> lines = new ArrayList<>();
    CameraPosition camera = new CameraPosition(new LatLng(39.90865, 116.39751), 10, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private CustomMapStyleOptions customStyle;
    private MyLocationStyle locationStyle = new MyLocationStyle();
    private boolean locationEnabled, centreOnFix;
    private Location myLocation;
    private LocationListener locationListener;
    private PointF pointToCenter;
    private OnCameraChangeListener cameraListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapTouchListener touchListener;
    private OnMyLocationChangeListener myLocationListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Runnable animation;
    private CancelableCallback animationCallback;
    private MarkerImpl infoMarker;
    private View infoView;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    AMap(MapView view) {
        this.view = view;
    }

    // ---- camera ----

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        setCamera(update.apply.apply(this));
        cameraChanged(true);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, DEFAULT_DURATION, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, DEFAULT_DURATION, callback);
    }

    public void animateCamera(CameraUpdate update, long duration, CancelableCallback callback) {
        cancelAnimation();
        CameraPosition to = update.apply.apply(this);
        animationCallback = callback;
        animation = () -> {
            animation = null;
            animationCallback = null;
            setCamera(to);
            cameraChanged(true);
            if (callback != null) callback.onFinish();
        };
        main.postDelayed(animation, duration);
    }

    private void cancelAnimation() {
        if (animation == null) return;
        main.removeCallbacks(animation);
        CancelableCallback cb = animationCallback;
        animation = null;
        animationCallback = null;
        if (cb != null) cb.onCancel();
    }

    void setCamera(CameraPosition p) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, p.zoom));
        camera = zoom == p.zoom ? p : new CameraPosition(p.target, zoom, p.tilt, p.bearing);
        placeInfoWindow();
        view.invalidate();
    }

    private void cameraChanged(boolean finished) {
        if (cameraListener == null) return;
        cameraListener.onCameraChange(camera);
        if (finished) cameraListener.onCameraChangeFinish(camera);
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height(), centerX(), centerY());
    }

    int width() {
        return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    }

    int height() {
        return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
    }

    float centerX() {
        return pointToCenter != null ? pointToCenter.x : width() / 2f;
    }

    float centerY() {
        return pointToCenter != null ? pointToCenter.y : height() / 2f;
    }

    /** Screen point (view pixels) where the camera target is shown. */
    public void setPointToCenter(int x, int y) {
        pointToCenter = new PointF(x, y);
        placeInfoWindow();
        view.invalidate();
    }

    /** Metres per pixel at the camera target's latitude. */
    public float getScalePerPixel() {
        return (float) (Math.cos(Math.toRadians(camera.target.latitude)) * 2 * Math.PI * 6378137 / Projection.size(camera.zoom));
    }

    /** The camera target in Mercator pixels at level 20. */
    public void getP20MapCenter(IPoint point) {
        point.x = (int) Math.round(Projection.worldX(camera.target.longitude, 20));
        point.y = (int) Math.round(Projection.worldY(camera.target.latitude, 20));
    }

    // ---- overlays ----

    public Marker addMarker(MarkerOptions options) {
        MarkerImpl m = new MarkerImpl(options);
        markers.add(m);
        view.postInvalidate();
        return m;
    }

    /** Adds the markers in order; with moveToCenter the camera then fits them all. */
    public ArrayList<Marker> addMarkers(ArrayList<MarkerOptions> options, boolean moveToCenter) {
        ArrayList<Marker> added = new ArrayList<>();
        LatLngBounds.Builder b = LatLngBounds.builder();
        for (MarkerOptions o : options) {
            Marker m = addMarker(o);
            added.add(m);
            if (m.getPosition() != null) b.include(m.getPosition());
        }
        if (moveToCenter && !added.isEmpty()) moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 0));
        return added;
    }

    /** Visible markers whose position is inside the view. */
    public List<Marker> getMapScreenMarkers() {
        Projection pr = getProjection();
        List<Marker> out = new ArrayList<>();
        for (MarkerImpl m : markers) {
            if (!m.isVisible() || m.getPosition() == null) continue;
            PointF p = pr.screen(m.getPosition());
            if (p.x >= 0 && p.y >= 0 && p.x <= width() && p.y <= height()) out.add(m);
        }
        return out;
    }

    public Polyline addPolyline(PolylineOptions options) {
        LineImpl l = new LineImpl(options);
        lines.add(l);
        view.invalidate();
        return l;
    }

    public void clear() {
        clear(false);
    }

    /** Removes every marker and polyline (the my-location state is not an overlay here). */
    public void clear(boolean keepMyLocation) {
        // keepMyLocation is ignored here; in the AMap SDK clear(true) removes the overlays but
        // keeps the built-in my-location overlay.
        for (MarkerImpl m : new ArrayList<>(markers)) m.remove();
        for (LineImpl l : new ArrayList<>(lines)) l.remove();
    }

    private final class MarkerImpl extends Marker {
        MarkerImpl(MarkerOptions o) {
            super(o);
        }

        @Override
        protected void changed(boolean removed) {
            if (removed) markers.remove(this);
            view.invalidate();
        }

        @Override
        protected void infoWindow(boolean show) {
            if (show) openInfoWindow(this);
            else if (infoMarker == this) closeInfoWindow();
        }

        void setShown(boolean shown) {
            infoWindowShown = shown;
        }

        float iconHeight() {
            return icon != null && icon.getHeight() > 0 ? icon.getHeight() : DEFAULT_ICON;
        }

        float anchorV() {
            return anchorV;
        }

        /** The icon's rectangle on screen. */
        RectF rect(Projection pr) {
            PointF p = pr.screen(position);
            float w = icon != null && icon.getWidth() > 0 ? icon.getWidth() : DEFAULT_ICON, h = iconHeight();
            float left = p.x - anchorU * w, top = p.y - anchorV * h;
            return new RectF(left, top, left + w, top + h);
        }

        void draw(Canvas c, Projection pr, Paint paint) {
            if (!visible || position == null) return;
            RectF r = rect(pr);
            if (icon != null && icon.getBitmap() != null) {
                c.drawBitmap(icon.getBitmap(), r.left, r.top, paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xff3d7cf5);
                c.drawCircle(r.centerX(), r.centerY(), r.width() / 3, paint);
            }
        }
    }

    private final class LineImpl extends Polyline {
        LineImpl(PolylineOptions o) {
            super(o);
        }

        @Override
        protected void changed(boolean removed) {
            lines.remove(this);
            view.invalidate();
        }

        void draw(Canvas c, Projection pr, Paint paint) {
            if (points.size() < 2) return;
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                PointF p = pr.screen(points.get(i));
                if (i == 0) path.moveTo(p.x, p.y);
                else path.lineTo(p.x, p.y);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width);
            paint.setColor(color);
            c.drawPath(path, paint);
        }
    }

    // ---- info window: one at a time, a child view of the MapView above the marker's icon ----

    private void openInfoWindow(MarkerImpl m) {
        closeInfoWindow();
        View v = null;
        if (infoWindowAdapter != null) {
            v = infoWindowAdapter.getInfoWindow(m);
            if (v == null) v = infoWindowAdapter.getInfoContents(m);
        }
        if (v == null) {
            TextView t = new TextView(view.getContext());
            t.setText(m.getSnippet() == null ? m.getTitle() : m.getTitle() + "\n" + m.getSnippet());
            t.setBackgroundColor(Color.WHITE);
            v = t;
        }
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
        v.setOnClickListener(x -> {
            if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(m);
        });
        infoMarker = m;
        infoView = v;
        m.setShown(true);
        view.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        placeInfoWindow();
    }

    private void closeInfoWindow() {
        if (infoMarker == null) return;
        view.removeView(infoView);
        infoMarker.setShown(false);
        infoMarker = null;
        infoView = null;
    }

    private void placeInfoWindow() {
        if (infoMarker == null) return;
        PointF p = getProjection().screen(infoMarker.getPosition());
        infoView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) infoView.getLayoutParams();
        lp.leftMargin = Math.round(p.x - infoView.getMeasuredWidth() / 2f);
        lp.topMargin = Math.round(p.y - infoMarker.anchorV() * infoMarker.iconHeight() - infoView.getMeasuredHeight());
        infoView.setLayoutParams(lp);
    }

    // ---- map type, style, settings, listeners ----

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public void setCustomMapStyle(CustomMapStyleOptions options) {
        customStyle = options;
        view.invalidate();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener l) {
        cameraListener = l;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener l) {
        markerClickListener = l;
    }

    public void setOnMapClickListener(OnMapClickListener l) {
        mapClickListener = l;
    }

    public void setOnMapTouchListener(OnMapTouchListener l) {
        touchListener = l;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener l) {
        myLocationListener = l;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) {
        infoWindowClickListener = l;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // ---- my location ----

    public void setMyLocationStyle(MyLocationStyle style) {
        // Only the style's type is read, in onFix; this stub draws no my-location icon, whereas
        // the AMap SDK shows one at the fix.
        locationStyle = style;
    }

    /** The last fix, or null before the first one. */
    public Location getMyLocation() {
        return myLocation;
    }

    /**
     * Enabling listens to every enabled provider; the newest last-known fix is delivered on the
     * main looper. With style type 1 the first fix after enabling centres the camera on it.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == locationEnabled) return;
        locationEnabled = enabled;
        LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            if (enabled) {
                centreOnFix = true;
                locationListener = this::onFix;
                Location last = null;
                for (String p : lm.getProviders(true)) {
                    Location l = lm.getLastKnownLocation(p);
                    if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
                    if (!LocationManager.PASSIVE_PROVIDER.equals(p)) {
                        lm.requestLocationUpdates(p, 1000, 0, locationListener, Looper.getMainLooper());
                    }
                }
                Location first = last;
                if (first != null) main.post(() -> {
                    if (locationEnabled && myLocation == null) onFix(first);
                });
            } else if (locationListener != null) {
                lm.removeUpdates(locationListener);
                locationListener = null;
            }
        } catch (SecurityException e) {
            // No location permission: no fix, as on a device.
        }
    }

    private void onFix(Location l) {
        myLocation = l;
        if (myLocationListener != null) myLocationListener.onMyLocationChange(l);
        if (centreOnFix) {
            centreOnFix = false;
            if (locationStyle.getMyLocationType() == 1) {
                moveCamera(CameraUpdateFactory.newLatLng(new LatLng(l.getLatitude(), l.getLongitude())));
            }
        }
    }

    // ---- drawing, screenshot, touch ----

    void draw(Canvas c) {
        c.drawColor(mapType == MAP_TYPE_SATELLITE ? 0xff3e4a3c
                : customStyle != null && customStyle.isEnable() ? 0xffdde3ea : 0xfff2efe9);
        Projection pr = getProjection();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (LineImpl l : lines) l.draw(c, pr, paint);
        List<MarkerImpl> sorted = new ArrayList<>(markers);
        sorted.sort((a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        for (MarkerImpl m : sorted) m.draw(c, pr, paint);
    }

    /** Draws the map layer into a bitmap of the map's size and hands it over on the main looper. */
    public void getMapScreenShot(OnMapScreenShotListener listener) {
        Bitmap b = Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(b));
        main.post(() -> {
            listener.onMapScreenShot(b);
            listener.onMapScreenShot(b, 1);
        });
    }

    /**
     * Every event goes to the OnMapTouchListener. A drag pans the camera (when scroll gestures are
     * on) with onCameraChange, and onCameraChangeFinish on release. A tap hits the topmost visible
     * marker icon under it (OnMarkerClickListener; when that is absent or returns false the info
     * window opens), else calls OnMapClickListener with the point's LatLng.
     */
    boolean touch(MotionEvent e) {
        if (touchListener != null) touchListener.onTouch(e);
        float x = e.getX(), y = e.getY();
        // Only a one-finger drag and a tap are handled; the AMap SDK also zooms on pinch and
        // double tap when zoom gestures are on, which this stub ignores.
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancelAnimation();
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                    dragging = true;
                }
                if (dragging && uiSettings.scrollGestures) {
                    Projection pr = getProjection();
                    setCamera(new CameraPosition(pr.latLng(pr.cx - (x - lastX), pr.cy - (y - lastY)), camera.zoom, camera.tilt, camera.bearing));
                    cameraChanged(false);
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging) tap(x, y);
                else if (uiSettings.scrollGestures) cameraChanged(true);
                break;
            default:
                break;
        }
        return true;
    }

    private void tap(float x, float y) {
        Projection pr = getProjection();
        MarkerImpl hit = null;
        for (MarkerImpl m : markers) {
            if (m.isVisible() && m.getPosition() != null && m.rect(pr).contains(x, y)
                    && (hit == null || m.getZIndex() >= hit.getZIndex())) hit = m;
        }
        if (hit != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(hit)) hit.showInfoWindow();
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(pr.latLng(x, y));
        }
    }

    void destroy() {
        cancelAnimation();
        setMyLocationEnabled(false);
        closeInfoWindow();
    }
}
