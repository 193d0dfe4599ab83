/*
 * Drives the app's plan screens end to end under Robolectric: each test makes its data through the
 * app's own server calls or the shared backend, reaches a screen by tapping through from launch,
 * acts as a user would, then checks both the views and the stored plan JSON. The static helpers
 * chain together: mine() leads to detail(), which leads to edit(), each waiting on the main looper
 * until the screen has loaded. next() and back() stand in for the system's activity start and
 * result delivery. Every wait goes through waitFor, which advances the main looper's clock so
 * delayed posts and camera moves run.
 */
package cn.cyvinex.mappy.page_plan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.JsonObject;

import okhttp3.MultipartBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.PlanApi;
import backend.PublishApi;
import backend.Store;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_PlanItem;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.page_user.activity.MS_My_Plans_Activity;
import cn.cyvinex.mappy.root.MainActivity;
import host.Host;

/** Plan jobs Pl1-Pl11, from the app's start through the user tab, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MS_Plan_Edit_ActivityTest {
    /** The stand-in keeps its data for the whole run: each test has its own users. */
    private static int users;
    /**
     * Signed in fresh for each test by signIn(); me owns the plans made here and bob authors the
     * posts used in the favourite and nearby-post tests.
     */
    private Store.User me, bob;
    private PublishApi posts;

    /**
     * Runs before each test. It bumps the counter by two, so each test gets two phone numbers no
     * earlier test has used, as long as the counter keeps its value between tests.
     */
    @Before
    public void signIn() {
        // Worked numbers: on the first test users becomes 2, so me is 13700002 and bob is
        // 13700003; on the next test they are 13700004 and 13700005.
        me = Host.signedIn("1370000" + (users += 2), "Ann");
        // Reads users without changing it, so bob takes the odd number just above me's even one.
        bob = Host.boot().store.signIn("1370000" + (users + 1));
        bob.name = "Bob";
        posts = PublishApi.of(Host.boot());
    }

    // ---------------------------------------------------------------- reaching the screens

    /** Launch, MainActivity, user tab: the Mine page with its plan row. */
    private static Activity mine() {
        // Host.follow hands back the activity started from the launch activity, with 10000 as its
        // limit; the next line fails the test if the app did not reach MainActivity.
        Activity main = Host.follow(Host.launch(), 10000);
        assertEquals(MainActivity.class, main.getClass());
        main.findViewById(R.id.ms_main_user).performClick();
        // The plan count text being present and non-empty is the sign that the user tab has loaded
        // my plans. Tests that count cards or rows rely on this wait having happened first.
        assertTrue(waitFor(() -> main.findViewById(R.id.ms_user_mine_frag_plan_num_text) != null
                && text(main, R.id.ms_user_mine_frag_plan_num_text).length() > 0));
        return main;
    }

    /** Mine, then the plan's card: the plan detail once it has loaded. */
    private static Activity detail(String title) {
        Activity main = mine();
        RecyclerView cards = main.findViewById(R.id.ms_user_mine_frag_plan_recycler_view);
        assertTrue(waitFor(() -> cards.getChildCount() > 0));
        // Clicks every card whose title matches, so duplicate titles would each get a click. Only
        // cards attached as children are checked, so the plan must be among the first cards shown.
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (title.equals(text(cards.getChildAt(i), R.id.ms_mine_plan_card_title))) cards.getChildAt(i).performClick();
        }
        // The detail activity is taken as loaded only once its views show the title, because the
        // plan arrives asynchronously after the activity starts.
        Activity d = next(main, MS_Plan_Detail_Activity.class);
        assertTrue(waitFor(() -> Host.texts(d).contains(title)));
        return d;
    }

    /** Detail, then its edit button: the plan editor with its day list. */
    private static Activity edit(String title) {
        Activity d = detail(title);
        d.findViewById(R.id.ms_title_bar_commit_img_btn).performClick();
        Activity e = next(d, MS_Plan_Edit_Activity.class);
        // The editor counts as ready once its list has at least one row; a plan with no stops
        // still shows its day-1 header.
        assertTrue(waitFor(() -> rows(e).getChildCount() > 0));
        return e;
    }

    private static Activity next(Activity from, Class<?> type) {
        // Fails the test with a class mismatch if tapping started some other screen, so each step
        // of the path is checked.
        Activity a = Host.follow(from, 5000);
        assertEquals(type, a.getClass());
        return a;
    }

    /** As Android does: the finished activity's result goes to the one that started it. */
    private static void back(Activity child, Activity parent) {
        // Robolectric does not return results on its own. This waits for the child to call
        // finish(), then hands its result code and data to the parent.
        assertTrue(waitFor(child::isFinishing));
        ShadowActivity s = Shadows.shadowOf(child);
        // The child's own intent is passed as the request it answers, which lets the parent's
        // onActivityResult receive the request code it used to start the child.
        Shadows.shadowOf(parent).receiveResult(child.getIntent(), s.getResultCode(), s.getResultIntent());
    }

    private static ListView rows(Activity edit) {
        return edit.findViewById(R.id.ms_plan_edit_item_list_view);
    }

    /** The editor's row whose title (stop) or day text (header) is the text. */
    private static View row(Activity edit, String title) {
        ListView list = rows(edit);
        // Only attached children are searched, so a row scrolled out of view is not found. The
        // error lists every text the editor shows, to help diagnose the failure.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (title.equals(text(v, R.id.ms_plan_item_title)) || title.equals(text(v, R.id.ms_plan_item_hand_day_text))) return v;
        }
        throw new AssertionError("no row " + title + " in " + Host.texts(edit));
    }

    private static String text(Object in, int id) {
        // Accepts an Activity, a Dialog or a View; any other object fails the cast to View.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id)
                : in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
        // Null when the id is not in that view tree, which lets callers compare with equals()
        // without a null check. A view found under the id must be a TextView.
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /** Identifiers of the posts a list shows, in its order. */
    private static List<String> shown(RecyclerView list) {
        List<String> ids = new ArrayList<>();
        // Reads the adapter's data rather than its child views, so off-screen posts count too and
        // the order is the adapter's.
        for (Object post : ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData()) ids.add(((MS_Publish) post).identifier);
        return ids;
    }

    /** The card of a post in a list of posts (each card holds its post as tag), scrolled into view. */
    private static View card(RecyclerView list, String post) {
        // Scrolling first makes sure the card is laid out; the lookup below then matches the card
        // by its tag, not by its position.
        list.scrollToPosition(shown(list).indexOf(post));
        // One-element array so the lambda can store the match; a local variable captured by a
        // lambda cannot be assigned.
        View[] card = new View[1];
        assertTrue(waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                Object tag = list.getChildAt(i).getTag();
                // Scans every child and keeps the last card tagged with the post.
                if (tag instanceof MS_Publish && ((MS_Publish) tag).identifier.equals(post)) card[0] = list.getChildAt(i);
            }
            return card[0] != null;
        }));
        return card[0];
    }

    private static boolean toast(String text) {
        // Only the most recent toast counts: if a later toast replaces the expected one before a
        // poll, the wait keeps failing until its limit.
        return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits as a user does: the main looper runs, and its clock moves on (camera moves, delayed redraws). */
    private static boolean waitFor(BooleanSupplier condition) {
        return Host.waitFor(() -> {
            // Robolectric's paused looper runs nothing on its own. Each poll moves its clock 20 ms
            // and runs what falls due, so delayed redraws and animations get their turn between
            // checks.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        }, 10000);
    }

    private static void clickRow(AdapterView<?> list, int position) {
        assertTrue(waitFor(() -> list.getChildCount() > position));
        // Waits for the row to exist first, because list children appear only after a layout pass.
        // The position also serves as the item id.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    // ---------------------------------------------------------------- data made through the app's API

    private String plan(String title) throws Exception {
        // Creates the plan through the same server interface the app uses and returns the new
        // identifier read from ms_content.
        return MS_Server.ser.post_plan(me.ms_token, title).execute().body().getAsJsonObject("ms_content").get("identifier").getAsString();
    }

    /** A stop of the plan after the stop "after" (or first), as the item editor posts it. */
    private String stop(String plan, String after, int day, String build, double lat, double lon, String quote) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("build", build);
        if (quote != null) params.put("quote", quote);
        // With no "after", the plan's own identifier is sent as the predecessor, which puts the
        // stop first. The arguments go to post_item as longitude, then latitude.
        return MS_Server.ser.post_item(me.ms_token, plan, lon, lat, after == null ? plan : after, day, params).execute()
                .body().getAsJsonObject("ms_content").get("identifier").getAsString();
    }

    private static JsonObject stored(String plan) {
        // Reads the backend's record directly, bypassing the app; listAndDeleteMyPlans expects
        // null here once the plan is deleted.
        return PlanApi.of(Host.boot()).planJson(plan);
    }

    private static JsonObject storedStop(String plan, int index) {
        // Index into the stored items array, in the plan's stored order across all days;
        // reorderAndDeleteStops depends on this order.
        return stored(plan).getAsJsonArray("items").get(index).getAsJsonObject();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void createAPlanAndAnEmptyNameIsRefused() {
        Activity main = mine();
        // A new user has no plans, so the empty-state panel and its create button show.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ms_user_mine_frag_plan_none).getVisibility());
        main.findViewById(R.id.ms_user_mine_frag_plan_none_btn).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        EditText name = add.findViewById(R.id.plan_name);
        // Whitespace only: the dialog must treat a trimmed-empty name as missing, show its toast
        // and stay open.
        name.setText("  ");
        add.findViewById(R.id._dialog_project_establish).performClick();
        assertTrue(toast("计划名称不能为空"));
        assertTrue(add.isShowing());

        name.setText("北京三日");
        add.findViewById(R.id._dialog_project_establish).performClick();
        assertTrue(waitFor(() -> !add.isShowing()));
        // The count turns to 1 and the card appears only after the server has answered and the
        // Mine page has refreshed, so both need waits.
        assertTrue(waitFor(() -> "1".equals(text(main, R.id.ms_user_mine_frag_plan_num_text))));
        assertTrue(waitFor(() -> Host.texts(main).contains("北京三日")));
        assertEquals(View.GONE, main.findViewById(R.id.ms_user_mine_frag_plan_none).getVisibility());
    }

    /**
     * Deletes one of two plans from the My Plans list through its long-press dialog, then checks
     * that the other plan remains and the deleted one is gone from the store.
     */
    @Test
    public void listAndDeleteMyPlans() throws Exception {
        String gone = plan("上海一日");
        plan("杭州两日");
        Activity main = mine();
        main.findViewById(R.id.ms_user_mine_frag_plan_btn).performClick();
        Activity list = next(main, MS_My_Plans_Activity.class);
        assertTrue(waitFor(() -> Host.texts(list).containsAll(Arrays.asList("上海一日", "杭州两日"))));

        ListView plans = list.findViewById(R.id.ms_my_plan_list_view);
        int at = -1;
        for (int i = 0; i < plans.getChildCount(); i++) {
            if ("上海一日".equals(text(plans.getChildAt(i), R.id.plan_title))) at = i;
        }
        // Calls the long-click listener directly with the row found by title, the way the list
        // would on a real long press.
        plans.getOnItemLongClickListener().onItemLongClick(plans, plans.getChildAt(at), at, plans.getItemIdAtPosition(at));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("删除计划", Shadows.shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(toast("删除成功"));
        assertTrue(waitFor(() -> !Host.texts(list).contains("上海一日")));
        assertTrue(Host.texts(list).contains("杭州两日"));
        // The plan is gone from the backend, not just hidden from the list.
        assertEquals(null, stored(gone));
    }

    /**
     * Two stops on day 1 should give two cards and two map markers. The edit button shows because
     * the viewer owns the plan.
     */
    @Test
    public void viewAPlanWithItsRouteAndStopCards() throws Exception {
        String p = plan("北京一日");
        String a = stop(p, null, 1, "天安门广场", 39.903179, 116.397700, null);
        stop(p, a, 1, "故宫博物院", 39.916345, 116.397155, null);
        Activity d = detail("北京一日");
        RecyclerView cards = d.findViewById(R.id.trip_recycler);
        assertTrue(waitFor(() -> cards.getChildCount() == 2));
        assertTrue(Host.texts(d).containsAll(Arrays.asList("天安门广场", "故宫博物院", "Day 1")));
        AMap map = ((MapView) d.findViewById(R.id.trip_map)).getMap();
        assertTrue(waitFor(() -> map.getMapScreenMarkers().size() == 2));
        assertEquals(View.VISIBLE, d.findViewById(R.id.ms_title_bar_commit_img_btn).getVisibility());

        d.findViewById(R.id.img_details).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        // The info dialog reports the stop count (2) and the day count (1) for the plan built
        // above.
        assertEquals("2", text(info, R.id.ms_plan_detail_dailog_location_number_text));
        assertEquals("1", text(info, R.id.ms_plan_detail_dailog_day_text));
    }

    /**
     * The plan is deleted on the server after the Mine page has listed it, so the detail screen
     * opens with nothing loaded. A tap on the map must then leave the activity running.
     */
    @Test
    public void tapTheMapOfAPlanThatDidNotLoad() throws Exception {
        String p = plan("已删除");
        Activity main = mine();
        RecyclerView cards = main.findViewById(R.id.ms_user_mine_frag_plan_recycler_view);
        assertTrue(waitFor(() -> cards.getChildCount() > 0));
        // Deleted elsewhere while the Mine page still shows it: the detail never loads.
        assertTrue(MS_Server.ser.Delete_plan(me.ms_token, p).execute().isSuccessful());
        cards.getChildAt(0).performClick();
        Activity d = next(main, MS_Plan_Detail_Activity.class);
        MapView map = d.findViewById(R.id.trip_map);
        long t = SystemClock.uptimeMillis();
        // A down and up at the same point make a plain tap, which the detail's map click handling
        // receives.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse(d.isFinishing());
    }

    /**
     * Opening and cancelling the title dialog with no change must upload nothing; a later real
     * change to title, remark and cover must upload once. The single toast counted at the end
     * proves both.
     */
    @Test
    public void editTitleRemarkAndCoverOnlyWhenChanged() throws Exception {
        String p = plan("旧名字");
        Activity e = edit("旧名字");
        e.findViewById(R.id.ms_plan_edit_title_btn).performClick();
        Dialog title = ShadowDialog.getLatestDialog();
        title.cancel();
        // Runs the cancel's callbacks before the dialog is reopened, so any upload from the first
        // cancel would already have shown its toast.
        ShadowLooper.idleMainLooper();
        // The dialog variable from the first opening is reused, so the button shows that same
        // Dialog again.
        e.findViewById(R.id.ms_plan_edit_title_btn).performClick();
        ((EditText) title.findViewById(R.id.ms_plan_edit_title_text)).setText("新名字");
        ((EditText) title.findViewById(R.id.ems_plan_edit_remark_text)).setText("带上相机");
        // The cover: the gallery answers with a picture, the crop app writes the cropped file.
        title.findViewById(R.id.ms_plan_edit_title_page_img).performClick();
        // The cover pick leaves the app: first the gallery via ACTION_PICK, then the crop
        // activity. Each is answered by hand with receiveResult.
        Intent pick = Shadows.shadowOf(e).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Shadows.shadowOf(e).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = Shadows.shadowOf(e).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9};
        // The crop intent's "output" extra is the file the editor reads the cover from, so the
        // test writes the image bytes there before reporting success.
        Files.write(new File(((Uri) crop.getParcelableExtra("output")).getPath()).toPath(), jpeg);
        Shadows.shadowOf(e).receiveResult(crop, Activity.RESULT_OK, null);
        title.cancel();
        assertTrue(toast("更新成功"));
        // Counts every toast since the test began; a second one would mean the unchanged first
        // cancel also uploaded.
        assertEquals("only the changed plan is uploaded", 1, ShadowToast.shownToastCount());

        JsonObject s = stored(p);
        assertEquals("新名字", s.get("title").getAsString());
        assertEquals("带上相机", s.get("remark").getAsString());
        // The cover stored under title_page must be exactly the bytes written to the crop output.
        assertTrue(Arrays.equals(jpeg, Host.boot().store.readFile(s.get("title_page").getAsString())));
    }

    /**
     * The day count is kept between 1 and 99. The minus button is off at 1 and the plus button off
     * at 99, and typed values above the range snap to 99.
     */
    @Test
    public void editDaysAndStartDateWithinTheBounds() throws Exception {
        String p = plan("长假");
        Activity e = edit("长假");
        e.findViewById(R.id.ms_plan_edit_date_btn).performClick();
        Dialog date = ShadowDialog.getLatestDialog();
        EditText days = date.findViewById(R.id.ms_plan_edit_date_num_text);
        View add = date.findViewById(R.id.ms_plan_edit_date_add_btn), remove = date.findViewById(R.id.ms_plan_edit_date_remove_btn);
        assertFalse("one day is the least", remove.isEnabled());
        // Typing 150 is rewritten to 99 by the field itself, and reaching the maximum disables the
        // add button.
        days.setText("150");
        assertEquals("99", days.getText().toString());
        assertFalse("99 days is the most", add.isEnabled());
        // Clearing first so that "2" is entered on its own. The field then accepts 2, and one add
        // click gives 3.
        days.setText("");
        days.setText("2");
        assertEquals("2", days.getText().toString());
        add.performClick();
        assertEquals("3", days.getText().toString());
        date.findViewById(R.id.ms_plan_edit_date_select_btn).performClick();
        date.cancel();
        assertTrue(toast("更新成功"));
        // After the upload the editor's list rebuilds with a header for day 3.
        assertTrue(waitFor(() -> Host.texts(e).contains("第3天")));

        JsonObject s = stored(p);
        assertEquals(3, s.get("days").getAsInt());
        // from_day is in seconds; the select button must have stored a start close to the current
        // time, within an hour.
        assertTrue(Math.abs(s.get("from_day").getAsLong() - System.currentTimeMillis() / 1000) < 3600);
    }

    /**
     * Picks a map style, a line colour and a width in the style dialog, then checks the stored
     * key, the download URL the backend gives for that key, the colour and the width.
     */
    @Test
    public void editRouteStyle() throws Exception {
        String p = plan("夜游");
        Activity e = edit("夜游");
        e.findViewById(R.id.ms_plan_edit_style_btn).performClick();
        Dialog style = ShadowDialog.getLatestDialog();
        clickRow(style.findViewById(R.id.ms_plan_edit_style_mapStyle_list), 1);
        clickRow(style.findViewById(R.id.ms_plan_edit_style_line_coloer_list), 0);
        style.findViewById(R.id.ms_travel_line_width_3).performClick();
        // The style applies once its file has downloaded.
        assertTrue(waitFor(() -> ((MS_Plan_Edit_Activity) e).plan.map_style_key != null));
        style.cancel();
        assertTrue(toast("更新成功"));

        JsonObject s = stored(p);
        assertEquals("style_aurora", s.get("map_style_key").getAsString());
        assertEquals(posts.styleUrl("style_aurora"), s.get("map_style_url_android").getAsString());
        // The colour chosen at row 0 and the width from the _3 button are stored as these exact
        // integers.
        assertEquals(1752220, s.get("color").getAsInt());
        assertEquals(6, s.get("lineWidth").getAsInt());
    }

    /**
     * The new-stop path: a day header's add button, then search in the locate screen, the chosen
     * result confirmed, then the item editor with remark and icon, then create.
     */
    @Test
    public void addAStopFromASearchedPlace() throws Exception {
        String p = plan("看故宫");
        Activity e = edit("看故宫");
        row(e, "第1天").findViewById(R.id.ms_plan_item_hand_add_img).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ms_plan_item_add_dialog_new).performClick();
        Activity locate = next(e, MS_Plan_Locate_Activity.class);
        ((SearchView) locate.findViewById(R.id.keyWord)).setQuery("故宫", false);
        ListView found = locate.findViewById(R.id.ms_plan_edit_item_list_view);
        assertTrue(waitFor(() -> Host.texts(locate).contains("故宫博物院")));
        clickRow(found, 0);
        AMap map = ((MapView) locate.findViewById(R.id.ms_locate_map)).getMap();
        // Picking a result moves the map camera to it. The confirm button reads that target, so
        // the test waits until the camera has settled at the place's latitude.
        assertTrue(waitFor(() -> Math.abs(map.getCameraPosition().target.latitude - 39.916345) < 1e-6));
        locate.findViewById(R.id.ms_title_bar_commit_text_btn).performClick();
        // The locate result goes back to the editor, which then opens the item editor with the
        // chosen place.
        back(locate, e);

        Activity item = next(e, MS_Plan_Item_Edit_Activity.class);
        ((EditText) item.findViewById(R.id.ms_plan_item_edit_remark)).setText("午门进");
        item.findViewById(R.id.ms_plan_item_edit_icon_img_btn).performClick();
        AlertDialog icons = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("选择地点类型", Shadows.shadowOf(icons).getTitle().toString());
        // The fifth icon in the picker is stored as the icon_id asserted below.
        icons.findViewById(R.id.ms_select_item_icon_5).performClick();
        item.findViewById(R.id.ms_title_bar_commit_text_btn).performClick();
        assertTrue(toast("创建成功"));
        back(item, e);
        assertTrue(waitFor(() -> Host.texts(e).contains("故宫博物院")));

        JsonObject s = storedStop(p, 0);
        assertEquals("故宫博物院", s.get("build").getAsString());
        assertEquals("午门进", s.get("remark").getAsString());
        assertEquals("poi_icon_food", s.get("icon_id").getAsString());
        // Added from day 1's header, so the stop belongs to day 1.
        assertEquals(1, s.get("at_day").getAsInt());
        assertEquals(116.397155, s.get("lon").getAsDouble(), 1e-6);
    }

    /**
     * Opens an existing stop from its row, changes its remark and moves it with a new search. The
     * item editor shows the picked place before saving, and saving stores the new name and
     * latitude.
     */
    @Test
    public void editAStop() throws Exception {
        String p = plan("改地点");
        stop(p, null, 1, "天安门广场", 39.903179, 116.397700, null);
        Activity e = edit("改地点");
        row(e, "天安门广场").findViewById(R.id.ms_plan_item_img).performClick();
        Activity item = next(e, MS_Plan_Item_Edit_Activity.class);
        // The item editor shows an edit title rather than a create title when it is opened on an
        // existing stop.
        assertTrue(Host.texts(item).contains("编辑"));
        ((EditText) item.findViewById(R.id.ms_plan_item_edit_remark)).setText("早去");
        item.findViewById(R.id.ms_plan_item_edit_locate_btn).performClick();
        Activity locate = next(item, MS_Plan_Locate_Activity.class);
        ((SearchView) locate.findViewById(R.id.keyWord)).setQuery("天坛", false);
        assertTrue(waitFor(() -> Host.texts(locate).contains("天坛公园")));
        clickRow(locate.findViewById(R.id.ms_plan_edit_item_list_view), 0);
        AMap map = ((MapView) locate.findViewById(R.id.ms_locate_map)).getMap();
        assertTrue(waitFor(() -> Math.abs(map.getCameraPosition().target.latitude - 39.882171) < 1e-6));
        locate.findViewById(R.id.ms_title_bar_commit_text_btn).performClick();
        // This time the locate result goes to the item editor, which started the locate screen,
        // not to the plan editor.
        back(locate, item);
        assertEquals("天坛公园", text(item, R.id.ms_plan_item_edit_build_text));
        item.findViewById(R.id.ms_title_bar_commit_text_btn).performClick();
        assertTrue(toast("编辑成功"));
        back(item, e);
        assertTrue(waitFor(() -> Host.texts(e).contains("天坛公园")));

        JsonObject s = storedStop(p, 0);
        assertEquals("天坛公园", s.get("build").getAsString());
        assertEquals("早去", s.get("remark").getAsString());
        assertEquals(39.882171, s.get("lat").getAsDouble(), 1e-6);
    }

    /**
     * Drags a day-1 stop onto day 2 and then deletes another stop. Both changes must reach the
     * stored order, days and count.
     */
    @Test
    public void reorderAndDeleteStops() throws Exception {
        String p = plan("两天");
        // Sets the plan to two days through the app's edit call, so the day-2 stop below has a day
        // to belong to.
        assertTrue(MS_Server.ser.edit_plan(me.ms_token, new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("identifier", p).addFormDataPart("days", "2").build()).execute().isSuccessful());
        String a = stop(p, null, 1, "天安门广场", 39.903179, 116.397700, null);
        String b = stop(p, a, 1, "故宫博物院", 39.916345, 116.397155, null);
        stop(p, b, 2, "颐和园", 39.999982, 116.275461, null);
        Activity e = edit("两天");

        // Drag the first stop onto the second day's header: it becomes the first stop of day 2.
        ListView list = rows(e);
        assertTrue(row(e, "天安门广场").performLongClick());
        // During a drag the dragged stop leaves the adapter. Header 1, two stops, header 2 and one
        // stop make five rows, which drop to four.
        assertTrue(waitFor(() -> list.getCount() == 4));
        View day2 = row(e, "第2天");
        // The drop point is half the header's width across and 50 density-scaled pixels below the
        // middle of the day-2 header.
        float x = day2.getWidth() / 2f, y = day2.getTop() + day2.getHeight() / 2f + 50 * e.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        // Two moves, one pixel apart, then the release there, are needed to drop the dragged stop.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + 1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y + 1, 0));
        // After the drop, the order is header 1, the palace stop, header 2, the square stop, then
        // the day-2 stop. So the square becomes stored item 1 with day 2, and row 3 of the list.
        assertTrue(waitFor(() -> "天安门广场".equals(storedStop(p, 1).get("build").getAsString())));
        assertEquals(2, storedStop(p, 1).get("at_day").getAsInt());
        assertEquals("故宫博物院", storedStop(p, 0).get("build").getAsString());
        assertEquals("天安门广场", ((MS_PlanItem) list.getItemAtPosition(3)).build);

        row(e, "故宫博物院").findViewById(R.id.ms_plan_item_delete_btn).performClick();
        // Deleting the palace stop leaves header 1, header 2 and two stops: four rows and two
        // stored items, with the square now first.
        assertTrue(waitFor(() -> list.getCount() == 4 && !Host.texts(e).contains("故宫博物院")));
        assertEquals(2, stored(p).get("items_num").getAsInt());
        assertEquals("天安门广场", storedStop(p, 0).get("build").getAsString());
    }

    /**
     * A long press released without any move must put the stop back where it was, in the list and
     * in the store.
     */
    @Test
    public void aLongPressReleasedInPlaceMovesNothing() throws Exception {
        String p = plan("原地");
        String a = stop(p, null, 1, "天安门广场", 39.903179, 116.397700, null);
        stop(p, a, 1, "故宫博物院", 39.916345, 116.397155, null);
        Activity e = edit("原地");
        ListView list = rows(e);
        assertTrue(row(e, "故宫博物院").performLongClick());
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        // The dragged row comes back on release, so the three rows of header and two stops return.
        assertTrue(waitFor(() -> list.getCount() == 3));
        assertEquals("故宫博物院", ((MS_PlanItem) list.getItemAtPosition(2)).build);
        assertEquals("故宫博物院", storedStop(p, 1).get("build").getAsString());
    }

    /**
     * Adds a stop from a favourited post. The selector starts with the one post already
     * favourited; favouriting a second from the more-posts list must show up when the selector
     * comes back; then the picked post's id, preview and position go into the new stop.
     */
    @Test
    public void addAStopFromAFavouritePost() throws Exception {
        PublishApi.Post liked = posts.createBlog(bob, 39.903, 116.398, "升旗仪式");
        PublishApi.Post hot = posts.createBlog(bob, 39.99, 116.27, "昆明湖");
        assertTrue(MS_Server.ser.put_favorites(me.ms_token, liked.id).execute().isSuccessful());
        String p = plan("收藏之旅");
        Activity e = edit("收藏之旅");
        row(e, "第1天").findViewById(R.id.ms_plan_item_hand_add_img).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ms_plan_item_add_dialog_faver).performClick();
        Activity select = next(e, MS_Faver_Selector_Activity.class);
        RecyclerView grid = select.findViewById(R.id.ms_title_recycler_view);
        assertTrue(waitFor(() -> shown(grid).size() == 1));
        View ok = select.findViewById(R.id.ms_title_bar_commit_text_btn);
        // The confirm button stays off until a post is picked.
        assertFalse("nothing selected yet", ok.isEnabled());

        // Find more: the hot list, where another post is favourited; back, the selector has both.
        select.findViewById(R.id.ms_plan_faver_gotu_world).performClick();
        Activity more = next(select, MS_Plan_Add_More_Faver_activity.class);
        RecyclerView hotList = more.findViewById(R.id.ms_title_recycler_view);
        assertTrue(waitFor(() -> shown(hotList).size() >= 2));
        card(hotList, hot.id).findViewById(R.id.ms_blog_carc_m_faver).performClick();
        // The favourite is sent to the server when the card's button is tapped; the wait holds
        // until the post's favourites include me.
        assertTrue(waitFor(() -> hot.favorites.contains(me.identifier)));
        // finish() is called by hand because back() only waits for the activity to finish and then
        // delivers its result.
        more.finish();
        back(more, select);
        // The selector reloads my favourites on return, so it now shows both posts.
        assertTrue(waitFor(() -> shown(grid).size() == 2));

        // Tapping a card's image selects its post, which turns the confirm button on.
        card(grid, liked.id).findViewById(R.id.ms_blog_faver_img).performClick();
        assertTrue(ok.isEnabled());
        ok.performClick();
        back(select, e);
        Activity item = next(e, MS_Plan_Item_Edit_Activity.class);
        // The item editor arrives already filled from the post, so creating needs no further
        // input.
        item.findViewById(R.id.ms_title_bar_commit_text_btn).performClick();
        assertTrue(toast("创建成功"));

        JsonObject s = storedStop(p, 0);
        assertEquals(liked.id, s.get("quote").getAsString());
        // The stop's preview is the post's first preview, matched by p_url.
        assertEquals(liked.previews.get(0).get("p_url").getAsString(), s.getAsJsonObject("preview").get("p_url").getAsString());
        assertEquals(39.903, s.get("lat").getAsDouble(), 1e-9);
    }

    /**
     * The stop quotes a post that lies farther off than another post. The stop's page must list
     * the quoted post first, include the nearby post and leave out the one several degrees of
     * latitude away.
     */
    @Test
    public void viewAStopAndThePostsAroundIt() throws Exception {
        PublishApi.Post quoted = posts.createBlog(bob, 39.95, 116.40, "远一点的那条");
        PublishApi.Post near = posts.createBlog(bob, 39.9035, 116.3980, "就在旁边");
        PublishApi.Post far = posts.createBlog(bob, 31.24, 121.49, "上海的");
        String p = plan("看帖子");
        // The quoted post's id goes in as the stop's quote parameter.
        stop(p, null, 1, "天安门广场", 39.903179, 116.397700, quoted.id);
        Activity d = detail("看帖子");
        RecyclerView cards = d.findViewById(R.id.trip_recycler);
        assertTrue(waitFor(() -> cards.getChildCount() == 1));
        // The card's image, not the card itself, opens the stop's detail.
        cards.getChildAt(0).findViewById(R.id.ms_plan_scroll_item_image).performClick();
        Activity stop = next(d, MS_Plan_Item_Detail_Activity.class);
        assertEquals("天安门广场", text(stop, R.id.ms_plan_item_build_text));
        RecyclerView around = stop.findViewById(R.id.ms_title_recycler_view);
        // Nearby posts load asynchronously; at least the quoted and the near one must appear.
        assertTrue(waitFor(() -> shown(around).size() >= 2));
        List<String> shown = shown(around);
        assertEquals(quoted.id, shown.get(0));
        assertTrue(shown.contains(near.id));
        assertFalse(shown.contains(far.id));

        card(around, quoted.id).findViewById(R.id.ms_blog_carc_m_faver).performClick();
        assertTrue(waitFor(() -> quoted.favorites.contains(me.identifier)));
        // The favourite must be visible both on the post itself and in my favourites list from the
        // backend.
        assertTrue(posts.favoritesOf(me.identifier).contains(quoted));
    }
}
