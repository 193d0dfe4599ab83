/*
 * Exercises the map tab of the main screen against an in-process backend and the AMap library.
 * Setup clears the backend's posts and signs in two users. One user authors every post made
 * through post(); the one signed in through Host is the user whose settings the style test checks.
 * openMap launches the app, switches to the map tab and caches the map view's parent as page and
 * its AMap. touch, tap, click and markers all rely on those fields, so each test must call openMap
 * first. Posts appear as markers after a fetch, which tests trigger by dragging, a location fix or
 * a region pick. shows() waits for a marker that carries a given post.
 */
package cn.cyvinex.mappy.page_map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import backend.PublishApi;
import backend.Store;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.models.MS_map_blog;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Search_Activity;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Travel_Detail_Activity;
import cn.cyvinex.mappy.utils.Utils;
import host.Host;

/** The map tab of MainActivity, through the AMap stand-in and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MS_map_fragTest {
    /** Where the AMap stand-in's camera starts. */
    private static final double LAT = 39.90865, LON = 116.39751;
    private PublishApi pub;
    private Store.User bob, ann;
    /**
     * Set by openMap and, after recreation, by the test itself; page and map always belong to this
     * activity.
     */
    private Activity main;
    private View page;
    private AMap map;

    @Before
    public void signIn() {
        Backend backend = Host.boot();
        pub = PublishApi.of(backend);
        // The stand-in lives as long as the sandbox: each test starts with no posts on the map.
        pub.posts.clear();
        // Signed in directly on the store and named afterwards; this user authors every post().
        bob = backend.store.signIn("13900000051");
        bob.name = "Bob";
        ann = Host.signedIn("13900000052", "Ann");
    }

    private void openMap(boolean locationAllowed) {
        // Granting before launch means the map does not need to ask; without it the app requests
        // the permission, which one test answers by hand.
        if (locationAllowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = Host.follow(Host.launch(), 10000);
        main.findViewById(R.id.ms_main_world).performClick();
        MapView view = main.findViewById(R.id.map);
        // Callout, buttons and compass are all looked up under this parent of the map view.
        page = (View) view.getParent();
        map = view.getMap();
    }

    private String post(double lat, double lon) throws IOException {
        // Creates a blog at the given spot for the post author and returns its id for shows() and
        // the backend lookups.
        return pub.createBlog(bob, lat, lon, "Bob的动态").id;
    }

    private List<Marker> markers() {
        return map.getMapScreenMarkers();
    }

    /** The app attaches a marker's post right after adding it on a worker thread: a marker without one yet is passed over. */
    private boolean shows(String id) {
        return Host.waitFor(() -> markers().stream().anyMatch(m -> m.getObject() != null && id.equals(((MS_map_blog) m.getObject()).identifier)), 10000);
    }

    private void touch(int action, float x, float y) {
        // Down and up get the same timestamp and go straight to the map view, skipping any parent
        // that might intercept them.
        long now = SystemClock.uptimeMillis();
        page.findViewById(R.id.map).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * A 30 px horizontal drag, enough to move the camera and start a fetch of nearby posts.
     */
    private void drag() {
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_MOVE, 130, 200);
        touch(MotionEvent.ACTION_UP, 130, 200);
    }

    private void tap(Marker m) {
        // Projects the marker's position to screen pixels; the touch lands 10 px above that point.
        Point p = map.getProjection().toScreenLocation(m.getPosition());
        touch(MotionEvent.ACTION_DOWN, p.x, p.y - 10);
        touch(MotionEvent.ACTION_UP, p.x, p.y - 10);
    }

    private void click(int id) {
        page.findViewById(id).performClick();
    }

    private static void idle(long millis) {
        // Advances the main looper clock by the given time, running every task that falls due.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** The device's handle on the main screen: Host.start built it through a controller, which its shadow keeps. */
    private ActivityController<? extends Activity> device() {
        // Reads the shadow's private field named controller by reflection; the call fails if that
        // field is absent.
        return ReflectionHelpers.getField(shadowOf(main), "controller");
    }

    private String calloutName() {
        TextView name = page.findViewById(R.id.map_callout_user_name);
        // Returns null once no callout is inflated under the page, which the close checks rely on.
        return name == null ? null : name.getText().toString();
    }

    private void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        // The fix uses the GPS provider and the current time.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    @Test
    public void draggedMapShowsNearbyPostsAsMarkers() throws Exception {
        // A post 0.01 degrees north-east of where the camera starts.
        String near = post(LAT + 0.01, LON + 0.01);
        openMap(false);
        drag();
        assertTrue(shows(near));
        // A marker appears once its preview came through Glide: a 40 dp card with a 6 px border and 12 px shadow.
        assertEquals(Utils.dip2px(main, 40) + 36, ((MS_map_blog) markers().get(0).getObject()).def.getWidth());
    }

    @Test
    public void fetchesAtMostOncePerThreeSeconds() throws Exception {
        String first = post(LAT, LON);
        openMap(false);
        drag();
        assertTrue(shows(first));
        // Added after the first fetch, so only a second fetch can show it.
        String second = post(LAT + 0.01, LON);
        drag();
        // A drag inside three seconds of the last fetch does not fetch again: after 1500 ms there
        // is still one marker.
        assertFalse(Host.waitFor(() -> markers().size() > 1, 1500));
        // Moving the looper clock past three seconds lets the next drag fetch.
        idle(3000);
        drag();
        assertTrue(shows(second));
    }

    @Test
    public void tappedMarkerOpensItsCalloutAndMapTapClosesIt() throws Exception {
        String id = post(LAT, LON);
        openMap(false);
        drag();
        assertTrue(shows(id));
        tap(markers().get(0));
        assertTrue(Host.waitFor(() -> page.findViewById(R.id.map_callout_user_name) != null
                && "Bob".equals(((TextView) page.findViewById(R.id.map_callout_user_name)).getText().toString()), 10000));
        // Opening the callout counted one view on the post.
        assertEquals(1, pub.post(id).check_times);
        // The travel strip stays hidden for a post that belongs to no travel.
        assertEquals(View.GONE, page.findViewById(R.id.map_callout_subview_layout).getVisibility());

        // A tap near the left edge, away from the marker, closes the callout.
        touch(MotionEvent.ACTION_DOWN, 5, 300);
        touch(MotionEvent.ACTION_UP, 5, 300);
        Host.waitFor(() -> true, 0);
        assertNull(page.findViewById(R.id.map_callout_user_name));
    }

    @Test
    public void calloutComesBackWithItsPostAfterTheMainScreenIsRecreated() throws Exception {
        String id = post(LAT, LON);
        openMap(false);
        drag();
        assertTrue(shows(id));
        tap(markers().get(0));
        assertTrue(Host.waitFor(() -> "Bob".equals(calloutName()), 10000));
        // As after a rotation: the fragment manager puts the callout back into the new screen.
        main = device().recreate().get();
        // page must be looked up again in the new screen, or later lookups would search the old
        // view tree.
        page = (View) main.findViewById(R.id.map).getParent();
        assertTrue(Host.waitFor(() -> "Bob".equals(calloutName()), 10000));
        // A map tap still closes it.
        drag();
        assertTrue(shows(id));
        touch(MotionEvent.ACTION_DOWN, 5, 300);
        touch(MotionEvent.ACTION_UP, 5, 300);
        Host.waitFor(() -> true, 0);
        assertNull(calloutName());
    }

    @Test
    public void calloutWhoseScreenIsDestroyedBeforeItsDetailsCameLoadsNothing() throws Exception {
        String id = post(LAT, LON);
        openMap(false);
        drag();
        assertTrue(shows(id));
        tap(markers().get(0));
        // The screen goes away at once; pausing runs the callout's transaction, which asks for the details.
        device().pause().stop().destroy();
        assertTrue(main.isDestroyed());
        // The answer would reach the main thread by now: nothing may be loaded into the destroyed screen.
        Host.waitFor(() -> false, 1500);
    }

    @Test
    public void locateMeCentresOnTheFixAndCompassTurnsNorth() throws Exception {
        String early = post(31.23, 121.47);
        openMap(true);
        // The compass is hidden while the bearing is 0.
        assertEquals(View.GONE, page.findViewById(R.id.ms_map_compass_view).getVisibility());
        // The first fix centres the map on it, which fetches.
        fix(31.23, 121.47);
        assertTrue(shows(early));
        String added = post(31.235, 121.475);
        // Moves away to zoom 8; the 3000 ms idle clears the fetch limit so locate-me may fetch
        // again.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LON), 8));
        idle(3000);
        click(R.id.map_btn_right_down);
        idle(250);
        assertEquals(13, map.getCameraPosition().zoom, 0);
        assertEquals(31.23, map.getCameraPosition().target.latitude, 1e-6);
        assertTrue(shows(added));

        // A 90-degree bearing shows the compass; clicking it turns north and hides it again.
        map.moveCamera(CameraUpdateFactory.changeBearing(90));
        assertEquals(View.VISIBLE, page.findViewById(R.id.ms_map_compass_view).getVisibility());
        click(R.id.ms_map_compass_view);
        idle(250);
        assertEquals(0, map.getCameraPosition().bearing, 0);
        assertEquals(View.GONE, page.findViewById(R.id.ms_map_compass_view).getVisibility());
    }

    @Test
    public void refusedLocationPermissionShowsToastAndLocateMeStays() {
        openMap(false);
        // The request comes from openMap(false); the test answers it with a denial by hand.
        int code = shadowOf(main).getLastRequestedPermission().requestCode;
        main.onRequestPermissionsResult(code, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("未开启定位权限,请手动到设置去开启权限", ShadowToast.getTextOfLatestToast());
        click(R.id.map_btn_right_down);
        idle(250);
        // After the refusal, locate-me leaves the camera where it started.
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void regionPickerMovesTheMapAndFetches() throws Exception {
        String tokyo = post(35.69, 139.69);
        openMap(false);
        click(R.id.map_btn_left_down);
        // While the region picker is open, the locate-me button is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.map_btn_right_down).getVisibility());
        NumberPicker countries = page.findViewById(R.id.options1);
        countries.setValue(1);
        // NumberPicker.setValue does not notify the listener, so the change is passed to it
        // directly.
        shadowOf(countries).getOnValueChangeListener().onValueChange(countries, 0, 1);
        idle(250);
        assertEquals(35.689487, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(139.691706, map.getCameraPosition().target.longitude, 1e-6);
        assertTrue(shows(tokyo));

        click(R.id.map_btn_left_down);
        // A second click removes the picker and shows locate-me again.
        assertNull(page.findViewById(R.id.options1));
        assertEquals(View.VISIBLE, page.findViewById(R.id.map_btn_right_down).getVisibility());
    }

    @Test
    public void styleDialogSwitchesToSatelliteAndSavesLocationSharing() {
        openMap(false);
        click(R.id.ms_title_bar_commit_img_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View share = dialog.findViewById(R.id.map_setting_switch_1);
        // The sharing switch turns on once the saved settings load.
        assertTrue(Host.waitFor(((Checkable) share)::isChecked, 5000));
        share.performClick();
        // Turning it off saves show_my_location as false for the signed-in user.
        assertTrue(Host.waitFor(() -> !pub.settings(ann).get("show_my_location").getAsBoolean(), 5000));

        // The second style image switches to satellite and closes the dialog.
        dialog.findViewById(R.id.map_setting_img_2).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(AMap.MAP_TYPE_SATELLITE, map.getMapType());
        ImageView layers = page.findViewById(R.id.ms_title_bar_commit_img_btn);
        // The layer button shows its highlighted icon while satellite is on.
        assertEquals(R.mipmap.nav_icon_layer_hl, shadowOf(layers.getDrawable()).getCreatedFromResId());

        // A style after the satellite layer gives the normal map back.
        click(R.id.ms_title_bar_commit_img_btn);
        ImageView style = ShadowDialog.getLatestDialog().findViewById(R.id.map_setting_img_1);
        Drawable placeholder = style.getDrawable();
        // The styles have come once their thumbnails start loading in place of the layout's pictures.
        assertTrue(Host.waitFor(() -> style.getDrawable() != placeholder, 5000));
        style.performClick();
        assertEquals(AMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    public void styleTappedBeforeTheStylesCameKeepsTheDialog() {
        openMap(false);
        click(R.id.ms_title_bar_commit_img_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.map_setting_img_1).performClick();
        // Tapped before the styles load, the image leaves the dialog open.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void calloutTravelStripOpensTheTravel() throws Exception {
        String id = post(LAT, LON);
        // A travel that contains the post, so its callout shows the travel strip.
        String travel = pub.createTravel(bob, "Bob的旅迹", pub.post(id)).id;
        openMap(false);
        drag();
        assertTrue(shows(id));
        tap(markers().get(0));
        assertTrue(Host.waitFor(() -> page.findViewById(R.id.map_callout_subview_layout) != null, 5000));
        View strip = page.findViewById(R.id.map_callout_subview_layout);
        // The strip must be visible and laid out before its centre can be computed.
        assertTrue(Host.waitFor(() -> strip.getVisibility() == View.VISIBLE && strip.getHeight() > 0, 10000));
        // A finger on the strip, through the callout as a device hands it on: the image tiles lie under it.
        View callout = page.findViewById(R.id.map_callout_root);
        long now = SystemClock.uptimeMillis();
        // The centre uses the strip's left and top, which are relative to its parent.
        float x = strip.getLeft() + strip.getWidth() / 2f, y = strip.getTop() + strip.getHeight() / 2f;
        callout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows 50 ms after the down event, making a short tap.
        callout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MS_Travel_Detail_Activity.class.getName(), opened.getComponent().getClassName());
        // The detail screen gets the travel's id in the identifier extra.
        assertEquals(travel, opened.getStringExtra("identifier"));
    }

    @Test
    public void navigationOffersOnlyInstalledMapAppsAndStartsItsRoute() throws Exception {
        String id = post(LAT, LON);
        // Sets the place name on the backend's post directly; the second route uses it.
        pub.post(id).build = "天安门";
        // Two map-app packages are installed through the shadow package manager; no third one is.
        for (String app : new String[]{"com.autonavi.minimap", "com.tencent.map"}) {
            PackageInfo installed = new PackageInfo();
            installed.packageName = app;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        }
        openMap(false);
        // The navigation button stays hidden until a marker is chosen.
        assertEquals(View.GONE, page.findViewById(R.id.map_btn_go_nav).getVisibility());
        drag();
        assertTrue(shows(id));
        tap(markers().get(0));
        assertEquals(View.VISIBLE, page.findViewById(R.id.map_btn_go_nav).getVisibility());
        click(R.id.map_btn_go_nav);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The option for the app that is not installed is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.ms_nav_to_baidu).getVisibility());
        dialog.findViewById(R.id.ms_nav_to_gaode).performClick();
        Intent route = shadowOf(main).getNextStartedActivity();
        assertEquals("androidamap", route.getData().getScheme());
        // The coordinates are compared as strings, so the route must write them exactly as
        // String.valueOf does.
        assertEquals(String.valueOf(LAT), route.getData().getQueryParameter("dlat"));
        assertEquals(String.valueOf(LON), route.getData().getQueryParameter("dlon"));
        // The Tencent route goes to the post's place by name.
        click(R.id.map_btn_go_nav);
        ShadowDialog.getLatestDialog().findViewById(R.id.ms_nav_to_tengxun).performClick();
        assertEquals("天安门", shadowOf(main).getNextStartedActivity().getData().getQueryParameter("to"));
    }

    @Test
    public void searchButtonOpensSearch() {
        openMap(false);
        // The cancel slot of this title bar opens search.
        click(R.id.ms_title_bar_cancel);
        assertEquals(MS_Search_Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
