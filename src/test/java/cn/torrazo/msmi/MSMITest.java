/*
 * Signs in a fresh user, starts the MSMI chat library the way the app does, and uses ChatClient
 * peers plus the host's ChatServer to check unread counting, session deletion and connecting after
 * the server comes back. The count the library reports goes through the callback given to
 * start_with_config into badge, and each test waits on it with Host.waitFor before it looks at
 * sessions. Each test gets its own identifier from @Before, and the last test calls startChat a
 * second time while the server is stopped.
 */
package cn.torrazo.msmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.List;

import backend.Store;
import chat.ChatClient;
import chat.ChatServer;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import host.Host;

/** The library's rules the chat jobs rest on: unread counts, session deletion and staying connected. */
@RunWith(RobolectricTestRunner.class)
public class MSMITest {
    /**
     * A one-element array so the lambda in startChat can write to it; -1 means the library has not
     * reported a count yet.
     */
    private final int[] badge = {-1};
    private Store.User me;

    @Before
    public void startAs() {
        me = Host.boot().store.signIn(Store.newId());
        startChat();
    }

    /** Starts the chat as MainActivity does. */
    private void startChat() {
        MSMI_User user = new MSMI_User(me.identifier, "Ann", null);
        user.token = me.chat_token;
        MSMI.start_with_config(RuntimeEnvironment.getApplication(), MS_Server.config, user, R.mipmap.app_icons, n -> badge[0] = n);
    }

    private ChatClient peer(String phone, String name) throws Exception {
        return new ChatClient(Host.boot().store.signIn(phone).chat_token, name);
    }

    /**
     * Reads every remaining row as an MSMI_Message, joins the contents with ';' after each one
     * (two rows "1" and "2" give "1;2;"), and closes the cursor.
     */
    private static String texts(Cursor c) {
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) s.append(new MSMI_Message(c).content).append(';');
        c.close();
        return s.toString();
    }

    @Test
    public void incomingMessagesCountUntilTheirSessionIsOpened() throws Exception {
        try (ChatClient bob = peer("13900000071", "Bob"); ChatClient eve = peer("13900000072", "Eve")) {
            bob.send(me.identifier, "1");
            bob.send(me.identifier, "2");
            eve.send(me.identifier, "3");
            JsonObject admin = new JsonObject();
            admin.addProperty("identifier", "admin");
            Host.boot().chat().sendSystem(me.identifier, "SysNotifi", admin, "4", null);
            // The count includes the notification session: Bob's 2 plus Eve's 1 plus the system
            // message make 4.
            assertTrue(Host.waitFor(() -> badge[0] == 4, 5000));

            MSMI_Session withBob = MSMI.chat_session_list().stream().filter(s -> "Bob".equals(s.session_title)).findFirst().get();
            assertEquals(2, withBob.un_read_number);
            // Sending our own message must not change the unread count, as the next assertion
            // checks.
            MSMI.send_message_sts(withBob, "mine", null, null, "text", null);
            assertEquals(4, badge[0]);
            // Opening Bob's messages with true clears his 2 unread, so the count drops from 4 to 2
            // (Eve's 1 plus the system message).
            assertEquals("1;2;mine;", texts(MSMI.messages_in_session(withBob, true)));
            assertEquals(2, badge[0]);
            // The system message is counted in the notification list, not the chat list, which
            // still holds only Bob and Eve.
            List<MSMI_Session> system = MSMI.notification_session_list();
            assertEquals(1, system.size());
            assertEquals(1, system.get(0).un_read_number);
            assertEquals(2, MSMI.chat_session_list().size());
        }
    }

    @Test
    public void deletedSessionLosesItsMessagesAndStartsAfresh() throws Exception {
        try (ChatClient bob = peer("13900000073", "Bob")) {
            bob.send(me.identifier, "old");
            assertTrue(Host.waitFor(() -> badge[0] == 1, 5000));
            // Deleting the only session drops its 1 unread, so the count goes to 0 and the list
            // empties.
            MSMI.delete_sessions(MSMI.chat_session_list().get(0).id);
            assertEquals(0, badge[0]);
            assertTrue(MSMI.chat_session_list().isEmpty());

            bob.send(me.identifier, "new");
            assertTrue(Host.waitFor(() -> badge[0] == 1, 5000));
            MSMI_Session again = MSMI.chat_session_list().get(0);
            // The recreated session shows only the new message; "old" went with the deleted
            // session.
            assertEquals("new;", texts(MSMI.messages_in_session(again, true)));
        }
    }

    @Test
    public void chatStartedWhileServerIsDownConnectsLaterAndReceives() throws Exception {
        ChatServer server = Host.boot().chat();
        // The server is stopped before startChat so its first connect fails; the finally restarts
        // the server even if startChat throws.
        server.stop();
        try {
            startChat();
            Thread.sleep(1000);   // its first connect is refused meanwhile
        } finally {
            server.start();
        }
        try (ChatClient bob = peer("13900000074", "Bob")) {
            bob.send(me.identifier, "hello");
            // Runs the main-looper tasks that fall due within the next 6 simulated seconds; the
            // following wait expects the message to have arrived after this.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertTrue(Host.waitFor(() -> badge[0] == 1, 5000));
            assertEquals("hello;", texts(MSMI.messages_in_session(MSMI.chat_session_list().get(0), true)));
        }
    }
}
