/*
 * Tests the SMS code screen reached from the phone screen. The code the backend sent is read back
 * with backend.smsCode so the test can type a wrong or the right one. A correct code finishes the
 * screen, hands its result to the phone screen and stores the token. The resend link counts down
 * on Robolectric's looper clock and sends a new code once it is clicked again.
 */
package cn.cyvinex.mappy.root;

import static cn.cyvinex.mappy.root.LoginScreens.codeField;
import static cn.cyvinex.mappy.root.LoginScreens.codeScreen;
import static cn.cyvinex.mappy.root.LoginScreens.phoneScreen;
import static cn.cyvinex.mappy.root.LoginScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import cn.cyvinex.mappy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import backend.Backend;
import host.Host;

/** The SMS code screen, reached from the app's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MS_Login_MSMCode_ActivityTest {
    private final Backend backend = Host.boot();

    @Test
    public void wrongCodeIsRefusedAndTheSentCodeSignsANewUserIn() {
        MS_Login_PhoneNumber_Activity phone = phoneScreen();
        MS_Login_MSMCode_Activity code = codeScreen(phone, "13800000004");
        String sent = backend.smsCode("13800000004");
        // Picks whichever of two six-digit codes differs from the sent one, so the typed code is
        // wrong whatever was sent.
        type(codeField(code), sent.equals("000000") ? "111111" : "000000");
        Host.waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // A wrong code clears the input and keeps the screen open for another try.
        assertEquals("", codeField(code).getText().toString());
        assertFalse(code.isFinishing());

        assertEquals(MS_Login_SetUserInfo_Activity.class, LoginScreens.signIn(phone, code, "13800000004").getClass());
        // A successful sign-in stores the user's token under Ms_token in the userInfo preferences;
        // the empty default makes the assert fail if nothing was stored.
        assertEquals(backend.store.byPhone.get("13800000004").ms_token, RuntimeEnvironment.getApplication()
                .getSharedPreferences("userInfo", 0).getString("Ms_token", ""));
    }

    @Test
    public void resendCountsDownThenSendsANewCode() {
        MS_Login_MSMCode_Activity code = codeScreen(phoneScreen(), "13800000005");
        String sent = backend.smsCode("13800000005");
        TextView again = code.findViewById(R.id.ms_login_code_try_agin);
        // Running pending main-looper tasks starts the countdown, so the label shows seconds and
        // cannot be clicked.
        ShadowLooper.idleMainLooper();
        assertTrue(again.getText().toString().matches("\\d+秒"));
        assertFalse(again.isClickable());
        // A minute on Robolectric's clock, which the countdown runs on.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("重新发送验证码", again.getText().toString());
        assertTrue(again.isClickable());

        again.performClick();
        // Clicking after the countdown restarts it, shown by the label ending in 秒 again.
        Host.waitFor(() -> again.getText().toString().endsWith("秒"), 10000);
        assertFalse(again.isClickable());
        assertNotSame(sent, backend.smsCode("13800000005"));
    }
}
