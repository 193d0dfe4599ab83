/*
 * Publishes a text blog whose time comes from the 历史 picker and that has no place. The test reads
 * the chosen time from the dialog's own text. After publishing, it parses that text with the same
 * date pattern and compares it to the post's creation time. Publishing first opens the location
 * screen, where the no-location choice is taken and its result is handed back to the blog screen
 * by hand.
 */
package cn.cyvinex.mappy.page_create.create_dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

import backend.PublishApi;
import backend.Store;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.page_create.Screens;
import host.Host;

/** A text blog dated by the 历史 picker, published without a place ("don't use location"). */
@RunWith(RobolectricTestRunner.class)
public class MS_Select_Time_DialogTest {

    @Test
    public void historyTimeIsPublished() throws Exception {
        Store.User me = Host.signedIn("13900000061", "Ann");
        Activity main = Host.follow(Host.launch(), 10000);
        Activity blog = Screens.create(main, R.id.ms_create_blog_dailog_single);
        ((EditText) blog.findViewById(R.id.ms_create_blog_edit_text)).setText("old times");
        TextView label = blog.findViewById(R.id.ms_publish_blog_select_time_text);
        // A new blog's time label starts as 当前.
        assertEquals("当前", label.getText().toString());
        blog.findViewById(R.id.ms_publish_blog_select_time_btn).performClick();
        Dialog time = ShadowDialog.getLatestDialog();
        // Switches the dialog to history mode, which adds a date picker fragment tagged ALL to the
        // blog activity once the looper runs.
        time.findViewById(R.id.ms_select_time_type_his).performClick();
        ShadowLooper.idleMainLooper();
        ViewGroup picker = (ViewGroup) ((FragmentActivity) blog).getSupportFragmentManager().findFragmentByTag("ALL").getView();
        ((ViewGroup) picker.getChildAt(0)).getChildAt(2).performClick();
        String picked = ((TextView) time.findViewById(R.id.ms_select_time_cur_text)).getText().toString();
        // Dismissing the dialog sets the label to 历史 on the blog screen.
        time.dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals("历史", label.getText().toString());

        blog.findViewById(R.id.ms_title_bar_commit_text_btn).performClick();
        // Commit opens the location screen first.
        Activity locate = Host.follow(blog, 5000);
        locate.findViewById(R.id.ms_locate_unuse_location).performClick();
        locate.findViewById(R.id.ms_title_bar_commit_text_btn).performClick();
        // Robolectric does not deliver results between activities, so the location screen's result
        // is passed back to the blog screen here.
        shadowOf(blog).receiveResult(shadowOf(blog).getNextStartedActivityForResult().intent,
                shadowOf(locate).getResultCode(), shadowOf(locate).getResultIntent());
        Host.waitFor(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
        PublishApi.Post p = PublishApi.of(Host.boot()).postsOf(me.identifier).get(0);
        assertEquals("old times", p.remark);
        // The dialog text must match this pattern, or parse throws; both sides use the JVM's
        // default time zone.
        assertEquals(new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").parse(picked).getTime(), p.created);
        // With no location chosen, latitude stays 0 and the place name is null.
        assertEquals(0, p.lat, 0);
        assertNull(p.build);
    }
}
