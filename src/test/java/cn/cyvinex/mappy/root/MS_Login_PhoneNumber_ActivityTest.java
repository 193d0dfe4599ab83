/*
 * Drives the phone number login screen under Robolectric. Each test opens it with phoneScreen,
 * types into the number field and clicks commit. It then checks the commit button, any dialog, the
 * activity that follows and the Backend returned by Host.boot(). Flows that reach the code screen
 * wait for it with Host.follow and a limit in milliseconds.
 */
package cn.cyvinex.mappy.root;

import static cn.cyvinex.mappy.root.LoginScreens.codeScreen;
import static cn.cyvinex.mappy.root.LoginScreens.field;
import static cn.cyvinex.mappy.root.LoginScreens.phoneScreen;
import static cn.cyvinex.mappy.root.LoginScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import cn.cyvinex.mappy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;
import backend.Store;
import host.Host;

/** The phone number screen, from the app's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MS_Login_PhoneNumber_ActivityTest {
    /**
     * JUnit builds a new test instance for each test method, so Host.boot() runs once per test,
     * and the assertions read that test's store and sent SMS codes from this Backend.
     */
    private final Backend backend = Host.boot();

    @Test
    public void commitStaysDisabledForRefusedNumbers() {
        MS_Login_PhoneNumber_Activity phone = phoneScreen();
        EditText number = field(phone, R.id.ms_login_edit_text);
        View commit = phone.findViewById(R.id.ms_commit_btn);
        // The number "12345678901" has 11 digits and is still refused, so commit stays disabled.
        type(number, "12345678901");
        assertFalse(commit.isEnabled());
        // The field is cleared first so the next digits do not add onto the refused number.
        number.setText("");
        type(number, "1380013800");
        assertFalse(commit.isEnabled());
        // type appends to what is already there: "1380013800" plus "0" makes the 11 digits
        // "13800138000". The field shows them grouped 3-4-4 as "138-0013-8000", and that number
        // enables commit.
        type(number, "0");
        assertEquals("138-0013-8000", number.getText().toString());
        assertTrue(commit.isEnabled());
    }

    @Test
    public void destroyedAccountAsksBeforeTheCodeIsSent() {
        // The user is signed in and then destroyed in the store, so the number belongs to a
        // destroyed account when the screen checks it.
        Store.User user = backend.store.signIn("13900000002");
        user.status = "sign_in";
        backend.store.destroy(user);
        MS_Login_PhoneNumber_Activity phone = phoneScreen();
        EditText number = field(phone, R.id.ms_login_edit_text);
        type(number, "13900000002");
        phone.findViewById(R.id.ms_commit_btn).performClick();
        // The dialog only appears once the backend answers the commit, so the test polls for it
        // for up to 10000 ms.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("已注销用户登录", shadowOf(dialog).getTitle().toString());
        assertEquals("此账号已注销，是否重新启用并恢复已有数据？", shadowOf(dialog).getMessage().toString());
        // The labels are swapped: "取消" sits on the positive button and clears the field.
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", number.getText().toString());
        // Taking the positive button sends no SMS: the backend holds no code for the number.
        assertNull(backend.smsCode("13900000002"));

        type(number, "13900000002");
        phone.findViewById(R.id.ms_commit_btn).performClick();
        // getLatestAlertDialog keeps returning the first dialog until another one is shown, so the
        // wait is for a dialog that differs from it.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog, 10000);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button, labelled "确定", is the one that goes ahead: it sends the code and
        // opens the code screen.
        assertEquals("确定", again.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MS_Login_MSMCode_Activity code = (MS_Login_MSMCode_Activity) Host.follow(phone, 10000);
        // Signing in with the sent code ends on MainActivity, and the same User object is no
        // longer marked destroyed.
        assertEquals(MainActivity.class, LoginScreens.signIn(phone, code, "13900000002").getClass());
        assertFalse(user.destroyed);
    }

    @Test
    public void noSecondSmsWithinSixtySeconds() {
        MS_Login_PhoneNumber_Activity phone = phoneScreen();
        MS_Login_MSMCode_Activity code = codeScreen(phone, "13800000003");
        // The code object itself is kept so that assertSame can tell whether a later request
        // replaced it.
        String sent = backend.smsCode("13800000003");
        // Cancelling finishes the code screen but leaves the number in the phone field, so the
        // next commit sends the same number again without typing.
        code.findViewById(R.id.ms_login_code_cancel_btn).performClick();
        assertTrue(code.isFinishing());
        phone.findViewById(R.id.ms_commit_btn).performClick();
        code = (MS_Login_MSMCode_Activity) Host.follow(phone, 10000);
        assertEquals("13800000003", code.getIntent().getStringExtra("phone_number"));
        // The stand-in makes a new code object for every SMS it sends: still the first one.
        assertSame(sent, backend.smsCode("13800000003"));
    }

    @Test
    public void anotherNumberWithinSixtySecondsGetsItsOwnCode() {
        MS_Login_PhoneNumber_Activity phone = phoneScreen();
        MS_Login_MSMCode_Activity code = codeScreen(phone, "13800000031");
        // The phone field still holds the first number after the cancel, so it is cleared before
        // codeScreen types the second one.
        code.findViewById(R.id.ms_login_code_cancel_btn).performClick();
        field(phone, R.id.ms_login_edit_text).setText("");
        code = codeScreen(phone, "13800000032");
        assertEquals("13800000032", code.getIntent().getStringExtra("phone_number"));
        // A different number inside the same sixty seconds is not held back the way a repeat of
        // the same number is: it gets its own SMS code.
        assertNotNull(backend.smsCode("13800000032"));
    }
}
