/*
 * Exercises MS_Blog_Detail_Activity as reached from the app: posts, comments and replies are
 * seeded through PublishApi and MS_Server calls, then the app is launched, a feed is opened and a
 * post's text tapped to open its detail. Helpers open that detail and wait until both its remark
 * and comment adapter have loaded, find comment rows by their text, click rows as list items, and
 * type into the latest comment sheet. Assertions check the screen and the backend's Post and
 * Comment objects, and the chat notices through ChatClient. Menus and sheets are taken as the
 * latest dialog shown, so each helper relies on the click just before it having opened one.
 */
package cn.cyvinex.mappy.page_talks.talke_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import backend.PublishApi;
import backend.Store;
import chat.ChatClient;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.page_talks.Talks;
import cn.cyvinex.mappy.page_talks.tallke_dialog.MS_Detail_Dialog;
import cn.cyvinex.mappy.page_user.dialog.MS_Gift_Dialog;
import cn.cyvinex.mappy.root.MainActivity;
import host.Host;

/** Post detail jobs, from the app's start through a feed card, on the stand-in's posts. */
@RunWith(RobolectricTestRunner.class)
public class MS_Blog_Detail_ActivityTest {
    /**
     * cid serves as a third person whose comments and replies are neither the viewer's nor the
     * author's.
     */
    private Store.User me, bob, cid;
    private PublishApi pub;
    private MainActivity main;

    @Before
    public void users() {
        me = Talks.me("Ann");
        bob = Talks.other("Bob");
        cid = Talks.other("Cid");
        pub = Talks.publish();
    }

    /** Launch, talks tab, 最新, tap the text of the newest post: its detail, loaded. */
    private Activity detail(String remark) {
        // Stored in the field, so tests can go back to main's feed after the detail closes.
        main = Talks.main();
        TabLayout tabs = main.findViewById(R.id.ms_talks_sub_tablayout);
        // Selects the second sub tab by position; the feed looked up below is the list whose
        // requiest_code is 1.
        tabs.getTabAt(1).select();
        // The remark text view itself is clicked, not the row, and that is what starts the detail
        // activity.
        Talks.text(Talks.row(Talks.feed(main, 1), remark), remark).performClick();
        // follow returns the activity main starts within 5 seconds; the class check catches any
        // other screen.
        Activity detail = Host.follow(main, 5000);
        assertEquals(MS_Blog_Detail_Activity.class, detail.getClass());
        // Both parts are awaited because the remark can arrive before the comment adapter is set,
        // and the comment helpers need the adapter.
        assertTrue(Host.waitFor(() -> ((TextView) detail.findViewById(R.id.ms_blog_item_remark)).getText().toString().equals(remark)
                && ((ExpandableListView) detail.findViewById(R.id.comment_list)).getExpandableListAdapter() != null, 10000));
        return detail;
    }

    /** A comment (or reply, when the id is a comment's) that the user sent. */
    private static String comment(Store.User from, String id, String text) throws Exception {
        // With a post id this makes a comment, and with a comment id a reply; it returns the new
        // identifier, so comment(bob, comment(cid, id, "Nice"), "Thanks") is Bob replying to Cid's
        // comment.
        return MS_Server.ser.post_CommentInfo(from.ms_token, id, text).execute().body()
                .getAsJsonObject("ms_content").get("identifier").getAsString();
    }

    /** The comment list's row that shows the text. */
    private static View commentRow(Activity detail, String text) {
        ExpandableListView list = detail.findViewById(R.id.comment_list);
        assertTrue(text, Host.waitFor(() -> Talks.text(list, text) != null, 10000));
        // Climbs the parents from the matching text view until it reaches a direct child of the
        // list, which is the row.
        View v = Talks.text(list, text);
        while (v.getParent() != list) v = (View) v.getParent();
        return v;
    }

    private static void click(Activity detail, View row) {
        ExpandableListView list = detail.findViewById(R.id.comment_list);
        // Turns the row into its flat position, so performItemClick goes through the list's own
        // click listeners as a tap would.
        int p = list.getPositionForView(row);
        list.performItemClick(row, p, list.getItemIdAtPosition(p));
    }

