/*
 * Boots the backend before each test and follows the launcher's start page to the activity it
 * opens. The token stored under Ms_token in the userInfo preferences picks the path. With no token
 * the app goes to phone login. A token the backend does not know is cleared with a toast and also
 * leads to login, and a signed-in user's token opens MainActivity.
 */
package cn.cyvinex.mappy.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.cyvinex.mappy.R;
import host.Host;

/** Launch and auto-login, through the launcher intent, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MS_Start_PageTest {

    @Before
    public void boot() {
        Host.boot();
    }

    @Test
    public void withoutTokenOpensPhoneLogin() {
        Activity next = Host.follow(Host.launch(), 5000);
        assertEquals(MS_Login_PhoneNumber_Activity.class, next.getClass());
    }

    @Test
    public void unknownTokenIsClearedAndLoginOpens() {
        // commit() writes synchronously, so the token is in place before the launch reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE)
                .edit().putString("Ms_token", "no-such-token").commit();
        Activity next = Host.follow(Host.launch(), 10000);
        assertEquals(MS_Login_PhoneNumber_Activity.class, next.getClass());
        assertEquals("拉取用户信息失败，重新登录", ShadowToast.getTextOfLatestToast());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE)
                .getString("Ms_token", "").isEmpty());
    }

    @Test
    public void storedTokenOpensMain() {
        Host.signedIn("13900000001", "Ann");
        Activity next = Host.follow(Host.launch(), 10000);
        assertEquals(MainActivity.class, next.getClass());
        // It opens on the talks tab.
        assertTrue(next.findViewById(R.id.ms_main_talk).isSelected());
        assertEquals(1, ((ViewPager) next.findViewById(R.id.ms_main_viewpager)).getCurrentItem());
        // The condition never holds, so this call just lets 3000 ms pass with MainActivity open.
        Host.waitFor(() -> false, 3000);
    }
}
