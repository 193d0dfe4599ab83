/*
 * Tests the user tab as reached from the app's start: profile fields and counters, the counts and
 * lists of my content, favourites with unfavouriting and reloading, and the level screen. signIn()
 * makes the signed-in user before each test. Each test edits that Store.User or calls MS_Server
 * directly before UserPages.userTab() opens the tab, so the screens load the seeded state. Views
 * are read with the static text and shows helpers, and content that loads asynchronously is polled
 * with Host.waitFor.
 */
package cn.cyvinex.mappy.page_user;

import static cn.cyvinex.mappy.page_user.UserPages.blog;
import static cn.cyvinex.mappy.page_user.UserPages.open;
import static cn.cyvinex.mappy.page_user.UserPages.shows;
import static cn.cyvinex.mappy.page_user.UserPages.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.PublishApi.Post;
import backend.Store;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Blog_Detail_Activity;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Travel_Detail_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_User_Level_Activity;
import host.Host;

/** The user tab from the app's start: my profile, my content, favourites, level. */
@RunWith(RobolectricTestRunner.class)
public class MS_User_FragmentTest {
    private Store.User me;

    @Before
    public void signIn() {
        me = UserPages.signIn("Ann");
    }

    @Test
    public void myProfile() throws Exception {
        // Profile fields are set on the stored user before the tab is opened, so the first load
        // shows them.
        me.about_me = "走遍山海";
        me.address_country = "中国";
        me.address_state = "广东";
        me.address_city = "深圳";
        // A sex of true is expected to show as ♀.
        me.sex = true;
        me.points = 350;
        me.liked = 3;
        me.golds = "42";
        // The cover is the first file of a blog made for that purpose.
        me.title_page = blog(me, 0, 0, "cover").files.get(0);
        Store.User bob = UserPages.other("Bob");
        // One follow by the other user: fans 1, focus 0.
        assertTrue(MS_Server.ser.put_follow(bob.ms_token, me.identifier).execute().isSuccessful());

        View page = UserPages.userTab().findViewById(R.id.ms_user_frag_scroller);
        assertTrue(shows(page, R.id.ms_user_info_bar_name, "Ann"));
        // Country, state and city are joined with " · ".
        assertEquals("中国 · 广东 · 深圳", text(page, R.id.ms_user_info_bar_location));
        assertEquals("♀", text(page, R.id.ms_user_info_bar_sex));
        assertEquals("走遍山海", text(page, R.id.ms_user_info_bar_about_me));
        assertEquals("0", text(page, R.id.ms_user_info_bar_focus_num));
        assertEquals("1", text(page, R.id.ms_user_info_bar_fans_num));
        assertEquals("3", text(page, R.id.ms_user_info_bar_likes_num));
        assertEquals("350", text(page, R.id.ms_user_info_bar_points_num));
        assertEquals("42", text(page, R.id.ms_user_golds_number));
        // 350 points are expected to show two star views.
        assertEquals(2, ((ViewGroup) page.findViewById(R.id.ms_user_info_bar_stars)).getChildCount());
        TabLayout tabs = page.findViewById(R.id.ms_user_frag_tablayout);
        assertEquals("我的", tabs.getTabAt(0).getText().toString());
        assertEquals("收藏", tabs.getTabAt(1).getText().toString());
        View cover = page.findViewById(R.id.ms_user_info_bar_title_page);
        // The cover's background becomes a BitmapDrawable only once the image has loaded, so it is
        // polled.
        assertTrue("blurred cover", Host.waitFor(() -> cover.getBackground() instanceof BitmapDrawable, 10000));
    }

    @Test
    public void myContentOverview() throws Exception {
        Post b1 = blog(me, 31.23, 121.47, "外滩"), b2 = blog(me, 30.25, 120.15, "西湖");
        // One travel over both blogs: the world count is 1, the time count 2, and there are no
        // plans.
        UserPages.travel(me, "江南", b1, b2);
        Activity main = UserPages.userTab();
        assertTrue(shows(main, R.id.ms_user_mine_frag_world_num_text, "1"));
        assertEquals("2", text(main.getWindow().getDecorView(), R.id.ms_user_mine_frag_time_num_text));
        assertEquals("0", text(main.getWindow().getDecorView(), R.id.ms_user_mine_frag_plan_num_text));
        assertEquals(View.GONE, main.findViewById(R.id.ms_user_mine_frag_world_none).getVisibility());
        // With no plans, the empty-state view shows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ms_user_mine_frag_plan_none).getVisibility());

        RecyclerView travels = main.findViewById(R.id.ms_user_mine_frag_world_recycler_view);
        assertTrue(Host.waitFor(() -> travels.getChildCount() == 1, 10000));
        assertEquals("江南", text(travels.getChildAt(0), R.id.ms_mine_travel_card_title));
        // The travel card opens the travel detail; the first blog cell opens the blog detail.
        open(main, travels.getChildAt(0), MS_Travel_Detail_Activity.class);
        RecyclerView blogs = main.findViewById(R.id.ms_user_mine_frag_time_recycler_view);
        assertTrue(Host.waitFor(() -> blogs.getChildCount() == 2, 10000));
        open(main, blogs.getChildAt(0), MS_Blog_Detail_Activity.class);
    }

