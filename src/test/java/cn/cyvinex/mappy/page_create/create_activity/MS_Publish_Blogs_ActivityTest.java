/*
 * Publishes a blog end to end from the talks tab's create button. The pictures come from the media
 * store that Gallery fills, the topic is typed into the topic dialog, and the place is chosen on
 * the locate screen. The post is then read back from the talks tab's latest feed. Before each
 * test, start installs the media store, grants storage read permission, signs a user in and
 * launches the app to its main screen.
 */
package cn.cyvinex.mappy.page_create.create_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.Store;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.models.MS_Preview;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.page_create.Gallery;
import cn.cyvinex.mappy.page_create.Screens;
import host.Host;

/** The talks tab's create button, then a blog with pictures, a topic, a time and a place. */
@RunWith(RobolectricTestRunner.class)
public class MS_Publish_Blogs_ActivityTest {
    private Store.User me;
    private Activity main;

    @Before
    public void start() throws Exception {
        // The provider must be registered before the picker queries the media store.
        Gallery.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        me = Host.signedIn("13900000011", "Ann");
        main = Host.follow(Host.launch(), 10000);
    }

    @Test
    public void publishesBlogWithTwoPicturesTopicTimeAndPlace() throws Exception {
        // Two photos without GPS; the second is taken 100000 ms (100 s) after the first.
        Gallery.photo("a.jpg", 64, 48, null, null, 1500000000000L);
        Gallery.photo("b.jpg", 32, 24, null, null, 1500000100000L);
        Activity blog = Screens.create(main, R.id.ms_create_blog_dailog_single);
        // Send is disabled while the text is empty, and typing enables it.
        assertFalse(blog.findViewById(R.id.ms_title_bar_commit_text_btn).isEnabled());
        ((EditText) blog.findViewById(R.id.ms_create_blog_edit_text)).setText("sunny day");
        assertTrue(blog.findViewById(R.id.ms_title_bar_commit_text_btn).isEnabled());
        blog.findViewById(R.id.add_image).performClick();
        Dialog photos = ShadowDialog.getLatestDialog();
        // Lays the sheet out so the grid has child rows for getChildAt to return.
        Screens.layout(photos);
        RecyclerView grid = photos.findViewById(R.id.ms_gps_photo_select_recycler_view);
        grid.getChildAt(1).findViewById(R.id.ms_gps_item_check_box).performClick();
        grid.getChildAt(0).findViewById(R.id.ms_gps_item_check_box).performClick();
        photos.findViewById(R.id.ms_gps_photo_select_commit).performClick();
        // Once pictures are picked, the time label reads 媒体 instead of a chosen time.
        assertEquals("媒体", ((TextView) blog.findViewById(R.id.ms_publish_blog_select_time_text)).getText().toString());

        blog.findViewById(R.id.ms_publis_blog_topic_layout).performClick();
        Dialog topics = ShadowDialog.getLatestDialog();
        ((SearchView) topics.findViewById(R.id.ms_select_topic_searchview)).setQuery("海边", false);
        topics.findViewById(R.id.ms_select_topic_add_btn).performClick();
        topics.dismiss();

        // With pictures, topic and text set, send leads to the locate screen rather than
        // publishing at once.
        blog.findViewById(R.id.ms_title_bar_commit_text_btn).performClick();
        Activity locate = Host.follow(blog, 5000);
        ((SearchView) locate.findViewById(R.id.keyWord)).setQuery("天安门", false);
        ListView places = locate.findViewById(R.id.ms_plan_edit_item_list_view);
        // Waits for the search for 天安门 to list places before tapping the first one.
        Host.waitFor(() -> places.getCount() > 0, 3000);
        shadowOf(places).performItemClick(0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        locate.findViewById(R.id.ms_title_bar_commit_text_btn).performClick();
        // Hands the locate screen's result back to the blog screen, because Robolectric does not
        // deliver it between these two activities by itself.
        shadowOf(blog).receiveResult(shadowOf(blog).getNextStartedActivityForResult().intent,
                shadowOf(locate).getResultCode(), shadowOf(locate).getResultIntent());

        Host.waitFor(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        // Feed tab 1 is the latest list; feed() reselects the tab until the new post appears.
        List<MS_Publish> feed = Screens.posts(Screens.feed(main, 1, p -> "sunny day".equals(p.remark)));
        MS_Publish p = feed.stream().filter(x -> "sunny day".equals(x.remark)).findFirst().get();
        assertEquals(me.identifier, p.user.identifier);
        assertEquals(2, p.files.size());
        assertEquals("[海边]", p.topics.toString());
        assertEquals("天安门广场", p.build);
        assertEquals(39.903179, p.lat, 1e-6);
        // The post's time equals a.jpg's taken time, not the moment of publishing.
        assertEquals(1500000000000L, p.created_at.getTime());
        MS_Preview first = p.previews.get(0);
        // The first preview keeps a.jpg's 64x48 size.
        assertEquals(64 + "x" + 48, first.width + "x" + first.height);
    }
}
