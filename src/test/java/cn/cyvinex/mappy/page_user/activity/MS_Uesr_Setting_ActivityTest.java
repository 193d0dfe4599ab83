/*
 * Checks the user tab's settings: logging out, the about screen and deleting the account. Each
 * test starts with Ann signed in, Bob as another user and the user tab open; settings() reaches
 * 通用设置 through the sheet that the head button shows. Logging out is judged by the stored token
 * being cleared and by chat messages no longer arriving, counted through MSMI's Followed sessions.
 * Deletion is judged on the server: the old token is refused and the phone number is reported
 * destroyed.
 */
package cn.cyvinex.mappy.page_user.activity;

import static cn.cyvinex.mappy.page_user.UserPages.open;
import static cn.cyvinex.mappy.page_user.UserPages.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.Store;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.page_user.UserPages;
import cn.cyvinex.mappy.root.MS_Agreement_Activity;
import cn.cyvinex.mappy.root.MS_Login_PhoneNumber_Activity;
import cn.torrazo.msmi.MSMI;
import host.Host;

/** Settings from the user tab: log out, about, delete the account. */
@RunWith(RobolectricTestRunner.class)
public class MS_Uesr_Setting_ActivityTest {
    private Store.User me, bob;
    private Activity main;

    @Before
    public void signIn() {
        me = UserPages.signIn("Ann");
        bob = UserPages.other("Bob");
        main = UserPages.userTab();
    }

    /** The settings sheet's 通用设置. */
    private Activity settings() {
        // The head button shows a sheet dialog, and its 通用设置 entry starts the settings activity
        // from main.
        main.findViewById(R.id.ms_user_frag_head_setting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ms_user_setting_universal).performClick();
        return UserPages.next(main, MS_Uesr_Setting_Activity.class);
    }

    private static String token() {
        // The token the app stores in the userInfo preferences, or "" when none is stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).getString("Ms_token", "");
    }

    /** Unread system messages of Bob following me that reached this device. */
    private static int followedUnread() {
        // Unread counts are summed over every Followed session, so one new follow adds one.
        return MSMI.notification_session_list().stream().filter(s -> "Followed".equals(s.session_identifier))
                .mapToInt(s -> s.un_read_number).sum();
    }

    private void bobFollowsMeAgain() throws Exception {
        // put_follow toggles: if Bob already follows Ann, the first call unfollows, so the second
        // is a new follow that sends a new message.
        if (bob.following.contains(me.identifier)) MS_Server.ser.put_follow(bob.ms_token, me.identifier).execute();
        assertTrue(MS_Server.ser.put_follow(bob.ms_token, me.identifier).execute().isSuccessful());
    }

    @Test
    public void logOutStopsChatAndOpensLogin() throws Exception {
        bobFollowsMeAgain();
        // In this class Bob starts without following Ann, so the first follow brings exactly one
        // unread message.
        assertTrue(Host.waitFor(() -> followedUnread() == 1, 10000));
        Activity settings = settings();
        Activity login = open(settings, R.id.bu_logout, MS_Login_PhoneNumber_Activity.class);
        assertEquals("", token());
        assertFalse(login.isFinishing());
        bobFollowsMeAgain();
        // A false from waitFor is the expected result here: within 1.5 seconds the count stays at
        // 1.
        assertFalse("no chat after logging out", Host.waitFor(() -> followedUnread() > 1, 1500));
    }

    @Test
    public void aboutShowsVersionAndAgreements() {
        main.findViewById(R.id.ms_user_frag_head_setting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ms_user_setting_about_us).performClick();
        Activity about = UserPages.next(main, MS_AboutApp_Activity.class);
        assertTrue(Host.texts(about).contains("V 1.0"));
        Activity agreement = open(about, R.id.rel_User_Agreement, MS_Agreement_Activity.class);
        // The agreement page gets its address in the URL extra.
        assertEquals("https://www.server.example/agreement.html", agreement.getIntent().getStringExtra("URL"));
    }

    @Test
    public void deleteAccountOnlyWithTheConfirmingButton() throws Exception {
        // Kept to ask the server about the old token after deletion.
        String old = me.ms_token;
        Activity settings = settings();
        settings.findViewById(R.id.rel_set_more).performClick();
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("重要提醒", org.robolectric.Shadows.shadowOf(notice).getTitle());
        // The buttons are swapped: the positive one reads 取消 and only closes.
        assertEquals("取消", notice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only lets half a second pass, time for any delete request to reach the server.
        Host.waitFor(() -> false, 500);
        assertFalse(me.destroyed);

        settings.findViewById(R.id.rel_set_more).performClick();
        notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("确定", notice.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(toast("已标注销"));
        UserPages.next(settings, MS_Login_PhoneNumber_Activity.class);
        assertTrue(me.destroyed);
        // The old token now gets ms_code 1001 instead of a user.
        assertEquals(1001, MS_Server.ser.get_User(old).execute().body().get("ms_code").getAsInt());
        assertTrue(MS_Server.ser.check_number(me.phone).execute().body().getAsJsonObject("ms_content").get("is_destroyed").getAsBoolean());
    }
}
