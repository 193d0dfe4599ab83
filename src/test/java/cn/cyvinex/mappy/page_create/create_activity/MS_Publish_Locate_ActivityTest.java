/*
 * Checks both ways the locate screen can name a post's place. A photo with GPS in its EXIF offers
 * its position, with the reverse-geocoded place at the head of the list. Then a place created from
 * the search text takes over. The chosen place returns to the blog screen as an activity result
 * and is checked on the backend's stored post.
 */
package cn.cyvinex.mappy.page_create.create_activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import backend.PublishApi;
import backend.Store;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.page_create.Gallery;
import cn.cyvinex.mappy.page_create.Screens;
import host.Host;

/** The place of a photo's GPS, reverse geocoded, then a place named from the search text. */
@RunWith(RobolectricTestRunner.class)
public class MS_Publish_Locate_ActivityTest {

    @Test
    public void photoPositionAndNamedPlace() throws Exception {
        Gallery.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Store.User me = Host.signedIn("13900000081", "Ann");
        // One photo, with GPS latitude 39.90188 and longitude 116.39160 written into its EXIF.
        Gallery.photo("gps.jpg", 40, 30, 39.90188, 116.39160, 1500000000000L);
        Activity blog = Screens.create(Host.follow(Host.launch(), 10000), R.id.ms_create_blog_dailog_single);
        blog.findViewById(R.id.add_image).performClick();
        Dialog photos = ShadowDialog.getLatestDialog();
        Screens.layout(photos);
        ((RecyclerView) photos.findViewById(R.id.ms_gps_photo_select_recycler_view)).getChildAt(0)
                .findViewById(R.id.ms_gps_item_check_box).performClick();
        photos.findViewById(R.id.ms_gps_photo_select_commit).performClick();
        blog.findViewById(R.id.ms_title_bar_commit_text_btn).performClick();
        Activity locate = Host.follow(blog, 5000);
        // Gives the locate screen a second to read the photo's position and reverse geocode it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("使用照片位置1", ((TextView) locate.findViewById(R.id.ms_use_photo_btn)).getText().toString());
        ListView places = locate.findViewById(R.id.ms_plan_edit_item_list_view);
        // The list's items are maps, and the nearest place's name is under the build key.
        assertEquals("天安门广场", ((Map<?, ?>) places.getItemAtPosition(0)).get("build"));

        ((SearchView) locate.findViewById(R.id.keyWord)).setQuery("老北京炸酱面", false);
        // Creates a place named after the search text, replacing the geocoded one.
        locate.findViewById(R.id.ms_locate_create_withsearch_btn).performClick();
        locate.findViewById(R.id.ms_title_bar_commit_text_btn).performClick();
        // Robolectric does not deliver this result by itself, so the test passes it back to the
        // blog screen.
        shadowOf(blog).receiveResult(shadowOf(blog).getNextStartedActivityForResult().intent,
                shadowOf(locate).getResultCode(), shadowOf(locate).getResultIntent());
        Host.waitFor(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // Reads the user's newest post straight from the backend.
        PublishApi.Post p = PublishApi.of(Host.boot()).postsOf(me.identifier).get(0);
        assertEquals("老北京炸酱面", p.build);
        // A 0.0002 tolerance rules out the photo's own position, which is about 0.0013 off in
        // latitude and 0.006 off in longitude. The post must therefore carry the created place's
        // coordinates.
        assertEquals(39.90318, p.lat, 0.0002);
        assertEquals(116.39770, p.lon, 0.0002);
    }
}
