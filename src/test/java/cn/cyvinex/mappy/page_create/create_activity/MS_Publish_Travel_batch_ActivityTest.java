package cn.cyvinex.mappy.page_create.create_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.PublishApi;
import backend.Store;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.page_create.Gallery;
import host.Host;

/** C9 and C10: a one-tap travel from photos, and a stop added by hand. */
@RunWith(RobolectricTestRunner.class)
public class MS_Publish_Travel_batch_ActivityTest {
    private Store.User me;
    private Activity main;

    @Before
    public void start() throws Exception {
        Gallery.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        me = Host.signedIn("13900000031", "Ann");
        main = Host.follow(Host.launch(), 10000);
    }

    @Test
    public void publishesTravelGroupingPhotosIntoStops() throws Exception {
        // GPS positions that the map's coordinates put at Tiananmen Square (two) and the Palace Museum.
        Gallery.photo("t1.jpg", 40, 30, 39.90188, 116.39160, 1500000000000L);
        Gallery.photo("t2.jpg", 40, 30, 39.90189, 116.39161, 1500000060000L);
        Gallery.photo("g1.jpg", 40, 30, 39.91505, 116.39105, 1500003600000L);
        Activity batch = Gallery.create(main, R.id.ms_create_travel_dailog_mutile);
        Dialog photos = ShadowDialog.getLatestDialog();
        Gallery.layout(photos);
        RecyclerView grid = photos.findViewById(R.id.ms_gps_photo_select_recycler_view);
        for (int i = 0; i < 3; i++) grid.getChildAt(i).findViewById(R.id.ms_gps_item_check_box).performClick();
        photos.findViewById(R.id.ms_gps_photo_select_commit).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) batch.findViewById(R.id.ms_travel_creator_title_text)).setText("Old town");
        batch.findViewById(R.id.ms_title_bar_commit_text_btn).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Host.waitFor(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        PublishApi.Post t = PublishApi.of(Host.boot()).postsOf(me.identifier).get(0);
        assertEquals("Old town", t.title);
        assertEquals(2, t.blogs.size());
        assertEquals("天安门广场", t.blogs.get(0).build);
        assertEquals(2, t.blogs.get(0).files.size());
        assertEquals("故宫博物院", t.blogs.get(1).build);
    }
}
