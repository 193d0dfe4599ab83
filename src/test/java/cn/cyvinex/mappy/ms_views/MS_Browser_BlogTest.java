/*
 * Drives the app from launch to the talks tab's newest-posts feed, opens a post's first image in
 * the full-screen browser, and checks the nearby-posts screen that a swipe past the last image
 * leads to. Each test creates its posts through PublishApi before calling card() or browse(),
 * which launch MainActivity and read the feed. browse() builds on card(), and swipeLeft() waits
 * for the pager's single page before it drags. card() stores the launched activity in main, and
 * Host.follow(main, …) later catches the activity that screen starts. Popups are found through
 * Robolectric's record of the latest PopupWindow the application showed.
 */
package cn.cyvinex.mappy.ms_views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import backend.PublishApi;
import backend.Store;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.page_talks.Talks;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Near_Blogs_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_Person_Activity;
import cn.cyvinex.mappy.root.MainActivity;
import host.Host;

/** Full-screen media and the posts near a post, from the feed of the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MS_Browser_BlogTest {
    /**
     * me is the signed-in user whose like is checked, and bob is the usual poster. users() sets
     * both again before every test.
     */
    private Store.User me, bob;
    private PublishApi pub;
    private MainActivity main;

    /**
     * Runs before each test, so every test gets its own signed-in user, a poster and a publishing
     * client before it creates any post.
     */
    @Before
    public void users() {
        me = Talks.me("Ann");
        bob = Talks.other("Bob");
        pub = Talks.publish();
    }

    /** Launch, talks tab, 最新: the newest post's card. */
    private View card(String remark) {
        // card() launches a fresh MainActivity on each call, so main always refers to the latest
        // launch; noNearbyWithoutAPlaceNorNearTheOrigin launches twice through browse().
        main = Talks.main();
        ((TabLayout) main.findViewById(R.id.ms_talks_sub_tablayout)).getTabAt(1).select();
        // Tab index 1 is selected first, and the same index is passed to Talks.feed.
        return Talks.row(Talks.feed(main, 1), remark);
    }

    /** Taps the first image of the card's grid: the browser that opens. */
    private View browse(String remark) {
        MS_Nine_Image_view grid = card(remark).findViewById(R.id.ms_blog_item_9_image_view);
        // The grid fills its children after the card is bound, so child 0 is clicked only once one
        // exists, waiting at most 5 seconds.
        assertTrue(Host.waitFor(() -> grid.getChildCount() > 0, 5000));
        grid.getChildAt(0).performClick();
        // Only the most recent popup is checked, and it must be an MS_Browser_Blog that is
        // showing; any other popup shown last fails the assertion.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup instanceof MS_Browser_Blog && popup.isShowing());
        return popup.getContentView();
    }

    /** Waits until Glide has put the served image into the view. */
    private static boolean loaded(ImageView image) {
        // A non-null drawable alone is not enough: its intrinsic width must be 40, so a drawable
        // of any other width keeps the wait going for up to 10 seconds.
        return Host.waitFor(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 40, 10000);
    }

    /** Drags the browser's pages to the left and lets go. */
    private static void swipeLeft(View browser) {
        ViewPager pager = browser.findViewById(R.id.ms_browser_photo_view_pager);
        assertTrue(Host.waitFor(() -> pager.getChildCount() == 1, 5000));
        // All events share the down time t, and each step's event time is 20 ms later than the one
        // before.
        long t = SystemClock.uptimeMillis();
        float[] xs = {300, 280, 250, 220, 180, 140, 100, 60};
        // The loop runs xs.length + 1 = 9 times: i = 0 is DOWN at x 300, i = 1..7 are MOVEs
        // through 280 to 60, and i = 8 is UP, reusing x 60 through Math.min. That is a 240-pixel
        // drag to the left over 160 ms.
        for (int i = 0; i <= xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // y stays at 200, so the drag is purely horizontal; meta state is 0.
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, xs[Math.min(i, xs.length - 1)], 200, 0);
            pager.dispatchTouchEvent(e);
            e.recycle();
        }
        // The condition never holds, so waitFor only lets 300 ms pass, giving the pager time to
        // act on the release.
        Host.waitFor(() -> false, 300);
    }

    @Test
    public void browserShowsThePostsImageAndLikes() throws Exception {
        // The post is kept so that its likers can be read back after the like button is tapped.
        PublishApi.Post blog = pub.createBlog(bob, 39.9, 116.4, "T14 blog");
        View browser = browse("T14 blog");
        ViewPager pager = browser.findViewById(R.id.ms_browser_photo_view_pager);
        assertTrue(Host.waitFor(() -> pager.getChildCount() == 1, 5000));
        assertTrue(loaded((ImageView) pager.getChildAt(0)));
        browser.findViewById(R.id.ms_browser_like_btn).performClick();
        // The like count changes asynchronously. After it reads "1", the next line checks that the
        // stored post lists the signed-in user as its first liker.
        assertTrue(Host.waitFor(() -> ((TextView) browser.findViewById(R.id.ms_browser_like_number)).getText().toString().equals("1"), 5000));
        assertEquals(me.identifier, blog.likers.get(0));
    }

    @Test
    public void browserTitleCountsTheFirstImage() throws Exception {
        pub.createBlog(bob, 39.9, 116.4, "T14 counted blog");
        TextView title = browse("T14 counted blog").findViewById(R.id.ms_title_bar_title_text);
        // A post with one image gives the title "1 / 1".
        assertTrue(Host.waitFor(() -> title.getText().toString().equals("1 / 1"), 5000));
    }

    @Test
    public void singleImageBrowserShowsAnAvatar() throws Exception {
        // Bob's avatar is set to the first file of his new post, so his profile has an avatar
        // image to show.
        bob.avatar = pub.createBlog(bob, 39.9, 116.4, "T14 avatar blog").files.get(0);
        card("T14 avatar blog").findViewById(R.id.ms_user_avatar).performClick();
        Activity person = Host.follow(main, 5000);
        assertEquals(MS_Person_Activity.class, person.getClass());
        // The profile loads asynchronously; the avatar is tapped only after Bob's name has
        // arrived.
        assertTrue(Host.waitFor(() -> ((TextView) person.findViewById(R.id.ms_user_info_bar_name)).getText().toString().equals("Bob"), 10000));
        person.findViewById(R.id.ms_user_info_bar_avatar).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Tapping an avatar opens an MS_Browser, not an MS_Browser_Blog, and loaded() then checks
        // its single photo view.
        assertTrue(popup instanceof MS_Browser && popup.isShowing());
        assertTrue(loaded(popup.getContentView().findViewById(R.id.ms_browser_photo)));
    }

    @Test
    public void swipingPastTheLastImageShowsPostsNearby() throws Exception {
        // Cid's post at 25.01, 102.71 is 0.01 degrees from Bob's at 25.0, 102.7. The nearby grid
        // must list Cid's post first, not Bob's own post.
        pub.createBlog(Talks.other("Cid"), 25.01, 102.71, "T15 near blog");
        pub.createBlog(bob, 25.0, 102.7, "T15 blog");
        // The browser has one page, so a left swipe goes past the last image.
        swipeLeft(browse("T15 blog"));
        Activity near = Host.follow(main, 5000);
        assertEquals(MS_Near_Blogs_Activity.class, near.getClass());
        RecyclerView grid = near.findViewById(R.id.ms_title_recycler_view);
        assertTrue("nearest first, not the post itself", Host.waitFor(() -> grid.getChildCount() > 0
                && Talks.text(grid.getChildAt(0), "Cid") != null, 10000));
    }

    @Test
    public void noNearbyWithoutAPlaceNorNearTheOrigin() throws Exception {
        // A placed post far from both of Bob's posts, at 39.91, 116.41.
        pub.createBlog(Talks.other("Cid"), 39.91, 116.41, "T15 placed blog");
        pub.createBlog(bob, 0, 0, "T15 blog without place");
        View browser = browse("T15 blog without place");
        swipeLeft(browser);
        // A post at 0, 0 counts as having no place, so the swipe must start no activity within 1
        // second.
        assertNull(Host.follow(main, 1000));
        browser.findViewById(R.id.ms_title_bar_cancel).performClick();
        // The first browser is closed and the main looper's clock advanced one second before the
        // app is launched again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // At 0.2, 0.1 the post is near the origin but not on it, so the nearby screen does open.
        pub.createBlog(bob, 0.2, 0.1, "T15 blog near the origin");
        swipeLeft(browse("T15 blog near the origin"));
        Activity near = Host.follow(main, 5000);
        assertEquals(MS_Near_Blogs_Activity.class, near.getClass());
        // One second passes first, so an empty adapter afterwards means no nearby posts were
        // loaded for a place this close to the origin.
        Host.waitFor(() -> false, 1000);
        assertEquals("nothing requested", 0, ((RecyclerView) near.findViewById(R.id.ms_title_recycler_view)).getAdapter().getItemCount());
    }
}
