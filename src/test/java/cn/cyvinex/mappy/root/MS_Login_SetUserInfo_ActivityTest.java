/*
 * Walks a new number from sign-in through the profile screens. The name field and the avatar
 * together gate the commit button. The avatar comes from a gallery pick followed by a crop, and
 * the sex screen's result goes back to the info screen before MainActivity opens. Results from the
 * gallery and crop activities are fed in with shadowOf(info).receiveResult, and the test writes
 * the crop's output file itself. At the end it reads the user from the Backend's store and checks
 * the name, sex, status and stored avatar bytes.
 */
package cn.cyvinex.mappy.root;

import static cn.cyvinex.mappy.root.LoginScreens.codeScreen;
import static cn.cyvinex.mappy.root.LoginScreens.phoneScreen;
import static cn.cyvinex.mappy.root.LoginScreens.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import cn.cyvinex.mappy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import backend.Backend;
import backend.Store;
import host.Host;

/** A new user's profile setup (name, avatar, sex) after signing in, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MS_Login_SetUserInfo_ActivityTest {
    private final Backend backend = Host.boot();

    @Test
    public void newUserSetsNameAvatarAndSex() throws Exception {
        MS_Login_PhoneNumber_Activity phone = phoneScreen();
        Activity info = LoginScreens.signIn(phone, codeScreen(phone, "13800000006"), "13800000006");
        ImageView commit = info.findViewById(R.id.ms_login_set_commit_btn);
        EditText name = info.findViewById(R.id.ms_login_set_user_name);
        // Commit needs both a name and an avatar: it stays disabled with neither of them and with
        // the name alone.
        assertFalse(commit.isEnabled());
        type(name, "Bo");
        assertFalse(commit.isEnabled());

        // The gallery and the system crop are other apps: their answers come back as results.
        info.findViewById(R.id.ms_login_set_user_avatar_img).performClick();
        Intent pick = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick result carries only a content URI, and the screen answers it by starting the
        // crop intent checked next.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(info).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop asks for output 250 px wide, so the test writes a 250 x 250 JPEG.
        assertEquals(250, crop.getIntExtra("outputX", 0));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The JPEG is written at the file URI the crop was given as its output, which is where the
        // avatar bytes are later read from.
        Files.write(new File(new URI(output.toString())).toPath(), jpeg.toByteArray());
        // The crop result carries no data, so the screen goes by the output file alone.
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, null);
        assertTrue(commit.isEnabled());
        // With both name and avatar present, the commit button shows the login_button_go_def
        // image.
        assertEquals(R.mipmap.login_button_go_def, shadowOf(commit.getDrawable()).getCreatedFromResId());
        // Clearing the name disables commit again even though the avatar is set, so the name is
        // typed back before the commit.
        name.setText("");
        assertFalse(commit.isEnabled());
        type(name, "Bo");

        commit.performClick();
        Activity sex = Host.follow(info, 5000);
        sex.findViewById(R.id.ms_login_set_girl_btn).performClick();
        sex.findViewById(R.id.ms_login_set_sex_commit_btn).performClick();
        // returnResult hands the sex screen's result back to the info screen, which then goes on
        // to MainActivity.
        LoginScreens.returnResult(sex, info);
        assertEquals(MainActivity.class, Host.follow(info, 10000).getClass());
        Store.User user = backend.store.byPhone.get("13800000006");
        assertEquals("Bo", user.name);
        // Picking the girl button stores sex as true.
        assertTrue(user.sex);
        assertEquals("sign_in", user.status);
        // The avatar the backend stored holds exactly the bytes written as the crop output.
        assertArrayEquals(jpeg.toByteArray(), backend.store.readFile(user.avatar));
    }
}
