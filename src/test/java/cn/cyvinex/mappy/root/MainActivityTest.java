/*
 * Each test signs a user in and launches the app, then follows the start page to MainActivity. It
 * works through real views, the main looper and reflection on private fields. The badge test sends
 * from a second user's ChatClient before launch, and the tab test publishes a blog through
 * PublishApi so pages have content. The back-press test moves MainActivity's lastTime back to
 * simulate elapsed time, and the map test sends a blog to a recreated MainActivity through the
 * static locaed_to_map.
 */
package cn.cyvinex.mappy.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import backend.Backend;
import backend.PublishApi;
import backend.Store;
import chat.ChatClient;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.models.MS_Preview;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.torrazo.msmi.MSMI;
import host.Host;

/** Tabs, chat badge and exit of MainActivity as the start opens it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void messageSentWhileOfflineArrivesOnStartAndShowsOnBadge() throws Exception {
        Store.User me = Host.signedIn("13900000011", "Ann");
        Store.User bob = Host.boot().store.signIn("13900000012");
        // The message is sent before the app is launched, and try-with-resources closes the peer's
        // connection when the test ends.
        try (ChatClient peer = new ChatClient(bob.chat_token, "Bob")) {
            peer.send(me.identifier, "在吗");
            Activity main = Host.follow(Host.launch(), 10000);
            assertEquals(MainActivity.class, main.getClass());
            Object badge = main.findViewById(R.id.ms_main_chat);
            // badgeNum is a private field of the chat tab view, read by reflection; one unread
            // message should make it 1.
            assertTrue(Host.waitFor(() -> (int) ReflectionHelpers.getField(badge, "badgeNum") == 1, 5000));
        }
    }

    @Test
    public void eachTabButtonSelectsItsPageAndTheTabsShowTheirContent() throws Exception {
        Store.User bob = Host.boot().store.signIn("13900000013");
        bob.name = "Bob";
        PublishApi.of(Backend.start()).createBlog(bob, 31.23, 121.47, "外滩夜景");
        Host.signedIn("13900000014", "Ann");
        Activity main = Host.follow(Host.launch(), 10000);
        // The test waits for Bob's blog text and the signed-in name Ann, so the pages have loaded
        // before any tab is clicked.
        assertTrue(Host.waitFor(() -> Host.texts(main).contains("外滩夜景") && Host.texts(main).contains("Ann"), 10000));

        // The tab buttons are listed in page order: the i-th button must show page i and be the
        // only selected button.
        int[] tabs = {R.id.ms_main_world, R.id.ms_main_talk, R.id.ms_main_plan, R.id.ms_main_chat, R.id.ms_main_user};
        ViewPager pager = main.findViewById(R.id.ms_main_viewpager);
        View decor = main.getWindow().getDecorView();
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            Host.waitFor(() -> true, 0);
            assertEquals(i, pager.getCurrentItem());
            for (int j = 0; j < tabs.length; j++) assertEquals(i == j, main.findViewById(tabs[j]).isSelected());
        }
        // The user page's will_show turns the status bar icons light, its will_hiden dark again.
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // After the loop the user page is showing with the light-status-bar flag clear; going to
        // talks sets the flag.
        main.findViewById(R.id.ms_main_talk).performClick();
        Host.waitFor(() -> true, 0);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    }

    @Test
    public void secondBackPressWithinFiveSecondsStopsChatAndFinishes() {
        Host.signedIn("13900000015", "Ann");
        Activity main = Host.follow(Host.launch(), 10000);
        // The static link in MSMI is set once MainActivity is up, and the exit must clear it back
        // to null.
        assertNotNull(ReflectionHelpers.getStaticField(MSMI.class, "link"));

        back(main);
        // The first back press only shows the exit hint toast.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // MainActivity times the presses with System.currentTimeMillis: the first press moves 6 s back.
        ago(main, 6000);
        // Six seconds after the last press counts as a new first press: a second hint toast and no
        // finish.
        back(main);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());

        // Four seconds is inside the five-second window, so this press finishes the activity
        // without a third toast.
        ago(main, 4000);
        back(main);
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(main.isFinishing());
        // The exit also stops the chat link.
        assertNull(ReflectionHelpers.getStaticField(MSMI.class, "link"));
    }

    @Test
    public void blogOpensOnTheMapAfterTheMainScreenIsRecreated() {
        Host.signedIn("13900000016", "Ann");
        Activity first = Host.follow(Host.launch(), 10000);
        // As after a rotation: a new MainActivity is built from the saved state, and the fragment
        // manager puts the five pages back.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, first.getIntent()).setup().recreate().get();
        MS_Publish blog = new MS_Publish();
        blog.lat = 30.25;
        blog.lon = 120.15;
        blog.previews.add(new MS_Preview("/blog.png"));
        // locaed_to_map is static, so it must reach the recreated activity's pages rather than
        // those of the destroyed first one.
        MainActivity.locaed_to_map(blog);
        // Two seconds of looper time let the posted page switch and the camera move run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        CameraPosition camera = ((MapView) main.findViewById(R.id.map)).getMap().getCameraPosition();
        assertEquals(30.25, camera.target.latitude, 1e-6);
        assertEquals(120.15, camera.target.longitude, 1e-6);
        // The pager has switched to page 0, the world tab's page.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.ms_main_viewpager)).getCurrentItem());
    }

    /**
     * Moves the private lastTime back by millis, so the next back press sees that much more time
     * since the previous one.
     */
    private static void ago(Activity main, long millis) {
        ReflectionHelpers.setField(main, "lastTime", (long) ReflectionHelpers.getField(main, "lastTime") - millis);
    }

    /**
     * Sends only a BACK key-down through dispatchKeyEvent.
     */
    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
