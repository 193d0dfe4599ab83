/*
 * Signs a user in, reaches MainActivity, then opens the notification list screen and adds system
 * notices one at a time through the chat connection. After the first notice, a downward pull from
 * the top refreshes the list to one row. After the second, a click on the footer loads the list
 * again, to two rows. The notice helper waits until the posted notification carries its text, so
 * each reload comes after the app has received the notice.
 */
package cn.cyvinex.mappy.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import backend.Store;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.page_chat.MS_Message_Notification_Activity;
import host.Host;

/** XListView's pull-to-refresh and load-more, as the system notification list reloads with them. */
@RunWith(RobolectricTestRunner.class)
public class XListViewTest {
    /**
     * Both are set in the test and read by notice, so they are fields rather than locals.
     */
    private Store.User user;
    private ShadowNotificationManager notices;

    @Test
    public void pullRefreshesAndFooterLoadsMore() {
        user = Host.signedIn("13900000031", "Ann");
        Activity main = Host.follow(Host.launch(), 10000);
        notices = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        Activity screen = Host.start(new Intent(main, MS_Message_Notification_Activity.class));
        XListView list = screen.findViewById(R.id.ms_title_xlist_view);

        notice("第一条");
        long t = SystemClock.uptimeMillis();
        // The pull starts at y 10 and moves 40 px every 20 ms to y 410, 400 px down in all, before
        // it is released.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 50, 10 + 40 * i, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 50, 410, 0));
        // rows leaves out the header and footer views, so this counts notices only.
        assertEquals(1, rows(list));

        // The list's last child is the footer, and its first child is the view that starts loading
        // more.
        notice("第二条");
        ((ViewGroup) list.getChildAt(list.getChildCount() - 1)).getChildAt(0).performClick();
        assertEquals(2, rows(list));
    }

    /** A system notice from the chat stand-in, once the app has posted it. */
    private void notice(String text) {
        JsonObject sender = new JsonObject();
        sender.addProperty("identifier", "system");
        sender.addProperty("name", "系统");
        Host.boot().chat().sendSystem(user.identifier, "SysNotifi", sender, text, null);
        // Waits up to 5000 ms until the notification manager holds a notification and the first
        // one carries this notice's text.
        assertTrue(Host.waitFor(() -> notices.size() > 0
                && text.equals(notices.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT)), 5000));
    }

    private static int rows(XListView list) {
        // A ListView's getCount includes its header and footer views, so both counts are taken
        // off.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}
