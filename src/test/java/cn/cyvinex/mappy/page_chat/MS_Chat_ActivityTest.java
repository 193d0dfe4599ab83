/*
 * Walks one text message each way between two users. Ann is signed in on the app, and Bob speaks
 * through a ChatClient on his chat token. Bob's message raises the chat badge, appears as the
 * single session row, and opens in the chat screen, which clears the badge. Ann's reply is then
 * read back from Bob's client. try-with-resources closes Bob's client when the steps end or an
 * assertion fails.
 */
package cn.cyvinex.mappy.page_chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import backend.Store;
import chat.ChatClient;
import cn.cyvinex.mappy.R;
import host.Host;

/** Ch1 + Ch2: a text from another user shows in the message centre, opens in the chat, and the reply reaches them. */
@RunWith(RobolectricTestRunner.class)
public class MS_Chat_ActivityTest {

    @Test
    public void twoUsersExchangeTextThroughMessageCentreAndChat() throws Exception {
        Store.User me = Host.signedIn("13900000021", "Ann");
        // Bob is signed in only on the backend store, not in the app; his chat_token connects the
        // ChatClient.
        Store.User bob = Host.boot().store.signIn("13900000022");
        try (ChatClient peer = new ChatClient(bob.chat_token, "Bob")) {
            // The app is launched before Bob sends, so the message arrives while MainActivity is
            // running.
            Activity main = Host.follow(Host.launch(), 10000);
            View badge = main.findViewById(R.id.ms_main_chat);
            peer.send(me.identifier, "你好");
            // badgeNum is read by reflection; one unread message gives 1.
            assertTrue(Host.waitFor(() -> (int) ReflectionHelpers.getField(badge, "badgeNum") == 1, 5000));

            badge.performClick();
            RecyclerView sessions = main.findViewById(R.id.ms_message_recyclervier);
            assertTrue(Host.waitFor(() -> sessions.getChildCount() == 1, 3000));
            View row = sessions.getChildAt(0);
            assertEquals("Bob", ((TextView) row.findViewById(R.id.ms_chat_item_name)).getText().toString());
            assertEquals("你好", ((TextView) row.findViewById(R.id.ms_chat_item_content)).getText().toString());
            // The time label for a message that has just arrived.
            assertEquals("刚刚", ((TextView) row.findViewById(R.id.ms_msg_item_subtitle)).getText().toString());
            // ms_chat_item_bukege is the row's unread marker.
            assertEquals(View.VISIBLE, row.findViewById(R.id.ms_chat_item_bukege).getVisibility());

            row.performClick();
            // The row's click only records the intent; Host.start builds the chat activity from
            // it.
            Activity chat = Host.start(Shadows.shadowOf(main).getNextStartedActivity());
            assertTrue(Host.texts(chat).contains("你好"));
            // Opening the chat marks its messages read, so the badge drops to 0.
            assertEquals(0, (int) ReflectionHelpers.getField(badge, "badgeNum"));

            ((EditText) chat.findViewById(R.id.ms_chat_edit_text)).setText("收到");
            chat.findViewById(R.id.ms_chat_send_btn).performClick();
            // Waits up to 5 seconds for Bob's client to receive a message. session_identifier is
            // Ann's identifier, as the session looks from Bob's side.
            JsonObject got = peer.next(5000);
            assertEquals("收到", got.get("content").getAsString());
            assertEquals(me.identifier, got.get("session_identifier").getAsString());
            assertEquals("Ann", got.getAsJsonObject("sender").get("name").getAsString());
            assertTrue(Host.waitFor(() -> Host.texts(chat).contains("收到"), 3000));

            chat.finish();
            // After the chat closes, the session row shows the reply as its last content, and its
            // unread marker is hidden.
            assertTrue(Host.waitFor(() -> "收到".equals(((TextView) sessions.getChildAt(0).findViewById(R.id.ms_chat_item_content)).getText().toString()), 3000));
            assertEquals(View.GONE, sessions.getChildAt(0).findViewById(R.id.ms_chat_item_bukege).getVisibility());
        }
    }
}
