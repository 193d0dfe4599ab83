/*
 * Drives the circle map screen, which opens from the circle detail screen, and the manager screen
 * behind its title button, with Robolectric against the backend that MS_Server.ser reaches. Before
 * each test, signIn signs in a new user and creates a circle. Each test then seeds routes (plans
 * with stops) or places through the server API, so the screens load that data when they open. The
 * helpers chain: map() opens the map, manager() opens the manager, places() moves the manager to
 * its second page, and list() takes a page's recycler. Assertions read the stored records back
 * through CircleApi, PublishApi and CircleScreens.stored.
 */
package cn.cyvinex.mappy.page_circle.activity;

import static cn.cyvinex.mappy.page_circle.CircleScreens.circle;
import static cn.cyvinex.mappy.page_circle.CircleScreens.detail;
import static cn.cyvinex.mappy.page_circle.CircleScreens.answer;
import static cn.cyvinex.mappy.page_circle.CircleScreens.dialog;
import static cn.cyvinex.mappy.page_circle.CircleScreens.forResult;
import static cn.cyvinex.mappy.page_circle.CircleScreens.next;
import static cn.cyvinex.mappy.page_circle.CircleScreens.row;
import static cn.cyvinex.mappy.page_circle.CircleScreens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

import backend.CircleApi;
import backend.PublishApi;
import backend.Store;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.page_circle.CircleScreens;
import cn.cyvinex.mappy.page_create.create_activity.MS_Publish_Blogs_Activity;
import cn.cyvinex.mappy.page_plan.activity.MS_Plan_Locate_Activity;
import host.Host;

