/*
 * Delivers a system notice to Ann without any peer client, by sending it from the chat server
 * under the key SysNotifi with an admin sender. The message centre's system entry then shows its
 * new-message text and point, and the badge reads 1. Opening that entry starts
 * MS_Message_Notification_Activity, which lists the sender name, the notice and its time label,
 * and clears the badge.
 */
package cn.cyvinex.mappy.page_chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import backend.Store;
import cn.cyvinex.mappy.R;
import host.Host;

/** Ch6: a system notice sent through the chat stand-in shows in the message centre and in the notification list. */
@RunWith(RobolectricTestRunner.class)
public class MS_Message_Notification_ActivityTest {

    @Test
    public void systemNoticeShowsInCentreAndOpensInList() {
        Store.User me = Host.signedIn("13900000041", "Ann");
        Activity main = Host.follow(Host.launch(), 10000);
        View badge = main.findViewById(R.id.ms_main_chat);
        JsonObject admin = new JsonObject();
        admin.addProperty("identifier", "admin");
        admin.addProperty("name", "系统管理员");
        // SysNotifi is the identifier of the system session the notice is stored under; the admin
        // object supplies the sender name shown later.
        Host.boot().chat().sendSystem(me.identifier, "SysNotifi", admin, "服务器今晚维护", null);

        badge.performClick();
        TextView sysText = main.findViewById(R.id.ms_msg_sys_text);
        // The entry's text carries the count 1 for the single notice.
        assertTrue(Host.waitFor(() -> "收到1条新消息".equals(sysText.getText().toString()), 5000));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ms_msg_sys_point).getVisibility());
        assertEquals(1, (int) ReflectionHelpers.getField(badge, "badgeNum"));

        main.findViewById(R.id.ms_msg_sys_btn).performClick();
        Activity list = Host.follow(main, 3000);
        assertEquals(MS_Message_Notification_Activity.class, list.getClass());
        assertTrue(Host.texts(list).containsAll(Arrays.asList("系统管理员", "服务器今晚维护", "刚刚")));
        // Opening the notification list marks the notice read, so the badge is 0.
        assertEquals(0, (int) ReflectionHelpers.getField(badge, "badgeNum"));
    }
}
