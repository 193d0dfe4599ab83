/*
 * Tests the mine section of the user tab: the travels list with its drafts, footprint and create
 * entries and travel deletion, the footprint map's counts, style and icon, and the monthly blog
 * grid. Each test signs in afresh in content() with two blogs at different places. It opens
 * screens through UserPages.open, which clicks a view and follows to the expected activity, and
 * checks the results both on screen and through synchronous calls to MS_Server.
 */
package cn.cyvinex.mappy.page_user;

import static cn.cyvinex.mappy.page_user.UserPages.blog;
import static cn.cyvinex.mappy.page_user.UserPages.open;
import static cn.cyvinex.mappy.page_user.UserPages.shows;
import static cn.cyvinex.mappy.page_user.UserPages.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import backend.PublishApi.Post;
import backend.Store;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Blog_Detail_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_My_Footprint_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_My_Time_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_My_World_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_Travel_Draft_Activity;
import host.Host;

/** The sections of my content: my travels, my footprint map, my blogs by month. */
@RunWith(RobolectricTestRunner.class)
public class MS_Mine_FragmentTest {
    private Store.User me;
    /**
     * Created before each test; tests attach travels to them or shift their creation time.
     */
    private Post b1, b2;

    @Before
    public void content() throws Exception {
        me = UserPages.signIn("Ann");
        b1 = blog(me, 31.23, 121.47, "外滩");
        b2 = blog(me, 30.25, 120.15, "西湖");
    }

    @Test
    public void myTravelsAndDeleting() throws Exception {
        // Each travel holds one of the two blogs.
        Post gone = UserPages.travel(me, "江南", b1), kept = UserPages.travel(me, "杭州", b2);
        Activity world = open(UserPages.userTab(), R.id.ms_user_mine_frag_world_btn, MS_My_World_Activity.class);
        ListView list = world.findViewById(R.id.ms_title_xlist_view);
        assertTrue(Host.waitFor(() -> Host.texts(world).contains("江南") && Host.texts(world).contains("杭州"), 10000));
        // The title's 草稿 opens the drafts; the header the footprint map and the create dialog.
        open(world, R.id.ms_title_bar_commit_custom_view, MS_Travel_Draft_Activity.class);
        open(world, R.id.my_wordle_trip, MS_My_Footprint_Activity.class);
        world.findViewById(R.id.world_rel_ms_project_).performClick();
        // The view ms_create_travel_dailog_mutile being shown confirms the create dialog opened;
        // it is then dismissed so that later dialogs become the latest.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.ms_create_travel_dailog_mutile).isShown());
        ShadowDialog.getLatestDialog().dismiss();

        // Deleted elsewhere meanwhile: the server refuses and the card stays.
        assertTrue(MS_Server.ser.delete_publish_item(me.ms_token, gone.id).execute().isSuccessful());
        delete(list, "江南");
        assertTrue(toast("删除失败"));
        delete(list, "杭州");
        assertTrue(toast("删除成功"));
        // After the screen's delete, the backend no longer holds the kept travel.
        assertNull(UserPages.publish().post(kept.id));
        assertTrue(Host.waitFor(() -> !Host.texts(world).contains("杭州"), 10000));
    }

    /** Long-presses the card of that travel and confirms "删除旅迹". */
    private static void delete(ListView list, String title) {
        // Only direct children of the list, the rows, are matched, and the row's title must equal
        // the given text.
        UserPages.find(list, v -> v.getParent() == list && title.equals(UserPages.text(v, R.id.ms_travel_card_title))).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("删除旅迹", Shadows.shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void footprintMapStyleAndIcon() throws Exception {
        Activity world = open(UserPages.userTab(), R.id.ms_user_mine_frag_world_btn, MS_My_World_Activity.class);
        Activity map = open(world, R.id.my_wordle_trip, MS_My_Footprint_Activity.class);
        // Two blogs give two points; both were made on the same day, which gives one day.
        assertTrue(shows(map, R.id.ms_my_footprint_points, "2"));
        assertEquals("1", UserPages.text(map.getWindow().getDecorView(), R.id.ms_my_footprint_days));

        map.findViewById(R.id.ms_title_bar_commit_img_btn).performClick();
        GridView styles = ShadowDialog.getLatestDialog().findViewById(R.id.ms_my_footprint_map_style);
        // The style grid fills asynchronously with four entries.
        assertTrue(Host.waitFor(() -> styles.getAdapter().getCount() == 4, 10000));
        // Position 1 with id 1, which the test expects to store the style_aurora URL.
        styles.performItemClick(null, 1, 1);
        assertTrue(toast("提交设置成功"));
        ShadowDialog.getLatestDialog().findViewById(R.id.ms_my_footprint_icon_red_room).performClick();
        // Polls the server until the chosen icon's key is saved.
        assertTrue(Host.waitFor(() -> "world_icons_Momebts1".equals(position().get("icon_key").getAsString()), 10000));
        assertEquals(UserPages.publish().styleUrl("style_aurora"), position().get("map_style_url").getAsString());
    }

    private JsonObject position() {
        // The checked exceptions of execute() are wrapped so that position() can be called inside
        // the lambdas passed to Host.waitFor.
        try {
            return MS_Server.ser.get_my_position_list(me.ms_token, "android").execute().body().getAsJsonObject("ms_content");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void myBlogsByMonth() throws Exception {
        // Forty days is 3456000000 ms, beyond int range, hence the long literal first. Forty days
        // is longer than any month, so b1 falls in an earlier month than b2.
        b1.created -= 40L * 24 * 3600 * 1000;
        Activity time = open(UserPages.userTab(), R.id.ms_user_mine_frag_time_btn, MS_My_Time_Activity.class);
        RecyclerView grid = time.findViewById(R.id.ms_title_recycler_view);
        // At least two cells, one per month.
        assertTrue(Host.waitFor(() -> grid.getChildCount() >= 2, 10000));
        SimpleDateFormat month = new SimpleDateFormat("yyyy年MM月");
        // Newest month first; each cell's tag is the MS_Publish whose type holds the month label.
        assertEquals(month.format(new Date(b2.created)), ((MS_Publish) grid.getChildAt(0).getTag()).type);
        assertEquals(month.format(new Date(b1.created)), ((MS_Publish) grid.getChildAt(1).getTag()).type);
        // A month cell opens the blog detail.
        open(time, grid.getChildAt(0), MS_Blog_Detail_Activity.class);
    }
}
