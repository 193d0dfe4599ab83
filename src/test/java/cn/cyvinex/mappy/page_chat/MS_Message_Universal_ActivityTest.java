/*
 * Bob likes, comments on and follows Ann through the REST API. Each action must light its own
 * point in Ann's message centre, and the comment list must show Bob and his comment. Ann's post is
 * created before the app launches, and Bob acts after launch, so his notices arrive while
 * MainActivity is running.
 */
package cn.cyvinex.mappy.page_chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.PublishApi;
import backend.Store;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import host.Host;

/** Ch5: another user's like, comment and follow reach the user's notification lists. */
@RunWith(RobolectricTestRunner.class)
public class MS_Message_Universal_ActivityTest {

    @Test
    public void likeCommentAndFollowReachTheirLists() throws Exception {
        // Bob is signed in only on the backend, before Ann signs in on the app; his name is set so
        // it can be found in the comment list.
        Store.User bob = Host.boot().store.signIn("13900000051");
        bob.name = "Bob";
        Store.User me = Host.signedIn("13900000052", "Ann");
        // The post is created directly through PublishApi, so Bob's actions have a post to target.
        PublishApi.Post blog = PublishApi.of(Host.boot()).createBlog(me, 39.9, 116.4, "长城");
        Activity main = Host.follow(Host.launch(), 10000);
        // Each call runs synchronously with Bob's ms_token.
        MS_Server.ser.put_Like(bob.ms_token, blog.id).execute();
        MS_Server.ser.post_CommentInfo(bob.ms_token, blog.id, "真美").execute();
        MS_Server.ser.put_follow(bob.ms_token, me.identifier).execute();

        main.findViewById(R.id.ms_main_chat).performClick();
        // The points are awaited in turn, each for up to 5 seconds.
        for (int point : new int[]{R.id.ms_msg_like_point, R.id.ms_msg_comment_point, R.id.ms_msg_focuse_point}) {
            assertTrue(Host.waitFor(() -> main.findViewById(point).getVisibility() == View.VISIBLE, 5000));
        }
        main.findViewById(R.id.ms_msg_comment_btn).performClick();
        Activity comments = Host.follow(main, 3000);
        assertEquals(MS_Message_Universal_Activity.class, comments.getClass());
        assertTrue(Host.texts(comments).contains("Bob"));
        // Matches by containment, since the comment may be shown inside longer text.
        assertTrue(Host.texts(comments).stream().anyMatch(t -> t.contains("真美")));
    }
}
