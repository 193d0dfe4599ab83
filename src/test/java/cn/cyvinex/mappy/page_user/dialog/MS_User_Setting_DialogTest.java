/*
 * Checks that the customer-service entry in the user settings sheet opens a chat whose session
 * points at the service account, and that a typed message reaches that account. The account is
 * found in the backend store from the session extra in the chat activity's intent, and a
 * ChatClient signed in with its chat token receives the message. The ChatClient is closed by
 * try-with-resources when the test ends.
 */
package cn.cyvinex.mappy.page_user.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.Store;
import chat.ChatClient;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.page_chat.MS_Chat_Activity;
import cn.torrazo.msmi.MSMI_Session;
import host.Host;

/** Ch3: 联系客服 opens a chat with the stand-in's service account, which gets the user's message. */
@RunWith(RobolectricTestRunner.class)
public class MS_User_Setting_DialogTest {

    @Test
    public void contactServiceOpensChatWithServiceAccount() throws Exception {
        Store.User me = Host.signedIn("13900000051", "Ann");
        Activity main = Host.follow(Host.launch(), 10000);
        main.findViewById(R.id.ms_main_user).performClick();
        main.findViewById(R.id.ms_user_frag_head_setting).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.ms_user_setting_service).performClick();

        Activity chat = Host.follow(main, 5000);
        assertEquals(MS_Chat_Activity.class, chat.getClass());
        assertTrue(Host.texts(chat).contains("客服"));
        MSMI_Session session = chat.getIntent().getParcelableExtra("session");
        // The session identifier read from the intent is the key into the store's users map,
        // giving the service account the chat was opened with.
        Store.User service = Host.boot().store.users.get(session.session_identifier);
        try (ChatClient desk = new ChatClient(service.chat_token, service.name)) {
            ((EditText) chat.findViewById(R.id.ms_chat_edit_text)).setText("我要退款");
            chat.findViewById(R.id.ms_chat_send_btn).performClick();
            // Waits up to 5 seconds for the next message delivered to the service account; the
            // sender identifier check shows it came from the signed-in user.
            JsonObject got = desk.next(5000);
            assertEquals("我要退款", got.get("content").getAsString());
            assertEquals(me.identifier, got.getAsJsonObject("sender").get("identifier").getAsString());
        }
    }
}
