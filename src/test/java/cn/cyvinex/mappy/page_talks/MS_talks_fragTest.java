/*
 * Drives the talks tab of a freshly launched MainActivity under Robolectric, against users and
 * posts seeded through PublishApi before the launch. Each test seeds posts, launches, selects a
 * tab by its title, finds a feed card by its text, taps a button on the card, then polls with
 * Host.waitFor until the card and the backend's records agree. The fields me, bob and pub are
 * rebuilt by users() before every test, while main is set by the launch inside each test. The
 * share test swaps the static IWXAPI on WXPayEntryActivity for a recording proxy and puts the real
 * one back in a finally block.
 */
package cn.cyvinex.mappy.page_talks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.PublishApi;
import backend.Store;
import chat.ChatClient;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.page_talks.tallke_dialog.MS_Share_dialog;
import cn.cyvinex.mappy.root.MainActivity;
import cn.cyvinex.mappy.wxapi.WXPayEntryActivity;
import host.Host;

/** Talks tab jobs on the feed cards, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MS_talks_fragTest {
    /**
     * Each user comes from Talks with a new phone number, so no two tests share a user; bob
     * authors most posts and me is the one signed in on the device.
     */
    private Store.User me, bob;
    private PublishApi pub;
    /**
     * Assigned inside each test, so the polling lambdas below read the feed of the current launch.
     */
    private MainActivity main;

    @Before
    public void users() {
        me = Talks.me("Ann");
        bob = Talks.other("Bob");
        pub = Talks.publish();
    }

    /**
     * Finds the first visible TabLayout with that id and selects tabs by their text rather than
     * their position; if no title matches, nothing is selected and the later row lookups time out.
     */
    private static void tab(View root, int tablayout, String title) {
        TabLayout tabs = Talks.find(root, TabLayout.class, t -> t.getId() == tablayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Every tab whose text matches is selected in turn, so with duplicate titles the last
            // match stays selected.
            if (title.equals(String.valueOf(tabs.getTabAt(i).getText()))) tabs.getTabAt(i).select();
        }
    }

    @Test
    public void feedTabsListPostsAndTravels() throws Exception {
        // Cid is not followed, which gives the following feed at the end a post that must not
        // appear there.
        pub.createBlog(Talks.other("Cid"), 31.2, 121.5, "T1 blog of Cid");
        // The inner createBlog makes Bob's stop, which becomes the single stop of the travel.
        pub.createTravel(bob, "T1 travel of Bob", pub.createBlog(bob, 39.9, 116.4, "T1 stop"));
        pub.createBlog(bob, 39.9, 116.4, "T1 blog of Bob", "长城");
        // Following is set before the launch, so the following feed loads with Bob already in it.
        me.following.add(bob.identifier);
        main = Talks.main();
        View root = main.getWindow().getDecorView();
        tab(root, R.id.ms_talks_sub_tablayout, "最新");
        // Feed 1 is the list fragment whose requiest_code argument is 1, the one this tab shows.
        View card = Talks.row(Talks.feed(main, 1), "T1 blog of Bob");
        assertNotNull(Talks.text(card, "Bob"));
        assertNotNull(Talks.text(card, "长城"));
        tab(root, R.id.ms_talks_sub_tablayout, "旅迹");
        Talks.row(Talks.feed(main, 2), "T1 travel of Bob");
        // This TabLayout is in the title bar, not the sub tabs; its tab switches the content to
        // feed 4.
        tab(root, R.id.ms_title_bar_title_tablayout, "关注");
        View following = Talks.feed(main, 4);
        Talks.row(following, "T1 blog of Bob");
        // text returns null when no visible TextView matches, so this shows Cid's post is left out
        // of the following feed.
        assertNull(Talks.text(following, "T1 blog of Cid"));
    }

    /** Launch, talks tab, 最新: the card of the newest post, which shows that text. */
    private View latestCard(String text) {
        main = Talks.main();
        tab(main.getWindow().getDecorView(), R.id.ms_talks_sub_tablayout, "最新");
        return Talks.row(Talks.feed(main, 1), text);
    }

    /**
     * Reads a counter label from the card; the id must name a TextView or the cast fails.
     */
    private static String count(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void likeAndUnlikeFromTheCard() throws Exception {
        PublishApi.Post blog = pub.createBlog(bob, 39.9, 116.4, "T2 blog");
        View card = latestCard("T2 blog");
        card.findViewById(R.id.ms_action_like_btn).performClick();
        // The row is fetched again on every poll, because after the like the list may bind the
        // post to a different view than card.
        assertTrue(Host.waitFor(() -> "1".equals(count(Talks.row(Talks.feed(main, 1), "T2 blog"), R.id.ms_action_like_text)), 10000));
        assertEquals(Arrays.asList(me.identifier), blog.likers);
        assertEquals(1, bob.liked);
        // Bob's chat client is closed by try-with-resources; next waits up to 5 seconds for the
        // like notice.
        try (ChatClient bobsPhone = new ChatClient(bob.chat_token, "Bob")) {
            JsonObject note = bobsPhone.next(5000);
            assertEquals("Liked", note.get("session_identifier").getAsString());
            assertEquals("赞了你的动态", note.get("content").getAsString());
        }
        // A second tap on the same button takes the like back, which brings the counter to 0 and
        // empties likers.
        Talks.row(Talks.feed(main, 1), "T2 blog").findViewById(R.id.ms_action_like_btn).performClick();
        assertTrue(Host.waitFor(() -> "0".equals(count(Talks.row(Talks.feed(main, 1), "T2 blog"), R.id.ms_action_like_text)), 10000));
        assertTrue(blog.likers.isEmpty());
    }

    @Test
    public void favouriteOnlyForPostsWithAPlace() throws Exception {
        // Created first, so it is older and sits below the newer post, at adapter position 1.
        pub.createBlog(bob, 0, 0, "T3 blog without place");
        PublishApi.Post blog = pub.createBlog(bob, 39.9, 116.4, "T3 blog");
        View card = latestCard("T3 blog");
        card.findViewById(R.id.ms_action_faver_btn).performClick();
        assertTrue(Host.waitFor(() -> "1".equals(count(Talks.row(Talks.feed(main, 1), "T3 blog"), R.id.ms_action_faver_text)), 10000));
        assertEquals(Arrays.asList(blog), pub.favoritesOf(me.identifier));
        // row only sees views that are laid out and visible, so the list is scrolled until the
        // second row is bound.
        Talks.find(Talks.feed(main, 1), RecyclerView.class, r -> true).scrollToPosition(1);
        View noPlace = Talks.row(Talks.feed(main, 1), "T3 blog without place");
        // A post at coordinates 0, 0 gets no favourite icon or count; both views are GONE, not
        // just invisible.
        assertEquals(View.GONE, noPlace.findViewById(R.id.ms_action_faver_img).getVisibility());
        assertEquals(View.GONE, noPlace.findViewById(R.id.ms_action_faver_text).getVisibility());
    }

    @Test
    public void shareToMomentsReachesTheWeChatSdk() throws Exception {
        PublishApi.Post blog = pub.createBlog(bob, 39.9, 116.4, "T4 blog");
        List<Object> sent = new ArrayList<>();
        // The real SDK is kept, both so the proxy can forward to it and so it can be restored.
        IWXAPI sdk = WXPayEntryActivity.API();
        Field api = WXPayEntryActivity.class.getDeclaredField("api");
        api.setAccessible(true);
        // Every call is forwarded to the real SDK; for sendReq, the request and the value it
        // returned are recorded, in that order.
        api.set(null, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (proxy, m, args) -> {
            Object answer = m.invoke(sdk, args);
            if (m.getName().equals("sendReq")) Collections.addAll(sent, args[0], answer);
            return answer;
        }));
        try {
            latestCard("T4 blog").findViewById(R.id.ms_action_share_btn).performClick();
            Dialog share = ShadowDialog.getLatestDialog();
            assertTrue(share instanceof MS_Share_dialog);
            Field bmp = MS_Share_dialog.class.getDeclaredField("bmp");
            bmp.setAccessible(true);
            // Waits until the dialog holds its thumbnail bitmap, so that the thumbData checks
            // below have an image to read.
            assertTrue("thumbnail fetched", Host.waitFor(() -> get(bmp, share) != null, 10000));
            share.findViewById(R.id.ms_share_btn1).performClick();
        } finally {
            // Restored in finally because the static field outlives this test and would otherwise
            // stay a proxy for later tests.
            api.set(null, sdk);
        }
        // sent[0] is the request handed to sendReq and sent[1] is the value it returned.
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("https://www.share-site.example/share/blog?identifier=" + blog.id, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("T4 blog", req.message.description);
        assertEquals(120, BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length).getWidth());
        // With no WeChat app on the device the real SDK returns false, yet the request was still
        // built and passed on.
        assertEquals("no WeChat on this device", false, sent.get(1));
        // The share dialog closes after the tap even though sending returned false.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Wraps the checked exception so the field can be read inside a waitFor lambda.
     */
    private static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void placeOfACardOnTheMainMap() throws Exception {
        PublishApi.Post blog = pub.createBlog(bob, 30.25, 120.15, "T17 blog");
        // The place name is set on the stored post before the launch, so the card shows a place
        // text to tap.
        blog.build = "西湖";
        latestCard("T17 blog").findViewById(R.id.ms_blog_item_location_text).performClick();
        // Advances the main looper by two seconds, so delayed work for the tab switch and camera
        // move runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        CameraPosition camera = ((MapView) main.findViewById(R.id.map)).getMap().getCameraPosition();
        assertEquals(30.25, camera.target.latitude, 1e-6);
        assertEquals(120.15, camera.target.longitude, 1e-6);
        // The map is moved to the post at zoom level exactly 14.
        assertEquals(14, camera.zoom, 0);
        // The world tab of the main screen ends up selected.
        assertTrue(main.findViewById(R.id.ms_main_world).isSelected());
    }
}
