/*
 * Checks that tapping a topic label on a feed card opens the topic screen, which lists only that
 * topic's posts, newest first, and shows the topic in its title bar. Seeding, the feed lookup and
 * navigation go through the shared Talks and Host helpers.
 */
package cn.cyvinex.mappy.page_talks.talke_activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import backend.PublishApi;
import backend.Store;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.page_talks.Talks;
import cn.cyvinex.mappy.page_talks.talke_adapter.MS_Publish_Adapter;
import cn.cyvinex.mappy.root.MainActivity;
import host.Host;

/** A topic label of a feed card lists the posts of that topic. */
@RunWith(RobolectricTestRunner.class)
public class MS_Talks_Search_topics_activityTest {

    @Test
    public void topicLabelListsThePostsOfTheTopic() throws Exception {
        Talks.me("Ann");
        Store.User bob = Talks.other("Bob");
        PublishApi pub = Talks.publish();
        // Two posts on one topic around one post on another topic, so the list must both filter
        // and order.
        pub.createBlog(bob, 39.9, 116.4, "T16 older post", "T16湖");
        pub.createBlog(bob, 39.9, 116.4, "T16 other topic", "T16山");
        pub.createBlog(bob, 39.9, 116.4, "T16 post", "T16湖");
        MainActivity main = Talks.main();
        ((TabLayout) main.findViewById(R.id.ms_talks_sub_tablayout)).getTabAt(1).select();
        Talks.text(Talks.row(Talks.feed(main, 1), "T16 post"), "T16湖").performClick();
        Activity topic = Host.follow(main, 5000);
        assertEquals(MS_Talks_Search_topics_activity.class, topic.getClass());
        RecyclerView list = topic.findViewById(R.id.ms_title_recycler_view);
        Talks.row(list, "T16 post");
        List<MS_Publish> shown = ((MS_Publish_Adapter) list.getAdapter()).getData();
        // The post on the other topic is absent, and the later post comes first.
        assertEquals(Arrays.asList("T16 post", "T16 older post"), shown.stream().map(p -> p.remark).collect(Collectors.toList()));
        assertEquals("T16湖", Talks.text(topic.findViewById(R.id.ms_title_bar_root), "T16湖").getText().toString());
    }
}
