/*
 * Drives my user tab in Robolectric against the backend Store booted through Host, checking both
 * what each screen shows and the records that Store keeps for the users afterwards. Every test
 * starts from users(): Ann is signed in on the device and Bob already follows her, so her fans
 * list holds exactly him. The helpers follows() and bobsPage() relaunch the app through
 * UserPages.userTab on each call and reach a list or Bob's page by real clicks. Tests shape what
 * the server answers by setting fields such as destroyed or golds directly on the Store.User
 * records, and waits of up to ten seconds cover the app's asynchronous loads.
 */
package cn.cyvinex.mappy.page_user.activity;

import static cn.cyvinex.mappy.page_user.UserPages.blog;
import static cn.cyvinex.mappy.page_user.UserPages.open;
import static cn.cyvinex.mappy.page_user.UserPages.shows;
import static cn.cyvinex.mappy.page_user.UserPages.text;
import static cn.cyvinex.mappy.page_user.UserPages.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import backend.PublishApi;
import backend.Store;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.page_create.create_activity.MS_Complaint_Activity;
import cn.cyvinex.mappy.page_user.UserPages;
import cn.cyvinex.mappy.page_user.dialog.MS_Recharge_Dialog;
import cn.cyvinex.mappy.page_user.dialog.MS_Supporter_Dialog;
import cn.torrazo.msmi.MSMI;
import host.Host;

/**
 * Other users from my user tab: follow lists, a user's page and travels, following, support,
 * blocking and reporting and my block list.
 */
@RunWith(RobolectricTestRunner.class)
public class MS_Person_ActivityTest {
    /**
     * These are the records the backend keeps, so a test reads following, follower, shield_list or
     * golds on them after a click to see what the server saved.
     */
    private Store.User me, bob;
    /**
     * Set by follows() and myBlockList, so it holds the MainActivity of the latest launch.
     */
    private Activity main;

    @Before
    public void users() throws Exception {
        // Ann's token is stored on the device, while Bob exists only on the server; the profile
        // fields set below are what his page later shows.
        me = UserPages.signIn("Ann");
        bob = UserPages.other("Bob");
        bob.about_me = "爱旅行";
        bob.address_country = "日本";
        bob.address_city = "东京";
        // Bob following Ann is what puts him in her fans list, which bobsPage and most tests open
        // first.
        assertTrue(MS_Server.ser.put_follow(bob.ms_token, me.identifier).execute().isSuccessful());
    }

    /** User tab, my fans (or the people I follow): the list. */
    private Activity follows(int button) {
        // Each call relaunches the app, so the second list in myFansAndFollowingFollowBack is
        // opened from a fresh MainActivity.
        main = UserPages.userTab();
        // Fans and following are both shown by MS_MyFollowee_Activity; the button clicked decides
        // which list it loads.
        Activity list = open(main, button, MS_MyFollowee_Activity.class);
        ListView rows = list.findViewById(R.id.ms_title_list_view);
        // Rows arrive from an asynchronous load, so at least one must be laid out before row() can
        // read it.
        assertTrue(Host.waitFor(() -> rows.getChildCount() > 0, 10000));
        return list;
    }

    /**
     * Only the first row is read; Bob is the only other user, so each list holds at most him.
     */
    private static View row(Activity list) {
        return ((ListView) list.findViewById(R.id.ms_title_list_view)).getChildAt(0);
    }

    /** Bob's page, opened by his name in my fans. */
    private Activity bobsPage() {
        Activity fans = follows(R.id.ms_user_info_bar_fans_btn);
        // The tap goes to the name view inside the row, which is what opens the user page.
        Activity page = open(fans, row(fans).findViewById(R.id.followee_name), MS_Person_Activity.class);
        // Seeing Bob's name proves the profile request finished before a test reads any other
        // field.
        assertTrue(shows(page, R.id.ms_user_info_bar_name, "Bob"));
        return page;
    }

    @Test
    public void myFansAndFollowingFollowBack() {
        Activity fans = follows(R.id.ms_user_info_bar_fans_btn);
        assertTrue(Host.texts(fans).containsAll(Arrays.asList("我的粉丝", "Bob")));
        View button = row(fans).findViewById(R.id.followee_off_no);
        // Not activated yet because Ann does not follow Bob back; the click turns her follow on.
        assertFalse(button.isActivated());
        button.performClick();
        assertTrue(toast("已关注Bob"));
        // Ann's following must hold Bob once and nothing else, and Bob's followers must gain Ann.
        assertEquals(Collections.singletonList(bob.identifier), me.following);
        assertTrue(bob.follower.contains(me.identifier));
        assertTrue(Host.waitFor(() -> row(fans).findViewById(R.id.followee_off_no).isActivated(), 10000));

        // Relaunching opens the list of people Ann follows, which now holds Bob from the click
        // above.
        Activity following = follows(R.id.ms_user_info_bar_focus_btn);
        assertTrue(Host.texts(following).containsAll(Arrays.asList("我关注的人", "Bob")));
        row(following).findViewById(R.id.followee_off_no).performClick();
        assertTrue(toast("已不再关注Bob"));
        // Bob's followers end empty because Ann was his only follower.
        assertTrue(me.following.isEmpty() && bob.follower.isEmpty());
    }

