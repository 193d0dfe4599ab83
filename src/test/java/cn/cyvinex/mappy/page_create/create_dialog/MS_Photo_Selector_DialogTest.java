/*
 * Tests the blog screen's media picker with a gallery of ten photos and two videos. It checks
 * three limits: nine photos, one video, and no mixing of photos with videos. The test relies on
 * cell order: cells 0 and 1 act as the videos and cells 2 to 11 as the photos. Each rule is read
 * back from the latest toast text after a tick.
 */
package cn.cyvinex.mappy.page_create.create_dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.page_create.Gallery;
import cn.cyvinex.mappy.page_create.Screens;
import host.Host;

/** The gallery of the blog screen: 9 photos or 1 video, never both. */
@RunWith(RobolectricTestRunner.class)
public class MS_Photo_Selector_DialogTest {

    @Test
    public void limitsPhotosAndVideosAndRefusesMixing() throws Exception {
        Gallery.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Host.signedIn("13900000051", "Ann");
        Activity main = Host.follow(Host.launch(), 10000);
        // Ten photos without GPS coordinates, each one millisecond apart.
        for (int i = 0; i < 10; i++) Gallery.photo("p" + i + ".jpg", 20, 20, null, null, 1500000000000L + i);
        for (int i = 0; i < 2; i++) {
            File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "v" + i + ".mp4");
            // Writes a few header bytes so each video file exists with content before it is
            // registered.
            Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
            // Each video is 5000 ms long, which the blog screen later shows as 0:05.
            Gallery.add(video, "video/mp4", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, 5000, 1500000000000L);
        }
        Activity blog = Screens.create(main, R.id.ms_create_blog_dailog_single);
        blog.findViewById(R.id.add_image).performClick();
        Dialog photos = ShadowDialog.getLatestDialog();
        Screens.layout(photos);
        RecyclerView grid = photos.findViewById(R.id.ms_gps_photo_select_recycler_view);
        assertEquals(12, grid.getChildCount());
        // Ten photo ticks: the first nine are accepted and the tenth is refused with the
        // nine-photo toast.
        for (int i = 2; i < 12; i++) check(grid, i);
        assertEquals("最多可选9张照片", ShadowToast.getTextOfLatestToast());
        // With photos ticked, ticking a video is refused with the no-mixing toast.
        check(grid, 0);
        assertEquals("只能选择视频或图片", ShadowToast.getTextOfLatestToast());
        for (int i = 2; i < 11; i++) check(grid, i);
        check(grid, 0);
        check(grid, 1);
        assertEquals("最多可选1个视频", ShadowToast.getTextOfLatestToast());
        photos.findViewById(R.id.ms_gps_photo_select_commit).performClick();
        // After commit, the blog screen lists the chosen video with its 0:05 length.
        Host.waitFor(() -> Host.texts(blog).contains("0:05"), 3000);
        assertTrue(Host.texts(blog).contains("0:05"));
    }

    private static void check(RecyclerView grid, int i) {
        grid.getChildAt(i).findViewById(R.id.ms_gps_item_check_box).performClick();
    }
}
