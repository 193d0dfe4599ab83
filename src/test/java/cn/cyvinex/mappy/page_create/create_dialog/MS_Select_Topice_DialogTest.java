/*
 * Tests the topic dialog of the blog screen against topics taken from other users' posts. Two
 * users publish blogs that share one topic; the current user then opens the dialog. The test
 * checks the order of the hot list, the three-topic limit, and suggestions for a typed query. It
 * frees one slot so a suggested topic can become the third chosen label.
 */
package cn.cyvinex.mappy.page_create.create_dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.PublishApi;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.page_create.Screens;
import host.Host;

/** Topics from the stand-in's posts, suggestions for a query, and at most three. */
@RunWith(RobolectricTestRunner.class)
public class MS_Select_Topice_DialogTest {

    @Test
    public void picksUpToThreeTopicsFromHotAndSuggested() throws Exception {
        // The shared topic 胡同 appears in both of these posts.
        PublishApi.of(Host.boot()).createBlog(Host.signedIn("13900000072", "Bob"), 39.9, 116.4, "trip", "长城", "故宫", "胡同");
        PublishApi.of(Host.boot()).createBlog(Host.signedIn("13900000073", "Cy"), 39.9, 116.4, "food", "烤鸭", "胡同");
        Host.signedIn("13900000071", "Ann");
        Activity blog = Screens.create(Host.follow(Host.launch(), 10000), R.id.ms_create_blog_dailog_single);
        blog.findViewById(R.id.ms_publis_blog_topic_layout).performClick();
        Dialog topics = ShadowDialog.getLatestDialog();
        ViewGroup hot = topics.findViewById(R.id.ms_select_topic_hot);
        // The two posts give four distinct topics, so the hot list settles at four labels.
        Host.waitFor(() -> hot.getChildCount() == 4, 5000);
        // The topic used by both posts comes first.
        assertEquals("#胡同#", label(hot, 0).getText().toString());
        // Ticks all four; the fourth is refused with the three-topic toast.
        for (int i = 0; i < 4; i++) label(hot, i).performClick();
        assertEquals("最多可选择三个话题", ShadowToast.getTextOfLatestToast());

        ((SearchView) topics.findViewById(R.id.ms_select_topic_searchview)).setQuery("故", false);
        ViewGroup suggested = topics.findViewById(R.id.ms_select_topic_add);
        Host.waitFor(() -> suggested.getChildCount() == 1, 5000);
        assertEquals("#故宫#", label(suggested, 0).getText().toString());
        // Clicking the first hot topic again deselects it, so the suggested topic can be added as
        // the third.
        label(hot, 0).performClick();
        label(suggested, 0).performClick();
        topics.dismiss();
        ShadowLooper.idleMainLooper();
        ViewGroup chosen = blog.findViewById(R.id.blog_lable);
        assertEquals(3, chosen.getChildCount());
        // Chosen topics appear in the order they were picked, so the suggestion is last.
        assertEquals("#故宫#", label(chosen, 2).getText().toString());
    }

    /**
     * Each label sits inside a flow child under the id telable_item.
     */
    private static TextView label(ViewGroup flow, int i) {
        return flow.getChildAt(i).findViewById(R.id.telable_item);
    }
}