    @Test
    public void userPageAndPosts() throws Exception {
        // The blog is stored before the page opens, so it must appear in Bob's list once that
        // loads.
        blog(bob, 35.68, 139.76, "浅草寺");
        Activity page = bobsPage();
        // The location joins the country and city set in users() with " · ".
        assertEquals("日本 · 东京", text(page.getWindow().getDecorView(), R.id.ms_user_info_bar_location));
        assertTrue(Host.texts(page).containsAll(Arrays.asList("爱旅行", "Bob的旅记", "Bob的时间")));
        // Bob follows only Ann and nobody follows Bob, so the 1 shown is his following count.
        assertEquals("1", text(page.getWindow().getDecorView(), R.id.ms_user_info_bar_focus_num));
        assertTrue(Host.waitFor(() -> Host.texts(page).contains("浅草寺"), 10000));
    }

    @Test
    public void moreOnThePageOfAUserWhoLeftOpensNothing() {
        Activity fans = follows(R.id.ms_user_info_bar_fans_btn);
        // Bob deactivates his account after my list has loaded, so his page gets no profile.
        bob.destroyed = true;
        Activity page = open(fans, row(fans).findViewById(R.id.followee_name), MS_Person_Activity.class);
        // Clearing earlier starts leaves only what the more button might start, so the null below
        // means the tap opened nothing.
        Shadows.shadowOf(page).clearNextStartedActivities();
        page.findViewById(R.id.ms_person_title_more).performClick();
        assertNull(Shadows.shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void userTravels() throws Exception {
        // One blog is enough; its first file becomes the travel's cover.
        UserPages.travel(bob, "京都三日", blog(bob, 35.01, 135.77, "清水寺"));
        // The travels screen opens from the travel image on Bob's page.
        Activity travels = open(bobsPage(), R.id.ms_person_travle_img, MS_OtherFoot_Activity.class);
        assertTrue(Host.texts(travels).contains("Bob的旅迹"));
        assertTrue(Host.waitFor(() -> Host.texts(travels).contains("京都三日"), 10000));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loadMoreAfterAFailedRefreshBringsTheNextPageOnce() throws Exception {
        PublishApi.Post stop = blog(bob, 35.01, 135.77, "清水寺");
        // 25 travels over one blog: with pages of 10 the list grows to 10, 20 and then 25 rows.
        for (int i = 1; i <= 25; i++) UserPages.publish().createTravel(bob, "旅迹" + i, stop);
        Activity travels = open(bobsPage(), R.id.ms_person_travle_img, MS_OtherFoot_Activity.class);
        RecyclerView list = travels.findViewById(R.id.ms_title_recycler_view);
        BaseQuickAdapter<MS_Publish, ?> rows = (BaseQuickAdapter<MS_Publish, ?>) list.getAdapter();
        assertTrue(Host.waitFor(() -> rows.getData().size() == 10, 10000));
        // The last row of page 1 shown asks for page 2.
        list.scrollToPosition(9);
        assertTrue(Host.waitFor(() -> rows.getData().size() == 20, 10000));

        // The server refuses the pull-to-refresh: Ann's token is not accepted for that moment.
        me.destroyed = true;
        // The pull only starts a refresh when the list cannot scroll further up, hence the wait
        // for the top.
        list.scrollToPosition(0);
        assertTrue(Host.waitFor(() -> !list.canScrollVertically(-1), 5000));
        SwipeRefreshLayout swipe = travels.findViewById(R.id.ms_title_recycler_swip_refresh_layout);
        pull(swipe);
        // Refreshing ends on the refused request; Ann's token is accepted again right after, so
        // only that refresh fails.
        assertTrue(Host.waitFor(() -> !swipe.isRefreshing(), 10000));
        me.destroyed = false;
        // The failed refresh kept the 20 rows already shown.
        assertEquals(20, rows.getData().size());

        // A tap on the failed footer loads more: page 3, no page 1 again.
        list.scrollToPosition(20);
        // Position 20 is the footer after the 20 rows; the wait needs it bound and its failure
        // text on screen before tapping.
        assertTrue(Host.waitFor(() -> list.findViewHolderForAdapterPosition(20) != null
                && Host.texts(travels).contains("加载失败，点击重试"), 10000));
        list.findViewHolderForAdapterPosition(20).itemView.performClick();
        // The exact check comes next, so this wait only gives the load its time.
        Host.waitFor(() -> rows.getData().size() >= 25, 10000);
        List<String> newestFirst = new ArrayList<>();
        for (int i = 25; i >= 1; i--) newestFirst.add("旅迹" + i);
        // Pages of 10, 10 and 5 give 旅迹25 down to 旅迹1 once each; page 1 loaded a second time would
        // repeat 旅迹25 to 旅迹16 and fail this equality.
        assertEquals(newestFirst, rows.getData().stream().map(t -> t.title).collect(Collectors.toList()));
    }

    /**
     * A finger drags the list down from its top, far enough for a refresh, and lets go. On a device
     * the spinner's drawing then ends its animation, which starts the refresh; Robolectric draws
     * nothing, so the end is delivered as that drawing would.
     */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // All events share this down time; each move's event time is t plus its y, so time rises
        // with the finger.
        long t = SystemClock.uptimeMillis();
        // Down at y 20, then 38 moves in steps of 10 from 30 to 400, then up at 400: a drag of 380
        // pixels.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 30; y <= 400; y += 10) layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 410, MotionEvent.ACTION_UP, 100, 400, 0));
        // The release alone must already mark the layout as refreshing.
        assertTrue(layout.isRefreshing());
        // The spinner is matched by its class's simple name, taking the first such view depth
        // first.
        View spinner = UserPages.find(layout, v -> v.getClass().getSimpleName().equals("CircleImageView"));
        // Waits until no animation is attached to the spinner before its end is delivered by hand.
        assertTrue(Host.waitFor(() -> spinner.getAnimation() == null, 5000));
        // onAnimationEnd is protected on View, so it is reached by reflection; invoke still
        // dispatches to the spinner's own override.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(spinner);
    }

    @Test
    public void followAndUnfollowOnTheUserPage() {
        Activity page = bobsPage();
        // On another user's page this bar button follows that user.
        page.findViewById(R.id.ms_user_info_bar_edit).performClick();
        assertTrue(toast("已关注Bob"));
        assertTrue(me.following.contains(bob.identifier) && bob.follower.contains(me.identifier));
        assertTrue(page.findViewById(R.id.ms_person_title_focus).isSelected());
        // Tapping the title bar's selected follow button now unfollows.
        page.findViewById(R.id.ms_person_title_focus).performClick();
        assertTrue(toast("已不再关注Bob"));
        assertFalse(me.following.contains(bob.identifier) || bob.follower.contains(me.identifier));
        // Being followed reaches my device as a "Followed" system message.
        assertTrue(Host.waitFor(() -> MSMI.notification_session_list().stream()
                .anyMatch(s -> "Followed".equals(s.session_identifier) && "关注了你".equals(s.content)), 10000));
    }

    @Test
    public void supportWithAGiftAndSupporters() {
        // Set on the record before the page opens, so the gift sheet shows a balance of 10.
        me.golds = "10";
        Activity page = bobsPage();
        page.findViewById(R.id.ms_person_support_btn).performClick();
        Dialog gifts = ShadowDialog.getLatestDialog();
        RecyclerView list = gifts.findViewById(R.id.ms_gift_recycle_view);
        View send = gifts.findViewById(R.id.ms_gift_sendout_btn);
        // Four gifts and the balance must both be shown before a gift is chosen.
        assertTrue(Host.waitFor(() -> list.getChildCount() == 4 && text(gifts.getWindow().getDecorView(), R.id.ms_gift_mygolds).equals("10"), 10000));
        assertFalse("nothing chosen", send.isEnabled());
        // 咖啡 costs 60: too few coins, the recharge sheet opens instead.
        list.getChildAt(1).performClick();
        send.performClick();
        // The send button opened the recharge sheet instead, and the balance stays untouched.
        assertTrue(ShadowDialog.getLatestDialog() instanceof MS_Recharge_Dialog);
        assertEquals("10", me.golds);
        // Closed so the gift sheet is in front again for the next choice.
        ShadowDialog.getLatestDialog().dismiss();
        // 鲜花 costs 10: exactly what I have.
        list.getChildAt(0).performClick();
        send.performClick();
        assertTrue(toast("支持已送达"));
        // 10 coins minus the 10-coin gift leaves 0.
        assertEquals("0", me.golds);

        page.findViewById(R.id.ms_person_support_btn).performClick();
        // Ann is now counted as Bob's one supporter.
        assertTrue(shows(gifts.getWindow().getDecorView(), R.id.ms_gift_has_support_lable, "已有1人支持"));
        gifts.findViewById(R.id.ms_gift_supporters).performClick();
        Dialog supporters = ShadowDialog.getLatestDialog();
        assertTrue(supporters instanceof MS_Supporter_Dialog);
        // The supporter row shows the 10 coins Ann gave.
        assertTrue(shows(supporters.getWindow().getDecorView(), R.id.ms_supporters_item_quanty, "10金币"));
        // My own row opens my profile page.
        RecyclerView rows = supporters.findViewById(R.id.ms_supporters_recycler);
        // Supporter rows load asynchronously, and Ann's is the only one.
        assertTrue(Host.waitFor(() -> rows.getChildCount() > 0, 10000));
        Activity mine = open(page, rows.getChildAt(0), MS_UserInfo_Activity.class);
        assertTrue(shows(mine, R.id.ms_user_info_bar_name, "Ann"));
    }

    @Test
    public void blockAndReportFromTheUserPage() {
        Activity page = bobsPage();
        Activity settings = open(page, R.id.ms_person_title_more, MS_Other_Setting_Activity.class);
        // The same button blocks and then unblocks; the switch shows the current state.
        settings.findViewById(R.id.ms_other_user_setting_pingbi_btn).performClick();
        assertTrue(toast("已屏蔽Bob"));
        assertEquals(Collections.singletonList(bob.identifier), me.shield_list);
        assertTrue(settings.findViewById(R.id.ms_other_user_setting_swit).isSelected());
        settings.findViewById(R.id.ms_other_user_setting_pingbi_btn).performClick();
        assertTrue(toast("已取消屏蔽"));
        assertTrue(me.shield_list.isEmpty());

        settings.findViewById(R.id.ms_other_user_setting_jubao_btn).performClick();
        ListView reasons = ShadowDialog.getLatestDialog().findViewById(R.id.ms_complaint_listview);
        assertTrue(Host.waitFor(() -> reasons.getChildCount() > 0, 10000));
        // The reason's text is taken before the tap so it can be matched against what the server
        // stored.
        String reason = reasons.getAdapter().getItem(0).toString();
        reasons.performItemClick(reasons.getChildAt(0), 0, 0);
        // The report screen is started from the settings activity, so next() watches that one.
        Activity report = UserPages.next(settings, MS_Complaint_Activity.class);
        ((android.widget.TextView) report.findViewById(R.id.ms_complaint_remark_edit_text)).setText("假冒");
        report.findViewById(R.id.ms_complaint_commit_btn).performClick();
        assertTrue(toast("举报成功"));
        // The stored complaint must name Bob, carry the chosen reason as c_type and the typed
        // remark as content.
        assertTrue(UserPages.publish().complaints.stream().anyMatch(c -> c.get("identifier").getAsString().equals(bob.identifier)
                && c.get("c_type").getAsString().equals(reason) && c.get("content").getAsString().equals("假冒")));
    }

    @Test
    public void myBlockList() throws Exception {
        // Ann blocks Bob through the API before launching, so the block list loads with him.
        assertTrue(MS_Server.ser.not_look_change(me.ms_token, bob.identifier).execute().isSuccessful());
        main = UserPages.userTab();
        Activity settings = open(main, R.id.ms_user_info_bar_setting, MS_Uesr_Setting_Activity.class);
        Activity blocked = open(settings, R.id.ms_setting_sheild_list, MS_Shield_List_Activity.class);
        RecyclerView rows = blocked.findViewById(R.id.ms_title_recycler_view);
        // The row's button reads 取消屏蔽 for a blocked user.
        assertTrue(Host.waitFor(() -> rows.getChildCount() > 0 && text(rows.getChildAt(0), R.id.ms_circle_member_item_focus_btn).equals("取消屏蔽"), 10000));
        assertEquals("Bob", text(rows.getChildAt(0), R.id.ms_circle_member_item_name));
        // The button toggles: unblock, then block again, each saved on Ann's record.
        rows.getChildAt(0).findViewById(R.id.ms_circle_member_item_focus_btn).performClick();
        assertTrue(toast("取消屏蔽Bob"));
        assertTrue(me.shield_list.isEmpty());
        assertTrue(shows(rows.getChildAt(0), R.id.ms_circle_member_item_focus_btn, "屏蔽"));
        rows.getChildAt(0).findViewById(R.id.ms_circle_member_item_focus_btn).performClick();
        assertTrue(toast("已蔽Bob"));
        assertEquals(Collections.singletonList(bob.identifier), me.shield_list);
        // Tapping the row itself opens Bob's page.
        Activity page = open(blocked, rows.getChildAt(0), MS_Person_Activity.class);
        assertTrue(shows(page, R.id.ms_user_info_bar_name, "Bob"));
    }
}
