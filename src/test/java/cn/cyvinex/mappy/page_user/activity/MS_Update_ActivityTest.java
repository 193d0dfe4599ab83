/*
 * Edits Ann's profile through 修改个人信息 and checks each change in two places: the backend record me
 * and, where the app keeps one, MS_User.currend_user. update() relaunches the app and waits until
 * the screen shows Ann's identifier, so the profile has loaded before a test taps anything. Images
 * are fed in by answering the screen's pick and crop requests by hand. Sub-screens are finished
 * and UserPages.back brings earlier screens to the front, so they read the stored values again.
 */
package cn.cyvinex.mappy.page_user.activity;

import static cn.cyvinex.mappy.page_user.UserPages.find;
import static cn.cyvinex.mappy.page_user.UserPages.open;
import static cn.cyvinex.mappy.page_user.UserPages.shows;
import static cn.cyvinex.mappy.page_user.UserPages.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import backend.Store;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.page_user.UserPages;
import host.Host;

/** 修改个人信息 from the user tab's settings sheet: avatar and cover, name and signature, location, birthday and sex. */
@RunWith(RobolectricTestRunner.class)
public class MS_Update_ActivityTest {
    private Store.User me;
    private Activity main;

    @Before
    public void signIn() {
        me = UserPages.signIn("Ann");
    }

    /** User tab, the settings sheet, 修改个人信息. */
    private Activity update() {
        main = UserPages.userTab();
        main.findViewById(R.id.ms_user_frag_head_setting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ms_user_setting_info).performClick();
        Activity update = UserPages.next(main, MS_Update_Activity.class);
        // Seeing the identifier proves the profile reached this screen.
        assertTrue(shows(update, R.id.user_edit_page_identifier, me.identifier));
        return update;
    }

    @Test
    public void avatarAndCoverUpload() throws Exception {
        Activity update = update();
        byte[] avatar = pickAndCrop(update, R.id.user_update_avatar, 0x3366cc);
        // Waits until the server's file matches the cropped bytes exactly and the app's current
        // user holds the same path.
        assertTrue(Host.waitFor(() -> stored(me.avatar, avatar) && me.avatar.equals(MS_User.currend_user.avatar), 10000));
        byte[] cover = pickAndCrop(update, R.id.user_update_title_page, 0xcc6633);
        assertTrue(Host.waitFor(() -> stored(me.title_page, cover) && me.title_page.equals(MS_User.currend_user.title_page), 10000));
    }

