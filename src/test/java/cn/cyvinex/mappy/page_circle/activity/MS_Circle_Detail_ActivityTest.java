/*
 * Robolectric tests for a single circle's detail screen and the screens it leads to: posting,
 * sharing, leaving, dissolving, editing, owner moderation and the member list. Every test signs in
 * two fresh users, seeds a circle with CircleScreens.circle and sometimes posts or joins through
 * the backend first, opens the screen with detail(name), then acts through dialogs and alerts.
 * Outcomes are checked in the stored circle (stored), on Post objects, in a ChatClient's messages
 * or in a recorded share request, and the owner-only tests end by calling the server directly as a
 * member.
 */
package cn.cyvinex.mappy.page_circle.activity;

import static cn.cyvinex.mappy.page_circle.CircleScreens.circle;
import static cn.cyvinex.mappy.page_circle.CircleScreens.circleTab;
import static cn.cyvinex.mappy.page_circle.CircleScreens.detail;
import static cn.cyvinex.mappy.page_circle.CircleScreens.answer;
import static cn.cyvinex.mappy.page_circle.CircleScreens.dialog;
import static cn.cyvinex.mappy.page_circle.CircleScreens.forResult;
import static cn.cyvinex.mappy.page_circle.CircleScreens.next;
import static cn.cyvinex.mappy.page_circle.CircleScreens.row;
import static cn.cyvinex.mappy.page_circle.CircleScreens.stored;
import static cn.cyvinex.mappy.page_circle.CircleScreens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import backend.PublishApi;
import backend.Store;
import chat.ChatClient;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.page_create.create_activity.MS_Publish_Blogs_Activity;
import cn.cyvinex.mappy.page_create.create_activity.MS_Publish_Locate_Activity;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Blog_Detail_Activity;
import cn.cyvinex.mappy.wxapi.WXPayEntryActivity;
import host.Host;

