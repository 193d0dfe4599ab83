/*
 * Drives the search screen end to end under Robolectric. Each test seeds posts or the search log,
 * opens the screen from the talks tab through open(), then types into the field and reads the
 * results back from the tab pages that list() finds. open() sets the fields main, search and
 * field, and recreate() replaces the last two, so every helper reads whichever screen is current.
 * The search log lives in the shared preferences file read by logs(), keyed by keyword with a long
 * timestamp as the value, and tests that depend on its content clear it first.
 */
package cn.cyvinex.mappy.page_talks.talke_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import backend.PublishApi;
import backend.Store;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.page_talks.MS_talks_frag;
import cn.cyvinex.mappy.page_talks.Talks;
import cn.cyvinex.mappy.page_talks.talke_adapter.MS_Publish_Adapter;
import cn.cyvinex.mappy.page_talks.talke_fragment.MS_Search_Types_Fragment;
import cn.cyvinex.mappy.root.MainActivity;
import host.Host;

/** Search jobs, opened from the talks tab's title bar. */
@RunWith(RobolectricTestRunner.class)
public class MS_Search_ActivityTest {
    /**
     * The other user, who owns the seeded posts; users() sets it before each test.
     */
    private Store.User bob;
    private PublishApi pub;
    private MainActivity main;
    private Activity search;
    private EditText field;

    /**
     * Runs before every test, so each test starts with the same signed-in user, other user and
     * publishing handle.
     */
    @Before
    public void users() {
        Talks.me("Ann");
        bob = Talks.other("Bob");
        pub = Talks.publish();
    }

