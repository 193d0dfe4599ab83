/*
 * Drives the multi-photo travel screen and its hand-added stops with Robolectric. The setup
 * installs the test gallery, grants storage access and signs a user in before launching, so the
 * photo picker can read media. One test checks three geotagged photos and expects the published
 * travel to group them into two named stops. Another commits the picker empty and checks that a
 * title alone cannot publish and that cancelling asks first. The third adds a stop through the
 * stop and location screens, using result() to hand each screen's result back to the one that
 * started it.
 */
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
import android.widget.ListView;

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

import java.util.concurrent.TimeUnit;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.page_create.Gallery;
import cn.cyvinex.mappy.page_create.Screens;
import host.Host;

/** A one-tap travel from photos, and a stop added by hand. */
@RunWith(RobolectricTestRunner.class)
public class MS_Publish_Travel_batch_ActivityTest {
    private Activity main;

    @Before
    public void start() throws Exception {
        Gallery.install();
        // The permission is granted before launch so the photo picker can read the gallery when it
        // opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Host.signedIn("13900000031", "Ann");
        main = Host.follow(Host.launch(), 10000);
    }

    @Test
    public void publishesTravelGroupingPhotosIntoStops() throws Exception {
        // GPS positions that the map's coordinates put at Tiananmen Square (two) and the Palace Museum.
        Gallery.photo("t1.jpg", 40, 30, 39.90188, 116.39160, 1500000000000L);
        // Sixty seconds after the first photo and about a hundred-thousandth of a degree away; the
        // assertions expect it in the same stop.
        Gallery.photo("t2.jpg", 40, 30, 39.90189, 116.39161, 1500000060000L);
        // An hour later and roughly 0.013 degrees further north, so it forms the second stop.
        Gallery.photo("g1.jpg", 40, 30, 39.91505, 116.39105, 1500003600000L);
        Activity batch = Screens.create(main, R.id.ms_create_travel_dailog_mutile);
        Dialog photos = ShadowDialog.getLatestDialog();
        Screens.layout(photos);
        RecyclerView grid = photos.findViewById(R.id.ms_gps_photo_select_recycler_view);
        for (int i = 0; i < 3; i++) grid.getChildAt(i).findViewById(R.id.ms_gps_item_check_box).performClick();
        photos.findViewById(R.id.ms_gps_photo_select_commit).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) batch.findViewById(R.id.ms_travel_creator_title_text)).setText("Old town");
        batch.findViewById(R.id.ms_title_bar_commit_text_btn).performClick();
        // Commit first shows a list dialog; the test answers it with its first item.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Host.waitFor(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        MS_Publish t = Screens.posts(Screens.feed(main, 2, p -> "Old town".equals(p.title))).get(0);
        assertEquals("Old town", t.title);
        assertEquals(2, t.blogs.size());
        // Stops come back in time order and are named after their place, with both nearby photos
        // in the first stop.
        assertEquals("天安门广场", t.blogs.get(0).build);
        assertEquals(2, t.blogs.get(0).files.size());
        assertEquals("故宫博物院", t.blogs.get(1).build);
    }

    @Test
    public void needsAStopToPublishAndAsksBeforeCancelling() {
        Activity batch = Screens.create(main, R.id.ms_create_travel_dailog_mutile);
        // Committing the picker with nothing ticked leaves the travel with no stops.
        ShadowDialog.getLatestDialog().findViewById(R.id.ms_gps_photo_select_commit).performClick();
        ((EditText) batch.findViewById(R.id.ms_travel_creator_title_text)).setText("Nothing yet");
        // Commit stays disabled with a title but no stop.
        assertFalse(batch.findViewById(R.id.ms_title_bar_commit_text_btn).isEnabled());
        batch.findViewById(R.id.ms_title_bar_cancel).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Leaving the screen asks for confirmation first; the positive button goes ahead and
        // finishes the activity.
        assertEquals("已加载的数据不会被保存，继续退出？", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(batch.isFinishing());
    }

    /** A stop added by hand is done only once it has a place and text or media. */
    @Test
    public void addsStopWithPlaceAndText() {
        Activity batch = Screens.create(main, R.id.ms_create_travel_dailog_mutile);
        // Skips the photo step, so the only stop is the one added by hand.
        ShadowDialog.getLatestDialog().findViewById(R.id.ms_gps_photo_select_commit).performClick();
        batch.findViewById(R.id.ms_travel_creator_add_blog_btn).performClick();
        Activity stop = Host.follow(batch, 5000);
        assertFalse(stop.findViewById(R.id.ms_title_bar_commit_text_btn).isEnabled());
        ((EditText) stop.findViewById(R.id.ms_create_blog_edit_text)).setText("lunch");
        assertFalse(stop.findViewById(R.id.ms_title_bar_commit_text_btn).isEnabled());
        stop.findViewById(R.id.ms_publish_blog_select_location_btn).performClick();
        Activity locate = Host.follow(stop, 5000);
        ((SearchView) locate.findViewById(R.id.keyWord)).setQuery("南站", false);
        ShadowLooper.idleMainLooper();
        shadowOf((ListView) locate.findViewById(R.id.ms_plan_edit_item_list_view)).performItemClick(0);
        // Advances the main looper by one second so delayed work after the item click runs before
        // the place is committed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        locate.findViewById(R.id.ms_title_bar_commit_text_btn).performClick();
        // Robolectric does not carry results between activities, so the location screen's result
        // is handed back to the stop screen here.
        result(stop, locate);
        assertTrue(stop.findViewById(R.id.ms_title_bar_commit_text_btn).isEnabled());
        stop.findViewById(R.id.ms_title_bar_commit_text_btn).performClick();
        result(batch, stop);
        // The returned stop shows up in the travel's list view, whose count is 2.
        assertEquals(2, ((ListView) batch.findViewById(R.id.ms_travel_item_list_view)).getCount());
        ((EditText) batch.findViewById(R.id.ms_travel_creator_title_text)).setText("Day out");
        assertTrue(batch.findViewById(R.id.ms_title_bar_commit_text_btn).isEnabled());
    }

    /**
     * Takes the intent that `to` last started for a result and delivers `from`'s result code and
     * data to `to`. `from` must already have set its result, and each call uses up one
     * started-for-result intent of `to`.
     */
    private static void result(Activity to, Activity from) {
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent,
                shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }
}