    /** Types into the open comment sheet and sends. */
    private static void send(String text) {
        // The latest dialog must be the comment sheet opened by the click just before this call.
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.dialog_comment_et)).setText(text);
        sheet.findViewById(R.id.dialog_comment_bt).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsPostTopicsCommentsAndReplies() throws Exception {
        PublishApi.Post blog = pub.createBlog(bob, 39.9, 116.4, "T5 blog", "故宫");
        // One comment and one reply, which the detail counts as 2 below.
        comment(bob, comment(cid, blog.id, "Nice"), "Thanks");
        Activity detail = detail("T5 blog");
        commentRow(detail, "Nice");
        // A reply is shown as its text prefixed with the name of the person it answers.
        commentRow(detail, "回复Cid:Thanks");
        assertNotNull(Talks.text(detail.getWindow().getDecorView(), "故宫"));
        assertEquals("2", text(detail, R.id.ms_action_commend_text));
        // Opening the detail once raises the post's view count to 1.
        assertEquals(1, blog.check_times);
    }

    @Test
    public void commentIsAddedEmptyOneIsRefused() throws Exception {
        PublishApi.Post blog = pub.createBlog(bob, 39.9, 116.4, "T6 blog");
        Activity detail = detail("T6 blog");
        detail.findViewById(R.id.edit_details).performClick();
        // Whitespace only: the sheet must not store a comment.
        send("   ");
        // A condition that is never true makes this a fixed one second pause, since a refused
        // comment changes nothing that could be polled.
        Host.waitFor(() -> false, 1000);
        assertTrue(blog.comments.isEmpty());
        detail.findViewById(R.id.edit_details).performClick();
        send("Lovely place");
        commentRow(detail, "Lovely place");
        assertTrue(Host.waitFor(() -> text(detail, R.id.ms_action_commend_text).equals("1"), 5000));
        assertEquals("Lovely place", blog.comments.get(0).content);
        assertEquals(me, blog.comments.get(0).user);
        try (ChatClient bobsPhone = new ChatClient(bob.chat_token, "Bob")) {
            // Bob, the post's author, gets a chat notice whose content carries the comment text.
            assertEquals("评论了你的动态：Lovely place", bobsPhone.next(5000).get("content").getAsString());
        }
    }

    @Test
    public void replyToACommentAndToAReply() throws Exception {
        PublishApi.Post blog = pub.createBlog(bob, 39.9, 116.4, "T7 blog");
        comment(bob, comment(cid, blog.id, "Nice"), "Thanks");
        Activity detail = detail("T7 blog");
        // Clicking a comment row opens the sheet addressed to that comment's author, as its hint
        // shows.
        click(detail, commentRow(detail, "Nice"));
        assertEquals("回复 Cid 的评论:", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_comment_et)).getHint().toString());
        send("Agreed");
        commentRow(detail, "回复Cid:Agreed");
        // Clicking a reply row answers the reply's author, here Bob, not the comment's author.
        click(detail, commentRow(detail, "回复Cid:Thanks"));
        send("You are welcome");
        commentRow(detail, "回复Bob:You are welcome");
        PublishApi.Comment nice = blog.comments.get(0);
        // All three replies sit under Cid's comment: Thanks, Agreed and You are welcome; the first
        // entry in replys is addressed to Bob.
        assertEquals(3, nice.replys.size());
        assertEquals(bob, nice.replys.get(0).toUser);
        // The counter adds the one comment to its three replies.
        assertEquals("4", text(detail, R.id.ms_action_commend_text));
    }

    @Test
    public void likeAndHideAComment() throws Exception {
        PublishApi.Post blog = pub.createBlog(bob, 39.9, 116.4, "T8 blog");
        comment(cid, blog.id, "Nice");
        Activity detail = detail("T8 blog");
        commentRow(detail, "Nice").findViewById(R.id.comments_dianzan).performClick();
        // The row is looked up again on every poll, since rebinding can replace the view.
        assertTrue(Host.waitFor(() -> ((TextView) commentRow(detail, "Nice").findViewById(R.id.comment_number)).getText().toString().equals("1"), 5000));
        assertEquals(me.identifier, blog.comments.get(0).likers.get(0));
        commentRow(detail, "Nice").findViewById(R.id.relays_left_dian).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // A comment by someone else offers report in its menu.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.lin_report).getVisibility());
        // Shield hides the comment only for the viewer: the counter drops to 0, the row goes, and
        // the viewer's id is added to hiddenFor.
        menu.findViewById(R.id.lin_shield).performClick();
        assertTrue(Host.waitFor(() -> text(detail, R.id.ms_action_commend_text).equals("0"), 5000));
        assertEquals(null, Talks.text(detail.findViewById(R.id.comment_list), "Nice"));
        assertTrue(blog.comments.get(0).hiddenFor.contains(me.identifier));
    }

    @Test
    public void hidingAReplyHidesOnlyThatReply() throws Exception {
        PublishApi.Post blog = pub.createBlog(bob, 39.9, 116.4, "T8 replies");
        // The viewer's own comment, with replies from Bob and Cid, in that order.
        String mine = comment(me, blog.id, "Mine");
        comment(bob, mine, "Bob's reply");
        comment(cid, mine, "Cid's reply");
        Activity detail = detail("T8 replies");
        commentRow(detail, "回复Ann:Cid's reply").findViewById(R.id.replys_user_left).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // Even under the viewer's own comment, another person's reply offers shield and report.
        shown(menu, true, R.id.lin_shield, R.id.lin_report);
        menu.findViewById(R.id.lin_shield).performClick();
        ExpandableListView list = detail.findViewById(R.id.comment_list);
        // Only Cid's reply leaves the list; the comment and Bob's reply must stay.
        assertTrue(Host.waitFor(() -> Talks.text(list, "回复Ann:Cid's reply") == null, 5000));
        commentRow(detail, "Mine");
        commentRow(detail, "回复Ann:Bob's reply");
        PublishApi.Comment comment = blog.comments.get(0);
        // Index 0 of replys is Cid's reply, the later one; the comment itself and Bob's reply stay
        // unhidden.
        assertTrue(comment.replys.get(0).hiddenFor.contains(me.identifier));
        assertTrue(comment.hiddenFor.isEmpty());
        assertTrue(comment.replys.get(1).hiddenFor.isEmpty());
    }

    @Test
    public void deleteOnlyOwnComments() throws Exception {
        PublishApi.Post bobs = pub.createBlog(bob, 39.9, 116.4, "T8 Bob's blog");
        comment(cid, bobs.id, "Cid on Bob's");
        comment(me, bobs.id, "Mine on Bob's");
        Activity detail = detail("T8 Bob's blog");
        commentRow(detail, "Cid on Bob's").findViewById(R.id.relays_left_dian).performClick();
        // Delete is not offered for another person's comment.
        shown(ShadowDialog.getLatestDialog(), false, R.id.lin_expurgate);
        ShadowDialog.getLatestDialog().dismiss();
        commentRow(detail, "Mine on Bob's").findViewById(R.id.relays_left_dian).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // For the viewer's own comment, shield and report are hidden and delete is available.
        shown(menu, false, R.id.lin_shield, R.id.lin_report);
        menu.findViewById(R.id.lin_expurgate).performClick();
        assertTrue(Host.waitFor(() -> Talks.text(detail.findViewById(R.id.comment_list), "Mine on Bob's") == null, 5000));
        // Cid's comment remains, so the post keeps exactly one.
        assertEquals(1, bobs.comments.size());
    }

    @Test
    public void likeAfterRotationStillUpdatesTheFeedRow() throws Exception {
        PublishApi.Post blog = pub.createBlog(bob, 39.9, 116.4, "T19 blog");
        main = Talks.main();
        ((TabLayout) main.findViewById(R.id.ms_talks_sub_tablayout)).getTabAt(1).select();
        Talks.text(Talks.row(Talks.feed(main, 1), "T19 blog"), "T19 blog").performClick();
        // Builds the detail through a controller from the intent main started, so the test can
        // drive a configuration change on it.
        ActivityController<MS_Blog_Detail_Activity> screen = Robolectric.buildActivity(MS_Blog_Detail_Activity.class, shadowOf(main).getNextStartedActivity()).setup();
        // A rotation: the screen does not handle it, so Android builds a new one.
        Configuration turned = new Configuration(screen.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange returns the recreated activity; detail is the new instance, not the
        // one first set up.
        Activity detail = screen.configurationChange(turned).get();
        assertTrue(Host.waitFor(() -> text(detail, R.id.ms_blog_item_remark).equals("T19 blog"), 10000));
        detail.findViewById(R.id.ms_action_like_btn).performClick();
        assertTrue(Host.waitFor(() -> text(detail, R.id.ms_action_like_text).equals("1"), 5000));
        // The like reaches the backend from the recreated screen.
        assertEquals(me.identifier, blog.likers.get(0));
        // The list's row is told through the listener that the caller handed over.
        assertTrue("the feed row shows the like", Host.waitFor(() -> ((TextView) Talks.row(Talks.feed(main, 1), "T19 blog").findViewById(R.id.ms_action_like_text)).getText().toString().equals("1"), 5000));
    }

    @Test
    public void placeTextBringsTheMainMapThere() throws Exception {
        PublishApi.Post blog = pub.createBlog(bob, 30.25, 120.15, "T17 detail");
        blog.build = "西湖";
        Activity detail = detail("T17 detail");
        detail.findViewById(R.id.ms_blog_item_location_text).performClick();
        // Checks that the place text starts MainActivity and that its launch mode is singleTask.
        Talks.bringsMainForward(detail);
        // Advances the main looper so the map's camera move and tab switch have run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        CameraPosition camera = ((MapView) main.findViewById(R.id.map)).getMap().getCameraPosition();
        assertEquals(30.25, camera.target.latitude, 1e-6);
        assertEquals(120.15, camera.target.longitude, 1e-6);
        assertTrue(main.findViewById(R.id.ms_main_world).isSelected());
    }

    @Test
    public void giftOnAPostThatDidNotLoadDoesNothing() throws Exception {
        PublishApi.Post blog = pub.createBlog(bob, 39.9, 116.4, "T14 blog");
        // The post is deleted before the launch, so the detail opened for its id cannot load it.
        MS_Server.ser.delete_publish_item(bob.ms_token, blog.id).execute();
        main = Talks.main();
        // Opens the detail directly from main with the deleted id and a null listener.
        MS_Blog_Detail_Activity.show(main, blog.id, null);
        Activity detail = Host.follow(main, 5000);
        // Fixed one second pause for the failed load, since it leaves nothing to poll for.
        Host.waitFor(() -> false, 1000);
        detail.findViewById(R.id.ms_blog_detail_gift_btn).performClick();
        // With no post loaded, tapping gift opens no gift dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof MS_Gift_Dialog);
    }

    /** The detail's "more" menu. */
    private static Dialog more(Activity detail) {
        // The title bar's image button opens the more menu; the check below ensures it is
        // MS_Detail_Dialog.
        detail.findViewById(R.id.ms_title_bar_commit_img_btn).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu instanceof MS_Detail_Dialog);
        return menu;
    }

    private static void shown(Dialog menu, boolean shown, int... ids) {
        // Hidden items must be GONE, not merely INVISIBLE.
        for (int id : ids) assertEquals(shown ? View.VISIBLE : View.GONE, menu.findViewById(id).getVisibility());
    }

    /**
     * Polls the text of the latest toast for up to 10 seconds and returns false on timeout, so
     * callers wrap it in assertTrue.
     */
    private static boolean toast(String text) {
        return Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void moreMenuEditsAndDeletesOnlyOwnPostsShieldsAndReportsOthers() throws Exception {
        pub.createBlog(bob, 39.9, 116.4, "T9 Bob's blog");
        Dialog menu = more(detail("T9 Bob's blog"));
        shown(menu, true, R.id.details_dialog_lin_share, R.id.details_dialog_lin_shield, R.id.details_dialog_lin_inform);
        // Navigation is hidden for another person's post too.
        shown(menu, false, R.id.details_dialog_lin_edit, R.id.details_dialog_lin_delete, R.id.details_dialog_lin_navigation);
        // The second detail comes from a new launch, since detail calls Talks.main again.
        pub.createBlog(me, 39.9, 116.4, "T9 my blog");
        menu = more(detail("T9 my blog"));
        shown(menu, true, R.id.details_dialog_lin_share, R.id.details_dialog_lin_edit, R.id.details_dialog_lin_delete);
        shown(menu, false, R.id.details_dialog_lin_shield, R.id.details_dialog_lin_inform);
    }

    @Test
    public void deleteOwnPostAfterConfirming() throws Exception {
        PublishApi.Post blog = pub.createBlog(me, 39.9, 116.4, "T10 blog");
        Activity detail = detail("T10 blog");
        more(detail).findViewById(R.id.details_dialog_lin_delete).performClick();
        // Delete first asks for confirmation; only the positive button goes on to delete.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("删除确认", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(toast("删除成功"));
        assertTrue(detail.isFinishing());
        // After deletion the backend no longer returns the post for its id.
        assertNull(pub.post(blog.id));
        // main's feed drops the row once the detail has finished.
        assertTrue(Host.waitFor(() -> Talks.text(Talks.feed(main, 1), "T10 blog") == null, 5000));
    }

    @Test
    public void shieldAndUnshieldTheAuthor() throws Exception {
        pub.createBlog(bob, 39.9, 116.4, "T11 blog");
        Activity detail = detail("T11 blog");
        more(detail).findViewById(R.id.details_dialog_lin_shield).performClick();
        assertTrue(toast("已屏蔽Bob"));
        // Shielding adds the author's id; the same menu item tapped again removes it.
        assertEquals(Arrays.asList(bob.identifier), me.shield_list);
        more(detail).findViewById(R.id.details_dialog_lin_shield).performClick();
        assertTrue(toast("已取消屏蔽"));
        assertTrue(me.shield_list.isEmpty());
    }

    @Test
    public void reportAPost() throws Exception {
        PublishApi.Post blog = pub.createBlog(bob, 39.9, 116.4, "T12 blog");
        Activity detail = detail("T12 blog");
        more(detail).findViewById(R.id.details_dialog_lin_inform).performClick();
        Dialog types = ShadowDialog.getLatestDialog();
        ListView list = types.findViewById(R.id.ms_complaint_listview);
        // The complaint types load asynchronously, so the adapter is awaited before reading it.
        assertTrue(Host.waitFor(() -> list.getAdapter() != null, 10000));
        assertEquals("垃圾广告", list.getAdapter().getItem(0));
        // Clicking position 0 picks the first type and opens the report screen; no row view is
        // needed for that.
        list.performItemClick(null, 0, 0);
        Activity report = Host.follow(detail, 5000);
        ((EditText) report.findViewById(R.id.ms_complaint_remark_edit_text)).setText("spam link");
        report.findViewById(R.id.ms_complaint_commit_btn).performClick();
        assertTrue(toast("举报成功"));
        assertTrue(report.isFinishing());
        // The report just sent is the last complaint stored.
        JsonObject c = pub.complaints.get(pub.complaints.size() - 1);
        assertEquals(blog.id, c.get("identifier").getAsString());
        assertEquals("垃圾广告", c.get("c_type").getAsString());
        assertEquals("spam link", c.get("content").getAsString());
    }

    @Test
    public void editOwnBlogSendsOnlyWhatChanged() throws Exception {
        PublishApi.Post blog = pub.createBlog(me, 39.9, 116.4, "T13 blog", "湖");
        Activity detail = detail("T13 blog");
        more(detail).findViewById(R.id.details_dialog_lin_edit).performClick();
        // Edit is started for a result with the editor's request code, so the detail can reload
        // when the editor returns.
        ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(MS_Blog_Editor.EDIT_BLOG_CODE, edit.requestCode);
        Activity editor = Host.start(edit.intent);
        EditText remark = editor.findViewById(R.id.ms_create_blog_edit_text);
        View update = editor.findViewById(R.id.ms_title_bar_commit_text_btn);
        assertTrue(Host.waitFor(() -> remark.getText().toString().equals("T13 blog"), 10000));
        // Update stays disabled until the text differs from the loaded remark, and turns off again
        // when the text is set back.
        assertFalse(update.isEnabled());
        remark.setText("T13 blog, edited");
        assertTrue(update.isEnabled());
        remark.setText("T13 blog");
        assertFalse("same as loaded", update.isEnabled());
        remark.setText("T13 blog, edited");
        update.performClick();
        assertTrue(toast("更新成功"));
        assertEquals("T13 blog, edited", blog.remark);
        // Topics were not touched in the editor, so they stay as created.
        assertEquals(Arrays.asList("湖"), blog.topics);
        // Hands the editor's result code back to the detail by hand, since the editor was started
        // separately from its intent; the detail then shows the edited remark.
        shadowOf(detail).receiveResult(edit.intent, shadowOf(editor).getResultCode(), null);
        assertTrue(Host.waitFor(() -> text(detail, R.id.ms_blog_item_remark).equals("T13 blog, edited"), 10000));
    }
}
