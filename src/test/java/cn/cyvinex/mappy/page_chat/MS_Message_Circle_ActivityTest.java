/*
 * Follows one join request for a circle that needs approval. Ann owns the circle; Bob asks to join
 * through the REST API, which must not make him a member but must raise Ann's chat badge. Ann
 * opens her circle messages, finds Bob's request row and approves it through a confirmation
 * dialog. The row then shows the approval and hides its button, the backend lists Bob as a member,
 * and Bob's chat client receives an information object whose m_opt is Passed and whose m_id is the
 * circle's identifier. Circle creation, row finding and backend lookups come from CircleScreens.
 */
package cn.cyvinex.mappy.page_chat;

import static cn.cyvinex.mappy.page_circle.CircleScreens.circle;
import static cn.cyvinex.mappy.page_circle.CircleScreens.next;
import static cn.cyvinex.mappy.page_circle.CircleScreens.row;
import static cn.cyvinex.mappy.page_circle.CircleScreens.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import backend.Store;
import chat.ChatClient;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import host.Host;

/** Ci2 with Ch7: a join request reaches the owner's circle messages, who approves it; the applicant becomes a member. */
@RunWith(RobolectricTestRunner.class)
public class MS_Message_Circle_ActivityTest {

    @Test
    public void ownerApprovesAJoinRequestFromCircleMessages() throws Exception {
        Store.User me = Host.signedIn("13930000001", "Ann");
        Store.User bob = Host.boot().store.signIn("13930000002");
        // The name is set so that the request row and the dialog title show "Bob".
        bob.name = "Bob";
        // approve 1 makes joining need the owner's consent; the join response echoes the same
        // value.
        String id = circle(me, "摄影沙龙", "摄影", 1);
        Activity main = Host.follow(Host.launch(), 10000);
        View badge = main.findViewById(R.id.ms_main_chat);
        // Bob's chat client is open before he asks to join, so it can receive the approval later.
        try (ChatClient applicant = new ChatClient(bob.chat_token, "Bob")) {
            // Bob asks to join from his device.
            JsonObject joined = MS_Server.ser.join_circle(bob.ms_token, id).execute().body();
            assertEquals(1, joined.getAsJsonObject("ms_content").get("approve").getAsInt());
            // stored() reads the circle from the backend, so membership is checked there, not on
            // screen.
            assertFalse(stored(id).members.contains(bob.identifier));
            assertTrue(Host.waitFor(() -> (int) ReflectionHelpers.getField(badge, "badgeNum") == 1, 5000));

            badge.performClick();
            main.findViewById(R.id.ms_msg_circle_btn).performClick();
            Activity list = next(main, MS_Message_Circle_Activity.class);
            // row() waits up to 10 seconds for a row showing "Bob".
            View request = row(list.findViewById(R.id.ms_title_xlist_view), "Bob");
            assertTrue(Host.texts(list).contains("申请加入摄影沙龙"));
            request.findViewById(R.id.ms_msg_item_btn).performClick();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            // The confirmation title names the applicant.
            assertEquals("是否同意Bob的请求？", shadowOf(ask).getTitle().toString());
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            // The row's status text changes asynchronously after the positive button.
            assertTrue(Host.waitFor(() -> Host.texts(list).contains("已同意"), 5000));
            assertTrue(stored(id).members.contains(bob.identifier));
            assertEquals(View.GONE, ((TextView) row(list.findViewById(R.id.ms_title_xlist_view), "Bob")
                    .findViewById(R.id.ms_msg_item_btn)).getVisibility());
            // Waits up to 5 seconds for the approval to reach Bob's client.
            JsonObject result = applicant.next(5000);
            assertEquals("Passed", result.getAsJsonObject("information").get("m_opt").getAsString());
            assertEquals(id, result.getAsJsonObject("information").get("m_id").getAsString());
        }
    }
}
