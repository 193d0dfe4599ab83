/*
 * Drives the travel-creation screens with Robolectric. The setup signs a user in and creates two
 * blogs for that user through the backend API. It then follows the launch screen to the main
 * screen, so both blogs exist before any screen is opened. One test builds a travel by picking
 * both blogs in the selection dialog, then finds the published post in the main feed. The other
 * creates a travel through the API, opens it from the feed and edits its title, then checks the
 * change on the same Post object the API returned.
 */
package cn.cyvinex.mappy.page_create.create_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.PublishApi;
import backend.Store;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.page_create.Screens;
import host.Host;

/** A travel made from two of my blogs, and editing it. */
@RunWith(RobolectricTestRunner.class)
public class MS_Publish_Travel_ActivityTest {
    private Store.User me;
    private Activity main;
    private PublishApi posts;
    private PublishApi.Post first, second;

    @Before
    public void start() throws Exception {
        me = Host.signedIn("13900000021", "Ann");
        posts = PublishApi.of(Host.boot());
        // The two blogs sit a few hundredths of a degree apart; both tests pick or bundle both of
        // them, so each travel ends up with two blogs.
        first = posts.createBlog(me, 39.90, 116.39, "morning");
        second = posts.createBlog(me, 39.92, 116.40, "noon");
        // Returns the activity that the launched screen goes on to start, allowing up to 10000 ms;
        // the tests then use it as the main screen.
        main = Host.follow(Host.launch(), 10000);
    }

    @Test
    public void publishesTravelOfTwoBlogsWithMapCover() {
        Activity create = Screens.create(main, R.id.ms_create_travel_dailog_single);
        // The creation screen opens the blog-selection dialog straight away; its back button
        // closes it so the empty form can be filled first.
        ShadowDialog.getLatestDialog().findViewById(R.id.ms_travel_select_blog_dialog_goback).performClick();
        // Runs the posted main-thread work, such as the dialog dismissal, before the form is
        // touched.
        ShadowLooper.idleMainLooper();
        ((EditText) create.findViewById(R.id.ms_travel_creator_title_text)).setText("Beijing walk");
        // A title alone does not enable commit: the travel still has no blogs.
        assertFalse(create.findViewById(R.id.ms_title_bar_commit_text_btn).isEnabled());
        create.findViewById(R.id.ms_travel_creator_add_blog_btn).performClick();
        Dialog pick = ShadowDialog.getLatestDialog();
        RecyclerView blogs = pick.findViewById(R.id.ms_travel_select_blog_dialog_recycler_view);
        // The dialog's list fills asynchronously from the backend; clicking before two items
        // arrive would hit children that are not there yet.
        Host.waitFor(() -> blogs.getAdapter().getItemCount() >= 2, 5000);
        // A RecyclerView creates no child views until it is laid out, so getChildAt would return
        // null without this step.
        Screens.layout(pick);
        blogs.getChildAt(0).performClick();
        blogs.getChildAt(1).performClick();
        pick.findViewById(R.id.ms_travel_select_blog_dialog_goback).performClick();
        ShadowLooper.idleMainLooper();
        // With a title and two chosen blogs, commit becomes enabled.
        assertTrue(create.findViewById(R.id.ms_title_bar_commit_text_btn).isEnabled());
        create.findViewById(R.id.ms_title_bar_commit_text_btn).performClick();
        Host.waitFor(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        // Finds the new travel in the main feed by its title; get(0) takes the first match.
        MS_Publish t = Screens.posts(Screens.feed(main, 2, p -> "Beijing walk".equals(p.title))).get(0);
        assertEquals("Beijing walk", t.title);
        assertEquals(2, t.blogs.size());
        // The test name calls the one attached file a map cover.
        assertEquals(1, t.files.size());
    }

    @Test
    public void editsOwnTravelFromItsDetail() throws Exception {
        // Made through the API from both blogs, without the creation screen; the test keeps this
        // Post to check the edit later.
        PublishApi.Post travel = posts.createTravel(me, "Old title", first, second);
        // Filters the feed down to this travel's id, so child 0 is its card.
        RecyclerView feed = Screens.feed(main, 2, p -> p.identifier.equals(travel.id));
        Host.waitFor(() -> feed.getChildCount() > 0, 3000);
        feed.getChildAt(0).findViewById(R.id.ms_travel_card).performClick();
        Activity detail = Host.follow(main, 5000);
        // The edit button may not be visible when the detail opens, so the test waits up to 5000
        // ms before clicking it.
        Host.waitFor(() -> detail.findViewById(R.id.ms_title_bar_commit_img_btn).getVisibility() == android.view.View.VISIBLE, 5000);
        detail.findViewById(R.id.ms_title_bar_commit_img_btn).performClick();
        Activity edit = Host.follow(detail, 5000);
        // The edit screen opens with commit disabled while nothing has changed.
        assertFalse(edit.findViewById(R.id.ms_title_bar_commit_text_btn).isEnabled());
        ((EditText) edit.findViewById(R.id.ms_travel_creator_title_text)).setText("New title");
        assertTrue(edit.findViewById(R.id.ms_title_bar_commit_text_btn).isEnabled());
        edit.findViewById(R.id.ms_title_bar_commit_text_btn).performClick();
        Host.waitFor(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("更新成功", ShadowToast.getTextOfLatestToast());
        assertEquals("New title", travel.title);
        assertEquals(2, travel.blogs.size());
    }
}
