package cn.cyvinex.mappy.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cn.cyvinex.mappy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Store;
import host.Host;

/** The legacy name screen, which nothing in the app starts, started by Android through its intent. */
@RunWith(RobolectricTestRunner.class)
public class MS_PersonData_ActivityTest {

    @Test
    public void storesTheNameAndCloses() {
        Store.User user = Host.signedIn("13800000009", "Old");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MS_PersonData_Activity.class);
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        Activity screen = Host.start(intent);
        LoginScreens.type(screen.findViewById(R.id.person_name), "Dee");
        screen.findViewById(R.id.head_name_return).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.lin_head_name).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.qx_lin_view).getVisibility());
        // The stored name closes the screen.
        Host.waitFor(screen::isFinishing, 10000);
        assertEquals("Dee", user.name);
    }
}