/** Circle detail jobs Ci2, Ci5, Ci7-Ci13 from the app's start, against the backend and chat stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MS_Circle_Detail_ActivityTest {
    /** The stand-in keeps its data for the whole class: each test has its own users and circles. */
    private static int users;
    /**
     * me is the user the screens act for; bob is the other party, seeded through the backend.
     */
    private Store.User me, bob;
    /**
     * The circle name for this test, made unique by the counter so detail(name) finds this test's
     * circle.
     */
    private String name;

    @Before
    public void signIn() {
        // Adding two keeps numbers apart across tests: 13920002 and 13920003 first, 13920004 and
        // 13920005 next.
        me = Host.signedIn("1392000" + (users += 2), "Ann");
        bob = Host.boot().store.signIn("1392000" + (users + 1));
        bob.name = "Bob";
        name = "读书会" + users;
    }

    /** Bob's blog posted into the circle. */
    private PublishApi.Post post(Store.User by, String circle, String remark) throws Exception {
        // createBlog makes the post; the circle link is set on the returned object afterwards, and
        // later tests read circle_id from that same object to see moderation results.
        PublishApi.Post p = PublishApi.of(Host.boot()).createBlog(by, 0, 0, remark);
        p.circle_id = circle;
        return p;
    }

    private static void join(Store.User u, String circle) throws Exception {
        // The join goes straight to the server and must succeed, or the test stops here.
        assertTrue(MS_Server.ser.join_circle(u.ms_token, circle).execute().isSuccessful());
    }

    /** The 动态 (blogs) tab's list of the detail screen. */
    private static RecyclerView feed(Activity detail) {
        // Fragment 0 is the blogs tab, whose list holds the circle's posts.
        return ((FragmentActivity) detail).getSupportFragmentManager().getFragments().get(0).getView()
                .findViewById(R.id.ms_title_recycler_view);
    }

    private static AlertDialog alert(String title) {
        // The latest alert is taken and its title checked, so a missing or different alert fails
        // here.
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(a).getTitle().toString());
        return a;
    }

    /** The settings sheet of the detail screen. */
    private static Dialog settings(Activity detail) {
        // The settings button opens a sheet, which dialog() then returns.
        detail.findViewById(R.id.ms_circle_detail_setting_btn).performClick();
        return dialog();
    }

    @Test
    public void showsHeaderMembersAnnouncementAndPinnedContentFirst() throws Exception {
        String id = circle(bob, name, "户外", 0);
        // me joins, so the header counts two members and the join button is hidden.
        join(me, id);
        PublishApi.Post pinned = post(bob, id, "置顶的活动通知");
        post(bob, id, "最新的一篇");
        // Pinning is done by the owner on the first post, so a pinned post that is not the newest
        // must still come first.
        assertTrue(MS_Server.ser.hold_top_change(bob.ms_token, pinned.id).execute().isSuccessful());
        Activity d = detail(name);
        // Two members and two posts, polled while the header loads.
        assertTrue(Host.waitFor(() -> Host.texts(d).contains("2人已加入 · 2篇内容"), 5000));
        List<String> texts = Host.texts(d);
        // Each role label comes right after the name: 圈主 (owner) follows Bob and 成员 (member)
        // follows Ann.
        assertEquals(texts.indexOf("Bob") + 1, texts.indexOf("圈主"));
        assertEquals(texts.indexOf("Ann") + 1, texts.indexOf("成员"));
        assertEquals(View.GONE, d.findViewById(R.id.ms_circle_detail_join_btn).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.ms_circle_detail_map_btn).getVisibility());
        d.findViewById(R.id.ms_circle_detail_remark_btn).performClick();
        // The announcement equals name + "的公告", the text the circle helper gives the circle, as
        // the edit test also confirms.
        assertEquals(name + "的公告", ((TextView) dialog().findViewById(R.id.ms_circle_announcement_text)).getText().toString());

        RecyclerView feed = feed(d);
        View first = row(feed, "置顶的活动通知");
        // The pinned post is at position 0 although the other post is newer.
        assertEquals(0, feed.getChildAdapterPosition(first));
        assertEquals(View.VISIBLE, first.findViewById(R.id.ms_hold_top).getVisibility());
        // Only the pinned post shows the pin marker.
        assertEquals(View.GONE, row(feed, "最新的一篇").findViewById(R.id.ms_hold_top).getVisibility());
    }

    @Test
    public void joinsAnOpenCircleAtOnceFromTheTypeList() throws Exception {
        String id = circle(bob, name, "户外", 0);
        Activity main = circleTab();
        RecyclerView typed = main.findViewById(R.id.ms_circle_main_viewpager).findViewById(R.id.ms_title_recycler_view);
        // Rule 0 means the join needs no approval and takes effect at once.
        row(typed, name).findViewById(R.id.ms_circle_item_join_btn).performClick();
        assertTrue(toast("加入成功"));
        // The stored member list now holds me.
        assertTrue(stored(id).members.contains(me.identifier));
        // The home reloads: the circle is now one of mine.
        assertTrue(Host.waitFor(() -> "1".equals(((TextView) main.findViewById(R.id.ms_circle_main_mycircle_text)).getText().toString()), 5000));
    }

    @Test
    public void joinActsOnThisScreensCircleAfterAnotherCircleWasOpenedOverIt() throws Exception {
        // Two circles of the same type, so a second detail screen can be opened over the first.
        String first = circle(bob, name, "户外", 0), other = circle(bob, "另一个圈" + users, "户外", 0);
        Activity d = detail(name);
        // show starts another detail screen of the same class for the other circle.
        MS_Circle_Detail_Activity.show(d, other);
        Activity over = next(d, MS_Circle_Detail_Activity.class);
        assertTrue(Host.waitFor(() -> Host.texts(over).contains("另一个圈" + users), 5000));
        // The second screen is closed; the first one must still act on its own circle.
        over.finish();
        // Back on the first circle's screen.
        d.findViewById(R.id.ms_circle_detail_join_btn).performClick();
        assertTrue(toast("加入成功"));
        assertTrue(stored(first).members.contains(me.identifier));
        // Only the first circle gained me, so the join used the first screen's circle and not the
        // one opened last.
        assertFalse(stored(other).members.contains(me.identifier));
    }

    @Test
    public void askingToJoinAnApprovalCircleReachesTheOwnerAndFailsWhenAlreadyIn() throws Exception {
        // Rule 1: joining needs the owner's approval.
        String id = circle(bob, name, "户外", 1);
        // bob's chat connection receives the join request; try-with-resources closes it at the
        // end.
        try (ChatClient owner = new ChatClient(bob.chat_token, "Bob")) {
            Activity d = detail(name);
            d.findViewById(R.id.ms_circle_detail_join_btn).performClick();
            assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
            alert("已向圈主提出加入申请");
            // The request alone does not add me.
            assertFalse(stored(id).members.contains(me.identifier));
            // next waits up to 5 seconds for the owner's next chat message.
            JsonObject m = owner.next(5000);
            assertEquals("Circle", m.get("session_identifier").getAsString());
            assertEquals(me.identifier, m.getAsJsonObject("sender").get("identifier").getAsString());
            assertEquals("JoinRequest", m.getAsJsonObject("information").get("m_opt").getAsString());
            // m_id carries the circle's id, so the request names this circle.
            assertEquals(id, m.getAsJsonObject("information").get("m_id").getAsString());
            // The owner lets Ann in; the screen still offers joining: the server refuses.
            assertTrue(MS_Server.ser.put_circle_judgment(bob.ms_token, id, me.identifier, true).execute().isSuccessful());
            d.findViewById(R.id.ms_circle_detail_join_btn).performClick();
            // The second join is refused by the server because me is now a member.
            assertTrue(toast("加入失败：你已是圈子成员"));
        }
    }

    @Test
    public void joinOnACircleThatFailedToLoadDoesNothing() throws Exception {
        String id = circle(bob, name, "户外", 0);
        Activity main = circleTab();
        // The row is taken while the list still shows the circle, before it is deleted.
        View row = row(main.findViewById(R.id.ms_circle_main_viewpager).findViewById(R.id.ms_title_recycler_view), name);
        // Bob dissolves the circle while Ann's list still shows it.
        assertTrue(MS_Server.ser.delete_circle(bob.ms_token, id).execute().isSuccessful());
        row.performClick();
        Activity d = next(main, MS_Circle_Detail_Activity.class);
        // One second for the failed load to come back before pressing join.
        Host.waitFor(() -> false, 1000);
        d.findViewById(R.id.ms_circle_detail_join_btn).performClick();
        // The screen stays open; this is all the test checks after the press.
        assertFalse(d.isFinishing());
    }

    @Test
    public void postMadeThroughTheCreateScreenComesBackInTheCircle() throws Exception {
        String id = circle(bob, name, "户外", 0);
        join(me, id);
        Activity d = detail(name);
        d.findViewById(R.id.ms_circle_detail_add_blog_btn).performClick();
        // The single-post option of the add dialog opens the publish screen.
        dialog().findViewById(R.id.ms_create_blog_dailog_single).performClick();
        Activity create = next(d, MS_Publish_Blogs_Activity.class);
        ((EditText) create.findViewById(R.id.ms_create_blog_edit_text)).setText("圈里的第一篇");
        // Publishing first asks for a place, so the locate screen is started for a result.
        create.findViewById(R.id.ms_title_bar_commit_text_btn).performClick();
        // The place comes from the locate screen.
        Intent locate = forResult(create);
        assertEquals(MS_Publish_Locate_Activity.class.getName(), locate.getComponent().getClassName());
        // The location comes back as lon, lat, build and address extras, and after that the post
        // is sent.
        answer(create, locate, new Intent()
                .putExtra("lon", 116.40).putExtra("lat", 39.91).putExtra("build", "图书馆").putExtra("address", "北京"));
        assertTrue(toast("发布成功"));
        // The first post listed for me carries this circle's id.
        assertEquals(id, PublishApi.of(Host.boot()).postsOf(me.identifier).get(0).circle_id);
        // A fresh detail screen is opened so its feed loads after the post exists.
        Activity again = detail(name);
        row(feed(again), "圈里的第一篇");
        // Two members (bob and me) and the one new post.
        assertTrue(Host.texts(again).contains("2人已加入 · 1篇内容"));
    }

    @Test
    public void shareBuildsTheWeChatWebpageRequest() throws Exception {
        circle(bob, name, "户外", 0);
        List<BaseReq> sent = new ArrayList<>();
        // The SDK object is swapped for a proxy that records each sendReq and returns true from
        // boolean methods and null from every other method.
        ReflectionHelpers.setStaticField(WXPayEntryActivity.class, "api", Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[]{IWXAPI.class}, (p, m, args) -> {
                    if (m.getName().equals("sendReq")) sent.add((BaseReq) args[0]);
                    return m.getReturnType() == boolean.class ? true : null;
                }));
        Activity d = detail(name);
        settings(d).findViewById(R.id.ms_circle_setting_dialog_share_btn).performClick();
        // The second share button sends to a single chat, as the scene check shows.
        dialog().findViewById(R.id.ms_share_btn2).performClick();
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals(name, req.message.title);
        assertEquals(name + "的公告", req.message.description);
        // The shared link ends with the circle's identifier, read from the open screen's circle
        // field.
        assertEquals("https://www.share-site.example/share/circle?identifier=" + ((MS_Circle_Detail_Activity) d).circle.identifier,
                ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // The static field is cleared so no later test uses this proxy.
        ReflectionHelpers.setStaticField(WXPayEntryActivity.class, "api", null);
    }

    @Test
    public void memberQuits() throws Exception {
        String id = circle(bob, name, "户外", 0);
        join(me, id);
        Activity d = detail(name);
        Dialog sheet = settings(d);
        // A member sees the quit button.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.ms_circle_setting_dialog_out_btn).getVisibility());
        sheet.findViewById(R.id.ms_circle_setting_dialog_out_btn).performClick();
        // The confirmation alert names the circle; the positive button confirms.
        alert("确定要退出" + name + "吗？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(toast("已退出" + name));
        // After quitting, the screen closes itself.
        assertTrue(d.isFinishing());
        assertFalse(stored(id).members.contains(me.identifier));
    }

    @Test
    public void ownerDissolves() throws Exception {
        // me owns the circle, so the settings sheet offers dissolving.
        String id = circle(me, name, "户外", 0);
        Activity d = detail(name);
        settings(d).findViewById(R.id.ms_circle_setting_dialog_dismiss_btn).performClick();
        alert("确定要解散" + name + "吗？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(toast("解散成功"));
        assertTrue(d.isFinishing());
        // The circle is no longer stored at all.
        assertNull(stored(id));
    }

    @Test
    public void ownerEditsOnlyWhatChanged() throws Exception {
        String id = circle(me, name, "户外", 0);
        Activity d = detail(name);
        settings(d).findViewById(R.id.ms_circle_setting_dialog_edit_btn).performClick();
        Activity edit = next(d, MS_Circle_Edit_Activity.class);
        EditText title = edit.findViewById(R.id.ms_circle_creator_title_text);
        // The edit screen fills its fields asynchronously, so the title is polled before anything
        // changes.
        assertTrue(Host.waitFor(() -> title.getText().toString().equals(name), 5000));
        View update = edit.findViewById(R.id.ms_title_bar_commit_text_btn);
        // Update stays disabled until a field differs from the loaded values.
        assertFalse(update.isEnabled());
        title.setText("读书会改名");
        assertTrue(update.isEnabled());
        title.setText(name);
        // Typing the original name back disables it again, so the screen compares against the
        // loaded values, not merely whether an edit happened.
        assertFalse(update.isEnabled());
        title.setText("读书会改名");
        update.performClick();
        // The toast text is checked exactly as the app shows it.
        assertTrue(toast("更成成功"));
        assertTrue(edit.isFinishing());
        assertEquals("读书会改名", stored(id).name);
        assertEquals(name + "的公告", stored(id).announcement);
        // Announcement and type keep their old values: only the name was sent.
        assertEquals("户外", stored(id).type);
    }

    @Test
    public void ownerPinsRemovesContentAndRemovesTheAuthor() throws Exception {
        String id = circle(me, name, "户外", 0);
        join(bob, id);
        PublishApi.Post older = post(bob, id, "旧的动态");
        PublishApi.Post newer = post(bob, id, "新的动态");
        Activity d = detail(name);
        RecyclerView feed = feed(d);
        // On the owner's screen the "…" button of a post opens the content settings sheet.
        row(feed, "旧的动态").findViewById(R.id.ms_user_goto_btn).performClick();
        Dialog sheet = dialog();
        // A post that is not pinned offers 置顶 (pin).
        assertEquals("置顶", ((TextView) sheet.findViewById(R.id.ms_circle_content_setting_hold_top)).getText().toString());
        sheet.findViewById(R.id.ms_circle_content_setting_hold_top).performClick();
        // Pinning is confirmed by the stored hold_top pointing at the older post.
        assertTrue(Host.waitFor(() -> older.id.equals(stored(id).hold_top), 5000));
        // The feed reloads after pinning, so each poll scrolls to the top and checks that the
        // first row shows the pin marker.
        assertTrue(Host.waitFor(() -> {
            feed.scrollToPosition(0);
            RecyclerView.ViewHolder top = feed.findViewHolderForAdapterPosition(0);
            return top != null && top.itemView.findViewById(R.id.ms_hold_top).getVisibility() == View.VISIBLE;
        }, 5000));
        row(feed, "旧的动态").findViewById(R.id.ms_user_goto_btn).performClick();
        // The same post now offers 取消置顶 (unpin).
        assertEquals("取消置顶", ((TextView) dialog().findViewById(R.id.ms_circle_content_setting_hold_top)).getText().toString());

        row(feed, "新的动态").findViewById(R.id.ms_user_goto_btn).performClick();
        dialog().findViewById(R.id.ms_circle_content_setting_delete_content).performClick();
        // Removing a post asks for confirmation under the title 移除圈内容.
        alert("移除圈内容").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(toast("已移除"));
        // Removal clears the post's circle link rather than deleting the post.
        assertNull(newer.circle_id);
        // The feed refreshes and drops the removed post.
        assertTrue(Host.waitFor(() -> !Host.texts(d).contains("新的动态"), 5000));

        row(feed, "旧的动态").findViewById(R.id.ms_user_goto_btn).performClick();
        // The same sheet can also remove a post's author from the circle.
        dialog().findViewById(R.id.ms_circle_content_setting_delete_user).performClick();
        alert("移除圈成员").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(toast("已移除Bob"));
        // bob is no longer a member.
        assertFalse(stored(id).members.contains(bob.identifier));
    }

    @Test
    public void ownerFollowsAndRemovesAMemberFromTheMemberList() throws Exception {
        String id = circle(me, name, "户外", 0);
        join(bob, id);
        Activity d = detail(name);
        d.findViewById(R.id.ms_circle_detail_member_btn).performClick();
        Activity members = next(d, MS_Circle_Members_Activity.class);
        RecyclerView list = members.findViewById(R.id.ms_title_recycler_view);
        // The owner's row is labelled 圈主.
        assertEquals("圈主", ((TextView) row(list, "Ann").findViewById(R.id.ms_circle_member_item_manager)).getText().toString());
        row(list, "Bob").findViewById(R.id.ms_circle_member_item_focus_btn).performClick();
        assertTrue(toast("已关注Bob"));
        // The follow is recorded on me's following list.
        assertTrue(me.following.contains(bob.identifier));
        // The owner's own row offers no removal.
        row(list, "Ann").performLongClick();
        // No alert appeared for the owner's own row; Robolectric starts every test without alerts,
        // so null means none was shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A long press on a member's row asks to remove that member.
        row(list, "Bob").performLongClick();
        alert("移除圈成员").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(toast("已移除Bob"));
        assertFalse(stored(id).members.contains(bob.identifier));
        // The member list refreshes without bob.
        assertTrue(Host.waitFor(() -> !Host.texts(members).contains("Bob"), 5000));
    }

    @Test
    public void ownerActionsAreOfferedToTheOwnerOnlyAndRefusedToOthers() throws Exception {
        // bob owns the circle and me is only a member, so every owner action must be hidden or
        // refused.
        String id = circle(bob, name, "户外", 0);
        join(me, id);
        PublishApi.Post p = post(bob, id, "Bob的动态");
        Activity d = detail(name);
        Dialog sheet = settings(d);
        // Edit, dissolve and the third owner button are all hidden from a member.
        for (int gone : new int[]{R.id.ms_circle_setting_dialog_edit_btn, R.id.ms_circle_setting_dialog_dismiss_btn, R.id.ms_circle_setting_dialog_in_btn}) {
            assertEquals(View.GONE, sheet.findViewById(gone).getVisibility());
        }
        // The sheet is closed before the feed is used.
        sheet.dismiss();
        // A member's "…" on a post opens the post, not the content settings.
        row(feed(d), "Bob的动态").findViewById(R.id.ms_user_goto_btn).performClick();
        // For a member the "…" button starts the blog detail screen.
        assertEquals(MS_Blog_Detail_Activity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        d.findViewById(R.id.ms_circle_detail_member_btn).performClick();
        Activity members = next(d, MS_Circle_Members_Activity.class);
        row(members.findViewById(R.id.ms_title_recycler_view), "Bob").performLongClick();
        // A member's long press shows no removal alert.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The server refuses the owner's actions to a member.
        for (retrofit2.Call<JsonObject> call : List.of(MS_Server.ser.delete_circle(me.ms_token, id),
                MS_Server.ser.put_circle_member_move_out(me.ms_token, id, bob.identifier),
                MS_Server.ser.hold_top_change(me.ms_token, p.id),
                MS_Server.ser.delete_circle_publish(me.ms_token, id, p.id),
                MS_Server.ser.put_circle_judgment(me.ms_token, id, bob.identifier, false),
                MS_Server.ser.create_circle_poi(me.ms_token, id, "营地", 116.4, 39.9, new java.util.HashMap<>()))) {
            // Each owner-only call made with me's token returns the refusal message 只有圈主可以操作.
            assertEquals("只有圈主可以操作", call.execute().body().get("ms_message").getAsString());
        }
        assertTrue(stored(id).members.contains(bob.identifier));
        // None of the refused calls changed anything: bob is still a member and the post is still
        // in the circle.
        assertEquals(id, p.circle_id);
    }
}
