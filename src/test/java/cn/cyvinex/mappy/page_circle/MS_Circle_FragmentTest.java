/*
 * Robolectric tests that drive the circle tab from the app's own screens while a second user seeds
 * circles and posts through the backend reached by Host.boot(). Each test signs in two fresh
 * users, builds circles under names suffixed with the shared counter, opens the screen under test
 * with CircleScreens helpers (circleTab, next, row, toast, dialog, forResult, answer), then checks
 * both what the views show and what CircleApi stored. The create-form tests feed the pick and crop
 * results back by hand, so their steps follow the order in which the screen starts those requests.
 */
package cn.cyvinex.mappy.page_circle;

import static cn.cyvinex.mappy.page_circle.CircleScreens.circle;
import static cn.cyvinex.mappy.page_circle.CircleScreens.circleTab;
import static cn.cyvinex.mappy.page_circle.CircleScreens.next;
import static cn.cyvinex.mappy.page_circle.CircleScreens.row;
import static cn.cyvinex.mappy.page_circle.CircleScreens.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import backend.CircleApi;
import backend.PublishApi;
import backend.Store;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.page_circle.activity.MS_Circle_Create_Activity;
import cn.cyvinex.mappy.page_circle.activity.MS_Circle_Detail_Activity;
import cn.cyvinex.mappy.page_circle.activity.MS_Circle_Search_Activity;
import cn.cyvinex.mappy.page_circle.activity.MS_My_Circles_Activity;
import host.Host;


