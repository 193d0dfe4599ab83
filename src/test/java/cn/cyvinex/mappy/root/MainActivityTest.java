package cn.cyvinex.mappy.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import backend.Store;
import chat.ChatClient;
import cn.cyvinex.mappy.R;
import host.Host;

/** M2: MainActivity connects to the chat with the user's chat_token; unread counts reach the chat tab badge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void messageSentWhileOfflineArrivesOnStartAndShowsOnBadge() throws Exception {
        Store.User me = Host.signedIn("13900000011", "Ann");
        Store.User bob = Host.boot().store.signIn("13900000012");
        try (ChatClient peer = new ChatClient(bob.chat_token, "Bob")) {
            peer.send(me.identifier, "在吗");
            Activity main = Host.follow(Host.launch(), 10000);
            assertEquals(MainActivity.class, main.getClass());
            Object badge = main.findViewById(R.id.ms_main_chat);
            assertTrue(Host.waitFor(() -> (int) ReflectionHelpers.getField(badge, "badgeNum") == 1, 5000));
        }
    }
}