/** Circle map, routes and places: Ci14, Ci15, Ci16, from the app's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MS_Circle_Map_ActivityTest {
    /**
     * Static, so it keeps counting across the tests in this class. Each test therefore gets a
     * distinct sign-in and its own circle and place names. For example, the third test signs in
     * with "13940003" and creates circle "登山队3".
     */
    private static int users;
    private Store.User me;
    /**
     * name is the circle's name, id is the circle's identifier, and spot is the title used for a
     * place.
     */
    private String name, id, spot;

    @Before
    public void signIn() throws Exception {
        // The += runs before the concatenation, so the first test already uses suffix 1.
        me = Host.signedIn("1394000" + (users += 1), "Ann");
        name = "登山队" + users;
        spot = "观景台" + users;
        // Keeps the new circle's identifier, which the server calls and stored(id) lookups below
        // need.
        id = circle(me, name, "户外", 0);
    }

    /** A place of my circle, as the create screen sends it. */
    private void place(String title, double lon, double lat) throws Exception {
        // The extra fields travel beside title and coordinates; this type value is the one that
        // ownerCreatesAPlace... later expects for the 景点 choice.
        Map<String, String> more = new HashMap<>();
        more.put("p_type", "poi_serve_icon_scenicspot");
        more.put("remark", "看日落的好地方");
        more.put("address", "香山");
        // Arguments go longitude first, then latitude, the reverse of LatLng's order used later.
        assertTrue(MS_Server.ser.create_circle_poi(me.ms_token, id, title, lon, lat, more).execute().isSuccessful());
    }

    private Activity map() {
        Activity d = detail(name);
        View mapBtn = d.findViewById(R.id.ms_circle_detail_map_btn);
        // Checking visibility first makes a hidden map button fail here, before the click and
        // next() are attempted.
        assertEquals(View.VISIBLE, mapBtn.getVisibility());
        mapBtn.performClick();
        // Returns the activity of that class which the click started from the detail screen.
        return next(d, MS_Circle_Map_Activity.class);
    }

    /** My plan with stops at the points (lon, lat, ...), named title0, title1, ...; its identifier. */
    private String plan(String title, double... lonLat) throws Exception {
        // Creates an empty plan. at starts as the plan's own identifier, so the first stop is
        // chained to the plan itself.
        String plan = MS_Server.ser.post_plan(me.ms_token, title).execute().body()
                .getAsJsonObject("ms_content").get("identifier").getAsString(), at = plan;
        // Reads the varargs in longitude/latitude pairs, so their count must be even; an odd count
        // reads past the array. For example, (116.30, 39.99, 116.31, 39.98) makes stops title0 and
        // title1.
        for (int i = 0; i < lonLat.length; i += 2) {
            Map<String, Object> more = new HashMap<>();
            more.put("build", title + i / 2);
            // Each stop is posted after the previous one, and at becomes its identifier, which
            // fixes the stops' order.
            at = MS_Server.ser.post_item(me.ms_token, plan, lonLat[i], lonLat[i + 1], at, 1, more).execute().body()
                    .getAsJsonObject("ms_content").get("identifier").getAsString();
        }
        // Returns the plan's identifier, not the last stop's.
        return plan;
    }

    /** The map's title edit button: the manager, on its 路线 (routes) page. */
    private static Activity manager(Activity map) {
        // On the map screen, the title bar's image button opens the manager.
        map.findViewById(R.id.ms_title_bar_commit_img_btn).performClick();
        return next(map, MS_Circle_Manager_Activity.class);
    }

    /** The manager on its 信息 (places) page. */
    private Activity places(Activity map) {
        Activity manager = manager(map);
        ((ViewPager) manager.findViewById(R.id.ms_title_viewpager)).setCurrentItem(1);
        // The condition never becomes true, so this only lets the pager settle on page 1 before
        // list() reads its fragment.
        Host.waitFor(() -> false, 300);
        return manager;
    }

    /** The list of the manager's page 0 (路线) or 1 (信息). */
    private static RecyclerView list(Activity manager, int page) {
        // Relies on the fragment manager listing the pager's pages in page order.
        Fragment f = ((FragmentActivity) manager).getSupportFragmentManager().getFragments().get(page);
        return f.getView().findViewById(R.id.ms_title_recycler_view);
    }

    @Test
    public void ownerAttachesAndDetachesOneOfHisRoutes() throws Exception {
        // No coordinates are given, so this route has no stops.
        String route = plan("环湖骑行" + users);
        RecyclerView routes = list(manager(map()), 0);
        // The first tap attaches the route: it must appear in the stored circle's plans and its
        // row must show the check mark.
        row(routes, "环湖骑行" + users).performClick();
        assertTrue(Host.waitFor(() -> CircleScreens.stored(id).plans.contains(route), 5000));
        assertTrue(Host.waitFor(() -> row(routes, "环湖骑行" + users).findViewById(R.id.ms_circle_manager_plan_item_check_btn)
                .getVisibility() == View.VISIBLE, 5000));
        // A second tap on the same row detaches the route. The row is looked up again each time
        // because the list may have rebound its views.
        row(routes, "环湖骑行" + users).performClick();
        assertTrue(Host.waitFor(() -> CircleScreens.stored(id).plans.isEmpty(), 5000));
        assertTrue(Host.waitFor(() -> row(routes, "环湖骑行" + users).findViewById(R.id.ms_circle_manager_plan_item_check_btn)
                .getVisibility() == View.INVISIBLE, 5000));
    }

    @Test
    public void managerShowsItsRoutesAgainWhenTheScreenIsRecreated() throws Exception {
        plan("环湖骑行" + users);
        Activity map = map();
        map.findViewById(R.id.ms_title_bar_commit_img_btn).performClick();
        // Takes a controller for the manager rather than the bare activity, so the test can
        // recreate it.
        ActivityController<MS_Circle_Manager_Activity> manager = CircleScreens.controlled(map, MS_Circle_Manager_Activity.class);
        // row() is called only for its check that the route's row is present.
        row(list(manager.get(), 0), "环湖骑行" + users);
        // As after a rotation: Android builds the screen and its pages again from the saved state.
        row(list(manager.recreate().get(), 0), "环湖骑行" + users);
    }

    @Test
    public void mapShowsTheChosenRouteAndItsStopsOpen() throws Exception {
        // Attaches two routes: the first has two stops and the second has one. The stop counts
        // asserted below tell them apart.
        for (String p : new String[]{plan("环湖骑行", 116.30, 39.99, 116.31, 39.98), plan("胡同漫步", 116.40, 39.93)}) {
            assertTrue(MS_Server.ser.put_circle_plans(me.ms_token, id, p).execute().isSuccessful());
        }
        Activity map = map();
        TextView title = map.findViewById(R.id.ms_title_bar_title_text);
        RecyclerView stops = map.findViewById(R.id.trip_recycler);
        // The map first shows the first attached route.
        assertTrue(Host.waitFor(() -> "环湖骑行".equals(title.getText().toString()), 5000));
        assertEquals(2, stops.getAdapter().getItemCount());
        title.performClick();
        ListView chooser = dialog().findViewById(R.id.ms_circle_map_plan_select_dialog_listview);
        // getView builds a row for position 1 so the click can pass it; position 1 is the second
        // route.
        chooser.performItemClick(chooser.getAdapter().getView(1, null, chooser), 1, 1);
        assertTrue(Host.waitFor(() -> "胡同漫步".equals(title.getText().toString()), 5000));
        assertEquals(1, stops.getAdapter().getItemCount());
        // Stops are named title plus index, so the one stop of 胡同漫步 is 胡同漫步0.
        row(stops, "胡同漫步0").findViewById(R.id.ms_plan_scroll_item_image).performClick();
        Activity stop = next(map, MS_Poi_Detail_Activity.class);
        assertTrue(Host.texts(stop).contains("胡同漫步0"));
    }

    @Test
    public void ownerCreatesAPlaceOnceNameTypeRemarkAndLocationAreSet() {
        Activity manager = places(map());
        // On the places page, the manager's title button must be visible, because it is the way to
        // create a place.
        assertEquals(View.VISIBLE, manager.findViewById(R.id.ms_title_bar_commit_img_btn).getVisibility());
        manager.findViewById(R.id.ms_title_bar_commit_img_btn).performClick();
        Activity create = next(manager, MS_Poi_Create_Activity.class);
        View save = create.findViewById(R.id.ms_title_bar_commit_text_btn);
        ((EditText) create.findViewById(R.id.ms_poi_create_name_text)).setText("观");
        ((EditText) create.findViewById(R.id.ms_poi_create_remark_text)).setText("看日落的好地方");
        RecyclerView types = create.findViewById(R.id.ms_poi_create_type_listview);
        create.findViewById(R.id.ms_poi_create_type_btn).performClick();
        row(types, "景点").performClick();
        create.findViewById(R.id.ms_poi_create_location_btn).performClick();
        // The location button must start the locate screen for a result. The test then answers it
        // with an address and coordinates.
        Intent locate = forResult(create);
        assertEquals(MS_Plan_Locate_Activity.class.getName(), locate.getComponent().getClassName());
        answer(create, locate,
                new Intent().putExtra("address", "香山").putExtra("lat", 39.99).putExtra("lon", 116.19));
        // A one-character title is not enough.
        assertFalse(save.isEnabled());
        ((EditText) create.findViewById(R.id.ms_poi_create_name_text)).setText(spot);
        assertTrue(save.isEnabled());
        save.performClick();
        assertTrue(toast(spot + "创建成功"));
        assertTrue(create.isFinishing());
        // Finds the new place in the backend by its title to check every field that was sent.
        CircleApi.Poi p = CircleApi.of(Host.boot()).pois.values().stream().filter(x -> x.title.equals(spot)).findFirst().get();
        assertEquals("poi_serve_icon_scenicspot", p.p_type);
        assertEquals("香山", p.address);
        assertEquals(39.99, p.lat, 1e-9);
        assertEquals(116.19, p.lon, 1e-9);
    }

    @Test
    public void ownerEditsAPlaceOnlyWhenChangedAndDeletesIt() throws Exception {
        place(spot, 116.19, 39.99);
        Activity manager = places(map());
        RecyclerView list = list(manager, 1);
        row(list, spot).performClick();
        Activity edit = next(manager, MS_Poi_Edit_Activity.class);
        View update = edit.findViewById(R.id.ms_title_bar_commit_text_btn);
        // Update stays disabled until a field differs from the stored place.
        assertFalse(update.isEnabled());
        ((EditText) edit.findViewById(R.id.ms_poi_create_remark_text)).setText("日出也好看");
        assertTrue(update.isEnabled());
        update.performClick();
        assertTrue(toast(spot + "更新成功"));
        CircleApi.Poi p = CircleApi.of(Host.boot()).pois.values().stream().filter(x -> x.title.equals(spot)).findFirst().get();
        assertEquals("日出也好看", p.remark);
        // Only the remark was changed, so the address must be kept.
        assertEquals("香山", p.address);

        // A long press on the row asks whether to delete that place.
        row(list, spot).performLongClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认删除" + spot + "?", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the manager no longer shows the place, then checks that it is gone from the
        // backend too.
        assertTrue(Host.waitFor(() -> !Host.texts(manager).contains(spot), 5000));
        assertNull(CircleApi.of(Host.boot()).pois.get(p.identifier));
    }

    @Test
    public void ownerOpensAPlaceSavedWithoutARemark() throws Exception {
        // No remark key is sent, so the place is stored without a remark.
        Map<String, String> more = new HashMap<>();
        more.put("p_type", "poi_serve_icon_scenicspot");
        more.put("address", "香山");
        assertTrue(MS_Server.ser.create_circle_poi(me.ms_token, id, spot, 116.19, 39.99, more).execute().isSuccessful());
        Activity manager = places(map());
        row(list(manager, 1), spot).performClick();
        Activity edit = next(manager, MS_Poi_Edit_Activity.class);
        // Opening a place that has no remark must not count as a change, so update stays disabled.
        assertFalse(edit.findViewById(R.id.ms_title_bar_commit_text_btn).isEnabled());
    }

    @Test
    public void and16MapShowsThePlaceWhichOpensNavigatesAndTakesAPost() throws Exception {
        // Longitude 116.40 and latitude 39.91; LatLng below takes them in the reverse order.
        place(spot, 116.40, 39.91);
        Activity map = map();
        MapView mapView = map.findViewById(R.id.trip_map);
        LatLng at = new LatLng(39.91, 116.40);
        // Markers are added once the circle's places load, so the test waits for at least one.
        assertTrue(Host.waitFor(() -> !mapView.getMap().getMapScreenMarkers().isEmpty(), 5000));
        // A tap on the place's marker opens its info window; a tap on that opens the place.
        Point p = mapView.getMap().getProjection().toScreenLocation(at);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form one tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // Takes the info window as the map view's last child.
        View window = mapView.getChildAt(mapView.getChildCount() - 1);
        assertTrue(Host.texts(map).contains(spot));
        window.performClick();
        Activity place = next(map, MS_Poi_Detail_Activity.class);
        assertTrue(Host.texts(place).containsAll(java.util.Arrays.asList(spot, "香山", "看日落的好地方")));

        // Installs a package under that name so the navigation dialog can offer its route option.
        PackageInfo amap = new PackageInfo();
        amap.packageName = "com.autonavi.minimap";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(amap);
        place.findViewById(R.id.ms_plan_item_build_icon).performClick();
        dialog().findViewById(R.id.ms_nav_to_gaode).performClick();
        String route = shadowOf(place).getNextStartedActivity().getData().toString();
        // Double 116.40 prints as "116.4", which is why the expected text is dlon=116.4.
        assertTrue(route, route.startsWith("androidamap://route?") && route.contains("dlat=39.91&dlon=116.4"));

        // A post started from the place must carry the circle's identifier, the place's title and
        // its latitude.
        place.findViewById(R.id.ms_circle_poi_item_add_blog).performClick();
        Activity create = next(place, MS_Publish_Blogs_Activity.class);
        ((EditText) create.findViewById(R.id.ms_create_blog_edit_text)).setText("山顶见");
        create.findViewById(R.id.ms_title_bar_commit_text_btn).performClick();
        assertTrue(toast("发布成功"));
        PublishApi.Post post = PublishApi.of(Host.boot()).postsOf(me.identifier).get(0);
        assertEquals(id, post.circle_id);
        assertEquals(spot, post.build);
        assertEquals(39.91, post.lat, 1e-9);
    }
}
