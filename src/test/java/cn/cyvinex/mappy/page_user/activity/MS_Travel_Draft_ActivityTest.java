/*
 * Builds a one-tap travel from a single geotagged gallery photo, saves it as a draft instead of
 * publishing, then publishes that draft from the user tab. The draft is reached through the user
 * tab's world screen, whose title-bar button opens the drafts list, where a long press and the
 * menu's second item publish it. The test ends by checking that the draft list is empty and that
 * the feed holds the travel with its blog's place.
 */
package cn.cyvinex.mappy.page_user.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.page_create.Gallery;
import cn.cyvinex.mappy.page_create.Screens;
import host.Host;

/** A one-tap travel saved as a draft, then the draft published from the user tab's drafts. */
@RunWith(RobolectricTestRunner.class)
public class MS_Travel_Draft_ActivityTest {

    @Test
    public void savesBatchTravelAsDraftAndPublishesItFromDrafts() throws Exception {
        // The gallery and the read permission are set up before launch so the photo picker can
        // list the photo added below.
        Gallery.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Host.signedIn("13900000041", "Ann");
        Activity main = Host.follow(Host.launch(), 10000);
        Gallery.photo("d1.jpg", 40, 30, 39.90188, 116.39160, 1500000000000L);
        Activity batch = Screens.create(main, R.id.ms_create_travel_dailog_mutile);
        Dialog photos = ShadowDialog.getLatestDialog();
        Screens.layout(photos);
        ((RecyclerView) photos.findViewById(R.id.ms_gps_photo_select_recycler_view)).getChildAt(0)
                .findViewById(R.id.ms_gps_item_check_box).performClick();
        photos.findViewById(R.id.ms_gps_photo_select_commit).performClick();
        // Runs queued main-thread work so the editor has taken the chosen photo before the title
        // is typed.
        ShadowLooper.idleMainLooper();
        ((EditText) batch.findViewById(R.id.ms_travel_creator_title_text)).setText("Draft walk");
        batch.findViewById(R.id.ms_title_bar_commit_text_btn).performClick();
        // The second item of the commit menu saves a draft, as the 保存成功 toast confirms.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.ms_main_user).performClick();
        Host.waitFor(() -> main.findViewById(R.id.ms_user_mine_frag_world_btn) != null, 5000);
        main.findViewById(R.id.ms_user_mine_frag_world_btn).performClick();
        Activity world = Host.follow(main, 5000);
        world.findViewById(R.id.ms_title_bar_commit_custom_view).performClick();
        Activity drafts = Host.follow(world, 5000);
        ListView list = drafts.findViewById(R.id.ms_travel_draft_listview);
        // The one draft saved above.
        assertEquals(1, list.getCount());
        Host.waitFor(() -> list.getChildCount() > 0, 3000);
        // A long press opens the draft's menu; its second item publishes.
        list.getChildAt(0).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Host.waitFor(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCount());
        // The feed is searched by title, and the travel's first blog must carry the place of the
        // photo.
        MS_Publish t = Screens.posts(Screens.feed(main, 2, p -> "Draft walk".equals(p.title))).get(0);
        assertEquals("Draft walk", t.title);
        assertEquals("天安门广场", t.blogs.get(0).build);
    }
}