    /** Picks a new image in the gallery and crops it, as those apps answer the screen's requests. */
    private static byte[] pickAndCrop(Activity update, int button, int color) throws Exception {
        update.findViewById(button).performClick();
        ShadowActivity screen = Shadows.shadowOf(update);
        // The tap starts a pick for a result; the test plays the gallery by writing a JPEG into
        // the cache and answering with its file URI.
        Intent pick = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(update.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), jpeg(color));
        screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The app answers the pick with a crop request naming where the crop must be written.
        Intent crop = screen.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // XOR with 0xffffff flips every colour channel, so the cropped image differs from the
        // picked one and a match on the server proves the crop was uploaded, not the pick.
        byte[] cropped = jpeg(color ^ 0xffffff);
        Files.write(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), cropped);
        // No data comes back; the app must read the file it named in EXTRA_OUTPUT.
        screen.receiveResult(crop, Activity.RESULT_OK, null);
        return cropped;
    }

    private static byte[] jpeg(int color) throws Exception {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        // Index i walks the 16 by 16 pixels row by row; for example i = 17 sets x 1, y 1.
        for (int i = 0; i < 256; i++) image.setRGB(i % 16, i / 16, color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static boolean stored(String path, byte[] data) {
        try {
            // A null path means nothing is uploaded yet; null paths and read errors give false so
            // the wait keeps polling.
            return path != null && Arrays.equals(Host.boot().store.readFile(path), data);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void nameAndSignature() {
        Activity update = update();
        Activity name = open(update, R.id.user_update_name, MS_Update_name_Activity.class);
        EditText field = name.findViewById(R.id.ed_name);
        View done = name.findViewById(R.id.ms_title_bar_commit_text_btn);
        assertEquals("Ann", field.getText().toString());
        // An empty name disables the done button; any text enables it again.
        field.setText("");
        assertFalse("an empty name can't be sent", done.isEnabled());
        field.setText("Anna");
        assertTrue(done.isEnabled());
        done.performClick();
        // The screen closes itself once the server accepts the name.
        assertTrue(Host.waitFor(name::isFinishing, 10000));
        assertEquals("Anna", me.name);

        Activity sign = open(update, R.id.user_update_about_me, MS_UpAutograph_Activity.class);
        ((EditText) sign.findViewById(R.id.ed_autograph)).setText("山川湖海");
        sign.findViewById(R.id.ms_title_bar_commit_text_btn).performClick();
        assertTrue(Host.waitFor(sign::isFinishing, 10000));
        assertEquals("山川湖海", me.about_me);

        // Replays the lifecycle so the profile screen shows what was saved.
        UserPages.back(update);
        assertTrue(shows(update, R.id.user_edit_page_name, "Anna"));
        assertEquals("山川湖海", text(update.getWindow().getDecorView(), R.id.user_edit_page_about_me));
        update.finish();
        // Closing it and resuming main lets the user tab show the new name and signature.
        UserPages.back(main);
        assertTrue(shows(main, R.id.ms_user_info_bar_name, "Anna"));
        assertEquals("山川湖海", text(main.getWindow().getDecorView(), R.id.ms_user_info_bar_about_me));
    }

    @Test
    public void locationFromTheAddressList() {
        Activity update = update();
        update.findViewById(R.id.user_update_location).performClick();
        Dialog places = ShadowDialog.getLatestDialog();
        choose(places, "中国");
        choose(places, "广东");
        choose(places, "深圳");
        // The three levels are joined with " · ", and the city is saved on the record.
        assertTrue(shows(update, R.id.user_edit_page_location, "中国 · 广东 · 深圳"));
        assertEquals("深圳", me.address_city);
        // A country without states is saved at once.
        update.findViewById(R.id.user_update_location).performClick();
        ((TabLayout) places.findViewById(R.id.tablayout)).getTabAt(0).select();
        // The first tab was selected just above to get back to the countries list in the same
        // dialog.
        choose(places, "新加坡");
        assertTrue(shows(update, R.id.user_edit_page_location, "新加坡"));
        // The state is saved as "" for such a country.
        assertEquals("", me.address_state);
    }

    /** Taps the entry of that name in the address dialog's lists. */
    private static void choose(Dialog dialog, String name) {
        View[] row = new View[1];
        // Only visible children of a RecyclerView count, so rows of lists in hidden tabs are
        // skipped; the wait covers lists still loading.
        assertTrue(name, Host.waitFor(() -> (row[0] = find(dialog.getWindow().getDecorView(), v -> v.getParent() instanceof RecyclerView
                && v.isShown() && name.equals(text(v, R.id.textview)))) != null, 10000));
        row[0].performClick();
    }

    @Test
    public void sexAndBirthdayInThePast() throws Exception {
        Activity update = update();
        Activity more = open(update, R.id.user_update_more, MS_More_Activity.class);
        // The label starts at 男; one tap switches it to 女 and saves sex as true.
        assertEquals("男", text(more.getWindow().getDecorView(), R.id.sex_label));
        more.findViewById(R.id.rel_sex).performClick();
        assertTrue(shows(more, R.id.sex_label, "女"));
        assertTrue(me.sex);

        more.findViewById(R.id.rel_set_inform).performClick();
        // Only lets the date dialog fragment be added before it is looked up by its tag.
        Host.waitFor(() -> false, 100);
        View wheels = ((DialogFragment) ((FragmentActivity) more).getSupportFragmentManager().findFragmentByTag("YEAR_MONTH_DAY")).getView();
        // The first NumberPicker found depth first is taken as the year wheel.
        NumberPicker year = find(wheels, v -> v instanceof NumberPicker);
        assertEquals("no later than this year", Calendar.getInstance().get(Calendar.YEAR), year.getMaxValue());
        // NumberPicker.setValue does not call this listener, so the change is handed to it
        // directly, as a turn of the wheel would.
        Shadows.shadowOf(year).getOnValueChangeListener().onValueChange(year, year.getValue(), 1990);
        find(wheels, v -> v instanceof TextView && "确认".contentEquals(((TextView) v).getText())).performClick();
        assertTrue(Host.waitFor(() -> me.birthday != null, 10000));
        assertTrue(me.birthday, me.birthday.startsWith("1990-"));
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The stored birthday is ISO text; its fraction is cut at '.', the rest is read as UTC and
        // printed as yyyy-MM-dd in the default time zone, which is what the label must show.
        String shown = new SimpleDateFormat("yyyy-MM-dd").format(iso.parse(me.birthday.split("\\.")[0]));
        assertTrue(shows(more, R.id.birthday_label, shown));

        // Back on the profile screen the stored values are read again and the next visit shows them.
        more.finish();
        UserPages.back(update);
        // The app's current user must have read the saved birthday again before the next visit.
        assertTrue(Host.waitFor(() -> me.birthday.equals(MS_User.currend_user.birthday), 10000));
        Activity again = open(update, R.id.user_update_more, MS_More_Activity.class);
        assertEquals(shown, text(again.getWindow().getDecorView(), R.id.birthday_label));
        // A new screen reads both values back from the stored profile.
        assertEquals("女", text(again.getWindow().getDecorView(), R.id.sex_label));
    }
}
