/*
 * Checks that deleting a chat session also clears its unread count. Two messages from Bob form one
 * session and set the badge to 2. A long press on that row opens a confirmation dialog, and its
 * positive button removes the row and sets the badge back to 0.
 */
package cn.cyvinex.mappy.page_chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import backend.Store;
import chat.ChatClient;
import cn.cyvinex.mappy.R;
import host.Host;

/** Ch4: a long press on a chat session and 确定 delete it with its unread messages. */
@RunWith(RobolectricTestRunner.class)
public class MS_Message_FragmentTest {

    @Test
    public void longPressDeletesChatSession() throws Exception {
        Store.User me = Host.signedIn("13900000031", "Ann");
        Store.User bob = Host.boot().store.signIn("13900000032");
        try (ChatClient peer = new ChatClient(bob.chat_token, "Bob")) {
            Activity main = Host.follow(Host.launch(), 10000);
            View badge = main.findViewById(R.id.ms_main_chat);
            // Both messages come from the same peer, so they share one session row.
            peer.send(me.identifier, "一");
            peer.send(me.identifier, "二");
            // The badge counts unread messages, not sessions: 2 here.
            assertTrue(Host.waitFor(() -> (int) ReflectionHelpers.getField(badge, "badgeNum") == 2, 5000));

            badge.performClick();
            RecyclerView sessions = main.findViewById(R.id.ms_message_recyclervier);
            assertTrue(Host.waitFor(() -> sessions.getChildCount() == 1, 3000));
            sessions.getChildAt(0).performLongClick();
            // The long press opens an AlertDialog, taken as the latest one Robolectric recorded.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("确认删除聊天记录?", Shadows.shadowOf(dialog).getTitle().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(Host.waitFor(() -> sessions.getChildCount() == 0, 3000));
            // Read right after the row disappears, so the badge must already be 0 by then.
            assertEquals(0, (int) ReflectionHelpers.getField(badge, "badgeNum"));
        }
    }
}