    @Test
    public void favouritesAndUnfavourite() throws Exception {
        Store.User bob = UserPages.other("Bob");
        Post p = blog(bob, 30.25, 120.15, "湖边");
        // Favourited through the server before the tab loads.
        assertTrue(MS_Server.ser.put_favorites(me.ms_token, p.id).execute().isSuccessful());
        Activity main = UserPages.userTab();
        ((TabLayout) main.findViewById(R.id.ms_user_frag_tablayout)).getTabAt(1).select();
        RecyclerView list = main.findViewById(R.id.ms_user_frag_viewpager).findViewById(R.id.ms_title_recycler_view);
        // Waits for a blog card row, recognised by its username view.
        assertTrue(Host.waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.ms_blog_carc_m_username) != null, 10000));
        View card = list.getChildAt(0);
        assertEquals("Bob", text(card, R.id.ms_blog_carc_m_username));
        View heart = card.findViewById(R.id.ms_blog_carc_m_faver);
        // A favourited post shows its heart selected.
        assertTrue(heart.isSelected());
        heart.performClick();
        assertTrue(Host.waitFor(() -> !p.favorites.contains(me.identifier), 10000));
        // The child is fetched again on each poll because the row may be rebound after the change.
        assertTrue(Host.waitFor(() -> !list.getChildAt(0).findViewById(R.id.ms_blog_carc_m_faver).isSelected(), 10000));
        assertTrue(UserPages.publish().favoritesOf(me.identifier).isEmpty());
    }

    @Test
    public void reselectingFavouritesReloadsThem() throws Exception {
        Store.User bob = UserPages.other("Bob");
        Post p = blog(bob, 30.25, 120.15, "湖边"), q = blog(bob, 31.23, 121.47, "外滩");
        assertTrue(MS_Server.ser.put_favorites(me.ms_token, p.id).execute().isSuccessful());
        Activity main = UserPages.userTab();
        TabLayout tabs = main.findViewById(R.id.ms_user_frag_tablayout);
        tabs.getTabAt(1).select();
        RecyclerView list = main.findViewById(R.id.ms_user_frag_viewpager).findViewById(R.id.ms_title_recycler_view);
        assertTrue(Host.waitFor(() -> cards(list) == 1, 10000));
        // The second favourite is added after the first load, so only a reload can show it.
        assertTrue(MS_Server.ser.put_favorites(me.ms_token, q.id).execute().isSuccessful());
        // Selects the tab that is already selected.
        tabs.getTabAt(1).select();
        assertTrue("the shown page reloads", Host.waitFor(() -> cards(list) == 2, 10000));
    }

    private static int cards(RecyclerView list) {
        int n = 0;
        // Children without the username view are not counted as cards.
        for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i).findViewById(R.id.ms_blog_carc_m_username) != null) n++;
        return n;
    }

    @Test
    public void myLevel() {
        // With 350 points the remark is expected to say 250 more are needed for the next star,
        // with star view 1 selected and star view 2 not.
        me.points = 350;
        Activity main = UserPages.userTab();
        // Tapping the points number opens the level screen.
        Activity level = open(main, R.id.ms_user_info_bar_points_num, MS_User_Level_Activity.class);
        assertTrue(shows(level, R.id.ms_user_level_remark, "距离下一颗星还需250星光"));
        ViewGroup stars = level.findViewById(R.id.ms_user_level_stars_layout);
        assertTrue(stars.getChildAt(1).isSelected());
        assertFalse(stars.getChildAt(2).isSelected());
        level.findViewById(R.id.ms_user_level_detail).performClick();
        // The detail button opens a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