/** Circle tab jobs Ci1, Ci3, Ci4, Ci6 from the app's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MS_Circle_FragmentTest {
    /** The stand-in keeps its data for the whole class: each test has its own users and circles. */
    private static int users;
    /**
     * me is the user the screens act for, as the create test proves by finding it as the new
     * circle's owner; bob only owns or joins circles through the backend.
     */
    private Store.User me, bob;

    /**
     * JUnit builds a new instance for every test, which is why the counter is static: it is the
     * only thing that carries over from one test to the next.
     */
    @Before
    public void signIn() {
        // The counter grows by two per test, so numbers never repeat: the first test uses 13910002
        // for me and 13910003 for bob, the next uses 13910004 and 13910005.
        me = Host.signedIn("1391000" + (users += 2), "Ann");
        // The name is set after sign-in, so rows and member lists show "Bob" rather than a
        // default.
        bob = Host.boot().store.signIn("1391000" + (users + 1));
        bob.name = "Bob";
    }

    @Test
    public void homeListsMyHotAndTypedCirclesAndOpensOne() throws Exception {
        // The last argument is the join rule: 0 is an open circle, and 1, as the detail tests
        // show, needs the owner's approval; the counter suffix keeps the name unique in the shared
        // data.
        String id = circle(bob, "山野徒步" + users, "户外", 0);
        // Five posts make it the hottest circle (members and content count).
        for (int i = 0; i < 5; i++) PublishApi.of(Host.boot()).createBlog(bob, 0, 0, "动态" + i).circle_id = id;
        Activity main = circleTab();
        // The count reads "0" because the circle belongs to bob and me has not joined it.
        assertEquals("0", ((TextView) main.findViewById(R.id.ms_circle_main_mycircle_text)).getText().toString());
        TabLayout tabs = main.findViewById(R.id.ms_circle_main_tablayout);
        // One tab per entry of CircleApi.TYPES, in that list's order, so tab 0 is the first type.
        assertEquals(CircleApi.TYPES.size(), tabs.getTabCount());
        assertEquals("户外", tabs.getTabAt(0).getText().toString());
        // The first type's page lists the circle with its join button.
        ViewPager pager = main.findViewById(R.id.ms_circle_main_viewpager);
        // The pager shows the first type's page, so its recycler is the one listing this 户外
        // circle.
        RecyclerView typed = pager.findViewById(R.id.ms_title_recycler_view);
        TextView join = row(typed, "山野徒步" + users).findViewById(R.id.ms_circle_item_join_btn);
        // "加入" (join) shows that me is not yet a member.
        assertEquals("加入", join.getText().toString());
        RecyclerView hot = main.findViewById(R.id.ms_circle_main_hotcircle_list);
        View first = row(hot, "山野徒步" + users);
        // Position 0 in the hot list comes from the five posts, which no other circle in this
        // class gets.
        assertEquals(0, hot.getChildAdapterPosition(first));
        first.performClick();
        Activity detail = next(main, MS_Circle_Detail_Activity.class);
        // One member (the owner) and the five posts; the header loads asynchronously, so it is
        // polled for up to 10 seconds.
        assertTrue(Host.waitFor(() -> Host.texts(detail).contains("1人已加入 · 5篇内容"), 10000));
    }

    @Test
    public void reselectingTheTabReloadsItsPageAfterTheHomeReloaded() throws Exception {
        // This circle exists before the tab opens, so the first load lists it.
        circle(bob, "晨跑俱乐部" + users, "户外", 0);
        Activity main = circleTab();
        ViewPager pager = main.findViewById(R.id.ms_circle_main_viewpager);
        // Joining from the type page reloads the whole home, pager adapter included.
        row(pager.findViewById(R.id.ms_title_recycler_view), "晨跑俱乐部" + users).findViewById(R.id.ms_circle_item_join_btn).performClick();
        // The count turning to "1" is the sign that the home reload after the join has finished.
        assertTrue(Host.waitFor(() -> ((TextView) main.findViewById(R.id.ms_circle_main_mycircle_text)).getText().toString().equals("1"), 10000));
        // The rebuilt pager page lists the circle again, so the page survived the adapter being
        // replaced.
        row(pager.findViewById(R.id.ms_title_recycler_view), "晨跑俱乐部" + users);
        // Created after the page loaded, this circle can only show up if the page fetches again.
        circle(bob, "夜骑小队" + users, "户外", 0);
        ((TabLayout) main.findViewById(R.id.ms_circle_main_tablayout)).getTabAt(0).select();
        // Finding the new circle proves that reselecting tab 0 reloaded its page.
        row(pager.findViewById(R.id.ms_title_recycler_view), "夜骑小队" + users);
    }

    @Test
    public void aDirectJoinFromTheTypeListShowsTheRowJoined() throws Exception {
        circle(bob, "周末露营" + users, "户外", 0);
        Activity main = circleTab();
        RecyclerView typed = main.findViewById(R.id.ms_circle_main_viewpager).findViewById(R.id.ms_title_recycler_view);
        // The join goes straight through because the circle was created with rule 0.
        row(typed, "周末露营" + users).findViewById(R.id.ms_circle_item_join_btn).performClick();
        // The toast means "joined successfully".
        assertTrue(toast("加入成功"));
        // The row itself, before the home reload replaces the page, no longer offers joining.
        assertTrue(Host.waitFor(() -> "已加入".equals(((TextView) row(typed, "周末露营" + users)
                .findViewById(R.id.ms_circle_item_join_btn)).getText().toString()), 2000));
    }

    /** The create screen, reached from the my-circles "+" card. */
    private Activity createScreen() {
        // For a new user the my-circles list holds only the "+" card, and the card is found as the
        // last laid-out child.
        Activity main = circleTab();
        RecyclerView mine = main.findViewById(R.id.ms_circle_main_mycircle_list);
        mine.getChildAt(mine.getChildCount() - 1).performClick();
        // next waits for the create screen that the card's click started.
        return next(main, MS_Circle_Create_Activity.class);
    }

    private static void commit(Activity a) {
        // The title bar's text button submits the form; each check below fails on a different
        // missing field.
        a.findViewById(R.id.ms_title_bar_commit_text_btn).performClick();
    }

    /** Picks a type in the type sheet (types come from GET circle/types). */
    private static void pickType(Activity a, String type) {
        // The type row opens a sheet whose list fills only once the types have arrived from the
        // server.
        a.findViewById(R.id.ms_travel_creator_type_layout).performClick();
        Dialog sheet = CircleScreens.dialog();
        ListView list = sheet.findViewById(R.id.ms_circle_map_plan_select_dialog_listview);
        // The wait requires every type to be loaded before TYPES.indexOf can be used as the list
        // position.
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == CircleApi.TYPES.size(), 10000));
        int at = CircleApi.TYPES.indexOf(type);
        // The row view is built from the adapter so the click works even when that row is not laid
        // out.
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        // The sheet closes on its own after a pick; the result is not asserted, and the wait is
        // capped at 2 seconds.
        Host.waitFor(() -> !sheet.isShowing(), 2000);
    }

    @Test
    public void createCircleWithCoverTypeJoinRuleAndAnnouncement() throws Exception {
        Activity create = createScreen();
        ((EditText) create.findViewById(R.id.ms_circle_creator_title_text)).setText("夜跑团");
        // The announcement row opens an editing dialog; the text typed there must survive its
        // closing, as checked further down.
        create.findViewById(R.id.ms_travel_creator_remark_text_layout).performClick();
        Dialog notice = CircleScreens.dialog();
        ((EditText) notice.findViewById(R.id.et_public)).setText("每周三晚八点集合");
        // The dialog's back button keeps the typed text: the text reappears on the form further
        // down.
        notice.findViewById(R.id.ms_travel_select_blog_dialog_goback).performClick();
        create.findViewById(R.id.ms_travel_creator_join_chooles_layout).performClick();
        ListView rules = CircleScreens.dialog().findViewById(R.id.ms_circle_map_plan_select_dialog_listview);
        // Item 1 of the rule list is the approval rule, as shown by the "申请通过后可以加入" text and
        // approve == 1.
        rules.performItemClick(rules.getAdapter().getView(1, null, rules), 1, 1);
        pickType(create, "骑行");
        // Ticking the rules checkbox; without it the submit is refused.
        create.findViewById(R.id.ms_travel_creator_xieyi_check_btn).performClick();
        // The cover: the gallery pick, then the crop that writes the file the screen names.
        create.findViewById(R.id.ms_cricle_creator_title_page_img).performClick();
        // The cover tap starts a gallery pick for a result, so this intent has to be answered
        // before the crop appears.
        Intent pick = CircleScreens.forResult(create);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Any content Uri is enough as the picked image; the screen only hands it on to the crop
        // step.
        CircleScreens.answer(create, pick, new Intent().setData(Uri.parse("content://media/external/images/1")));
        Intent crop = CircleScreens.forResult(create);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        byte[] cover = CircleScreens.png();
        // The crop would write its result to the output Uri the screen chose, so the test writes
        // the PNG bytes there itself before answering.
        Files.write(new File(((Uri) crop.getParcelableExtra("output")).getPath()).toPath(), cover);
        // The crop's answer carries no data; the screen reads the file it named.
        CircleScreens.answer(create, crop, null);
        // The text right after the "公告" label is the announcement that was entered.
        assertEquals("每周三晚八点集合", Host.texts(create).get(Host.texts(create).indexOf("公告") + 1));
        assertTrue(Host.texts(create).contains("申请通过后可以加入"));

        commit(create);
        assertTrue(toast("创建成功"));
        assertTrue(create.isFinishing());
        // The name has no counter suffix, so this lookup relies on no other test creating "夜跑团".
        CircleApi.Circle c = CircleApi.of(Host.boot()).circles.values().stream().filter(x -> x.name.equals("夜跑团")).findFirst().get();
        assertEquals("骑行", c.type);
        assertEquals(1, c.approve);
        assertEquals("每周三晚八点集合", c.announcement);
        assertEquals(me, c.owner);
        // The stored cover bytes equal the written PNG, so the upload sent the cropped file.
        assertArrayEquals(cover, Host.boot().store.readFile(c.title_page));
    }

    @Test
    public void checksNameTypeRulesAndCoverInOrder() {
        Activity create = createScreen();
        // With nothing filled in, the name is checked first.
        commit(create);
        assertTrue(toast("圈子名称无效"));
        ((EditText) create.findViewById(R.id.ms_circle_creator_title_text)).setText("无封面");
        // With a name but no type, the type comes next.
        commit(create);
        assertTrue(toast("请选择圈子分类"));
        pickType(create, "美食");
        commit(create);
        // The type is set, so the missing rules consent is reported.
        assertTrue(toast("请阅读并同意《圈主规则》"));
        create.findViewById(R.id.ms_travel_creator_xieyi_check_btn).performClick();
        commit(create);
        // Everything but the cover is present, so the cover check is last.
        assertTrue(toast("请指定圈子封面图"));
        assertFalse(create.isFinishing());
        // No circle was stored for any of the failed submits.
        assertTrue(CircleApi.of(Host.boot()).circles.values().stream().noneMatch(x -> x.name.equals("无封面")));
    }

    @Test
    public void myCirclesListsJoinedAndManaged() throws Exception {
        // me owns this circle and joins bob's below, so each list gets exactly one entry.
        circle(me, "我的摄影圈" + users, "摄影", 0);
        String joined = circle(bob, "Bob的美食圈" + users, "美食", 0);
        // The join goes straight to the server, not through a screen, so the home's first load
        // already sees it.
        assertTrue(MS_Server.ser.join_circle(me.ms_token, joined).execute().isSuccessful());
        Activity main = circleTab();
        // The count covers both the owned and the joined circle.
        assertEquals("2", ((TextView) main.findViewById(R.id.ms_circle_main_mycircle_text)).getText().toString());
        main.findViewById(R.id.ms_circle_main_mycircle_btn).performClick();
        Activity mine = next(main, MS_My_Circles_Activity.class);
        // Both tabs' pages: 我加入的 (circles I joined), 我管理的 (circles I manage).
        List<Fragment> tabs = ((FragmentActivity) mine).getSupportFragmentManager().getFragments();
        RecyclerView joinedList = tabs.get(0).getView().findViewById(R.id.ms_title_recycler_view);
        RecyclerView managedList = tabs.get(1).getView().findViewById(R.id.ms_title_recycler_view);
        row(joinedList, "Bob的美食圈" + users);
        row(managedList, "我的摄影圈" + users);
        // Because the users are fresh, each list holds exactly the one circle seeded above.
        assertEquals(1, ((BaseQuickAdapter<?, ?>) joinedList.getAdapter()).getData().size());
        assertEquals(1, ((BaseQuickAdapter<?, ?>) managedList.getAdapter()).getData().size());
        // The managed page's add button leads to the same create screen as the "+" card.
        tabs.get(1).getView().findViewById(R.id.ms_my_circle_frag_add_btn).performClick();
        next(mine, MS_Circle_Create_Activity.class);
    }

    @Test
    public void myCirclesKeepBothListsWhenTheScreenIsRecreated() throws Exception {
        circle(me, "我的骑行圈" + users, "骑行", 0);
        String joined = circle(bob, "Bob的自驾圈" + users, "自驾", 0);
        assertTrue(MS_Server.ser.join_circle(me.ms_token, joined).execute().isSuccessful());
        Activity main = circleTab();
        main.findViewById(R.id.ms_circle_main_mycircle_btn).performClick();
        // controlled returns an ActivityController for the screen just started, which is what
        // allows recreate below.
        ActivityController<MS_My_Circles_Activity> mine = CircleScreens.controlled(main, MS_My_Circles_Activity.class);
        // The joined list is waited for first, so the recreate happens after a completed load.
        row(mine.get().getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.ms_title_recycler_view), "Bob的自驾圈" + users);
        // As after a rotation: Android builds the screen and its two pages again from the saved state.
        List<Fragment> tabs = mine.recreate().get().getSupportFragmentManager().getFragments();
        RecyclerView joinedList = tabs.get(0).getView().findViewById(R.id.ms_title_recycler_view);
        RecyclerView managedList = tabs.get(1).getView().findViewById(R.id.ms_title_recycler_view);
        row(joinedList, "Bob的自驾圈" + users);
        row(managedList, "我的骑行圈" + users);
        // A size of 1 in each list after the rebuild shows that each page holds its own data and
        // nothing is doubled.
        assertEquals(1, ((BaseQuickAdapter<?, ?>) joinedList.getAdapter()).getData().size());
        assertEquals(1, ((BaseQuickAdapter<?, ?>) managedList.getAdapter()).getData().size());
    }

    @Test
    public void searchByKeywordOrBrowseByTypeAndCreateOfThatType() throws Exception {
        circle(bob, "城市扫街" + users, "摄影", 0);
        circle(bob, "深夜食堂" + users, "美食", 0);
        Activity main = circleTab();
        // The button next to the tabs opens the search screen.
        main.findViewById(R.id.ms_circle_main_tablayout_more_btn).performClick();
        Activity search = next(main, MS_Circle_Search_Activity.class);
        ListView types = search.findViewById(R.id.ms_circle_search_type_list);
        // The type list has one child per type once loading is done; at is then a valid child
        // index.
        assertTrue(Host.waitFor(() -> types.getChildCount() == CircleApi.TYPES.size(), 10000));
        Host.waitFor(() -> false, 1000); // the first type's list settles first: requests aren't cancelled
        int at = CircleApi.TYPES.indexOf("摄影");
        // Picking 摄影 lists only that type's circles, as the next two checks show.
        types.performItemClick(types.getChildAt(at), at, at);
        RecyclerView list = search.findViewById(R.id.ms_title_recycler_view);
        row(list, "城市扫街" + users);
        assertFalse(Host.texts(search).contains("深夜食堂" + users));

        SearchView box = search.findViewById(R.id.ms_circle_search_view);
        Host.waitFor(() -> false, 1000); // likewise before the keyword search
        // Passing true submits the query, which starts the keyword search.
        box.setQuery("食堂", true);
        row(list, "深夜食堂" + users);
        // The keyword results replace the type results, so the 摄影 circle is gone.
        assertFalse(Host.texts(search).contains("城市扫街" + users));

        search.findViewById(R.id.ms_title_bar_commit_img_btn).performClick();
        Activity create = next(search, MS_Circle_Create_Activity.class);
        // The create screen opens with the type that was last browsed (摄影) already chosen.
        assertTrue(Host.texts(create).contains("摄影"));
    }
}