    /** Launch, talks tab, the title bar's search button, a tap in the field (on a touch screen nothing has focus at first). */
    private void open() {
        main = Talks.main();
        // Only the talks fragment's title bar holds the search button, so other fragments are
        // skipped.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MS_talks_frag) f.getView().findViewById(R.id.ms_title_bar_cancel).performClick();
        }
        // Waits up to 5000 ms for the activity that the click starts.
        search = Host.follow(main, 5000);
        assertEquals(MS_Search_Activity.class, search.getClass());
        field = search.findViewById(R.id.ms_search_activty_edit_text);
        field.requestFocus();
    }

    /** As after a rotation: the screen is re-created from its saved state, through the controller Host.start built it with. */
    private void recreate() {
        // Reads the shadow's private controller field by reflection; recreate() on it takes the
        // activity through save and restore, and get() returns the new instance.
        ActivityController<? extends Activity> device = ReflectionHelpers.getField(shadowOf(search), "controller");
        search = device.recreate().get();
        // The old EditText belongs to the destroyed activity, so the field must be looked up
        // again.
        field = search.findViewById(R.id.ms_search_activty_edit_text);
    }

    /** The result list of a search tab (0 动态, 1 旅迹, 2 圈子, 3 话题, 4 地点, 5 用户), selected if asked. */
    private RecyclerView list(int tab, boolean select) {
        // If more than one types fragment were attached, the last one found would be used.
        Fragment types = null;
        for (Fragment f : ((MS_Search_Activity) search).getSupportFragmentManager().getFragments()) {
            if (f instanceof MS_Search_Types_Fragment) types = f;
        }
        // With select false the currently shown tab is used, which is tab 0 right after opening.
        if (select) ((TabLayout) types.getView().findViewById(R.id.ms_talks_sub_tablayout)).getTabAt(tab).select();
        // The tab's page comes with the next layout.
        FragmentManager pages = types.getChildFragmentManager();
        // A one-element array lets the lambda store what it finds, since locals that a lambda
        // captures must be effectively final.
        RecyclerView[] list = new RecyclerView[1];
        assertTrue("no search tab " + tab, Host.waitFor(() -> {
            for (Fragment f : pages.getFragments()) {
                // Pages carry a one-based request_param, so tab 4 matches the page with
                // request_param 5. A page whose view is not created yet is skipped until a later
                // poll.
                if (f.getArguments().getInt("request_param") == tab + 1 && f.getView() != null) list[0] = f.getView().findViewById(R.id.ms_title_recycler_view);
            }
            return list[0] != null;
        }, 5000));
        return list[0];
    }

    private static List<String> remarks(RecyclerView list) {
        // Reads the adapter's data rather than the bound rows, so posts scrolled off screen still
        // count.
        return ((MS_Publish_Adapter) list.getAdapter()).getData().stream().map(p -> p.remark).collect(Collectors.toList());
    }

    private static SharedPreferences logs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("map_serach_logs", Context.MODE_PRIVATE);
    }

    @Test
    public void keywordSearchOnlyWithTwoOrMoreCharactersIsLogged() throws Exception {
        // Both remarks share the three-character prefix T19长 and differ after it.
        pub.createBlog(bob, 39.9, 116.4, "T19长城 walk");
        pub.createBlog(bob, 39.9, 116.4, "T19长江 cruise");
        open();
        // The empty field's search, made as the field is focused, lists every post first.
        RecyclerView posts = list(0, false);
        assertTrue(Host.waitFor(() -> !remarks(posts).isEmpty(), 10000));
        field.setText("T19长");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Newest first: the post created second comes first.
        List<String> both = Arrays.asList("T19长江 cruise", "T19长城 walk");
        assertTrue(Host.waitFor(() -> remarks(posts).equals(both), 10000));
        field.setText("T");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A condition that never holds just lets 500 ms pass, so a search wrongly started by the
        // one-character keyword would have had time to land.
        Host.waitFor(() -> false, 500);
        assertEquals("one character is not searched", both, remarks(posts));
        assertFalse("nor logged", logs().contains("T"));
        field.setText("T19长城");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(Host.waitFor(() -> remarks(posts).equals(Arrays.asList("T19长城 walk")), 10000));
        // Only the longer keyword reaches the log.
        assertTrue(logs().contains("T19长城"));
    }

    @Test
    public void recreatedScreenSearchesAndFillsTheFieldFromTheLog() throws Exception {
        pub.createBlog(bob, 39.9, 116.4, "T23 river");
        pub.createBlog(bob, 39.9, 116.4, "T23 lake");
        // One older entry with timestamp 1000 gives the log a known second row after the next
        // search.
        logs().edit().clear().putLong("T23 old", 1000L).commit();
        open();
        // The results pages exist when the screen is re-created, so the pager brings them back.
        list(0, false);
        recreate();
        field.setText("T23 ri");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The pages are looked up again because recreation replaced the fragments.
        RecyclerView posts = list(0, false);
        assertTrue(Host.waitFor(() -> remarks(posts).equals(Arrays.asList("T23 river")), 10000));
        // An empty field shows the log instead of the results.
        field.setText("");
        ListView log = search.findViewById(R.id.ms_search_log_listview);
        // Two rows: the search just logged and the seeded older entry, which sorts second.
        assertTrue(Host.waitFor(() -> log.getAdapter() != null && log.getAdapter().getCount() == 2, 5000));
        assertNotNull(Talks.text(log.getChildAt(1), "T23 old"));
        log.getChildAt(1).performClick();
        assertEquals("T23 old", field.getText().toString());
    }

    @Test
    public void placeTipLocatesTheMainMap() throws Exception {
        open();
        // Typing without an editor action is enough for the place tab to list tips.
        field.setText("西湖");
        RecyclerView places = list(4, true);
        Talks.row(places, "西湖风景名胜区").performClick();
        Talks.bringsMainForward(search);
        // Lets a second of posted main-looper work, such as the camera move, run before the camera
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CameraPosition camera = ((MapView) main.findViewById(R.id.map)).getMap().getCameraPosition();
        assertEquals(30.243, camera.target.latitude, 1e-6);
        assertEquals(120.148, camera.target.longitude, 1e-6);
        assertEquals(13, camera.zoom, 0);
        assertTrue(main.findViewById(R.id.ms_main_world).isSelected());
    }

    @Test
    public void tappingThePlacePinKeepsTheMap() throws Exception {
        open();
        field.setText("西湖");
        Talks.row(list(4, true), "西湖风景名胜区").performClick();
        Talks.bringsMainForward(search);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MapView view = main.findViewById(R.id.map);
        // The first screen marker with no attached object is taken as the place pin.
        Marker pin = view.getMap().getMapScreenMarkers().stream().filter(m -> m.getObject() == null).findFirst().get();
        Point p = view.getMap().getProjection().toScreenLocation(pin.getPosition());
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same moment make a tap, 10 pixels above the pin's projected
        // point.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y - 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y - 10, 0));
        // The navigation button staying GONE is the check that tapping the pin left the map's
        // controls as they were.
        assertEquals(View.GONE, main.findViewById(R.id.map_btn_go_nav).getVisibility());
    }

    @Test
    public void historyKeepsTheNewestEightFillsAndDeletes() {
        // Nine entries valued 1000 to 9000, one more than the eight the log keeps.
        SharedPreferences.Editor e = logs().edit().clear();
        for (int i = 1; i <= 9; i++) e.putLong("T21 word " + i, i * 1000L);
        e.commit();
        open();
        field.requestFocus();
        ListView list = search.findViewById(R.id.ms_search_log_listview);
        // Loading the log drops the entry with the smallest value, 1000, so eight remain.
        assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 8, 5000));
        assertFalse("the oldest is dropped", logs().contains("T21 word 1"));
        // Rows run from the largest value down, so row 0 is word 9 and row 1 is word 8.
        assertNotNull(Talks.text(list.getChildAt(0), "T21 word 9"));
        // The row's image deletes that entry from the preferences and from the list.
        list.getChildAt(1).findViewById(R.id.ms_map_serach_log_img).performClick();
        assertFalse(logs().contains("T21 word 8"));
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 7, 5000));
        list.getChildAt(0).performClick();
        assertEquals("T21 word 9", field.getText().toString());
    }

    @Test
    public void hotTopicsTravelsAndUsers() throws Exception {
        // Fifty followers, twenty-one blogs on one topic and a travel checked 100000 times are
        // seeded so that the user, the topic and the travel are expected in the hot lists.
        for (int i = 0; i < 50; i++) bob.follower.add("fan" + i);
        PublishApi.Post blog = pub.createBlog(bob, 39.9, 116.4, "T22 blog", "T22热门");
        for (int i = 0; i < 20; i++) pub.createBlog(bob, 39.9, 116.4, "T22 more", "T22热门");
        pub.createTravel(bob, "T22 travel", blog).check_times = 100000;
        open();
        // The topic list shows the topic wrapped in # marks.
        assertTrue(Host.waitFor(() -> Talks.text(search.findViewById(R.id.ms_search_main_fragment_topic_list), "#T22热门#") != null, 10000));
        Talks.row(search.findViewById(R.id.ms_search_main_fragment_travel_list), "T22 travel");
        Talks.row(search.findViewById(R.id.ms_search_main_fragment_user_list), "Bob");
        Talks.text(search.findViewById(R.id.ms_search_main_fragment_topic_list), "#T22热门#").performClick();
        Activity topic = Host.follow(search, 5000);
        assertEquals(MS_Talks_Search_topics_activity.class, topic.getClass());
        // The extra carries the bare topic, without the # marks.
        assertEquals("T22热门", topic.getIntent().getStringExtra("topic"));
    }
}
