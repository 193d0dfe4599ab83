/*
 * Builds five comments aged from 20 seconds to 40 days, binds each through MS_CommentExpaAdapter's
 * group view and reads the time text it shows. The expected text goes from "just now" through
 * minutes, hours and days, and at 40 days turns into a yyyy-MM-dd date.
 */
package cn.cyvinex.mappy.utils;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.models.MS_Comment;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.page_talks.talke_adapter.MS_CommentExpaAdapter;

/** TimeUtil.switchCreateTime, as the comment list shows a comment's age. */
@RunWith(RobolectricTestRunner.class)
public class TimeUtilTest {

    @Test
    public void commentAgeIsRelativeThenADate() {
        // A current user is set before the adapter is built, parsed from JSON that holds only an
        // identifier.
        MS_User.currend_user = new Gson().fromJson("{\"identifier\":\"me\"}", MS_User.class);
        long now = System.currentTimeMillis(), min = 60_000L;
        // Ages in milliseconds: 20 s, 5 min, 3 h (180 min), 2 days (2880 min) and 40 days.
        long[] ages = {20_000L, 5 * min, 3 * 60 * min, 2 * 1440 * min, 40 * 1440 * min};
        List<MS_Comment> comments = new ArrayList<>();
        for (long age : ages) {
            MS_Comment c = new Gson().fromJson("{\"user\":{\"identifier\":\"u\"},\"content\":\"hi\",\"likers\":[],\"replys\":[]}", MS_Comment.class);
            // created_at is set after parsing and measured back from now, so each expected text
            // holds whatever day the test runs.
            c.created_at = new Date(now - age);
            comments.add(c);
        }
        MS_CommentExpaAdapter adapter = new MS_CommentExpaAdapter(RuntimeEnvironment.getApplication(), comments, "b", "u");
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // The oldest comment's date is formatted from the same instant in the default time zone.
        String[] want = {"刚刚", "5分钟前", "3小时前", "2天前",
                new SimpleDateFormat("yyyy-MM-dd").format(new Date(now - ages[4]))};
        for (int i = 0; i < ages.length; i++) {
            TextView time = adapter.getGroupView(i, false, null, parent).findViewById(R.id.comment_user_data);
            assertEquals(want[i], time.getText().toString());
        }
    }
}
