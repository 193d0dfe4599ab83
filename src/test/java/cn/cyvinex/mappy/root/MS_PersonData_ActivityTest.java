/*
 * Starts MS_PersonData_Activity by an explicit intent once the package manager resolves it, types
 * a new name and leaves the name step. It then polls the store's User until the name arrives and
 * checks that the screen stays on the location step. Finally it enables the GPS provider in the
 * shadow LocationManager, so the location button starts MainActivity and finishes the screen.
 */
package cn.cyvinex.mappy.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;

import cn.cyvinex.mappy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import backend.Store;
import host.Host;

/** The legacy name screen, which nothing in the app starts, started by Android through its intent. */
@RunWith(RobolectricTestRunner.class)
public class MS_PersonData_ActivityTest {

    @Test
    public void storesTheNameAndKeepsTheLocationStep() {
        // Host.signedIn returns the User object the backend keeps, so its name field changes once
        // the screen's request is stored.
        Store.User user = Host.signedIn("13800000009", "Old");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MS_PersonData_Activity.class);
        // resolveActivity returns null unless the manifest declares the activity, so this checks
        // that Android can start the screen by its intent.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        Activity screen = Host.start(intent);
        LoginScreens.type(screen.findViewById(R.id.person_name), "Dee");
        screen.findViewById(R.id.head_name_return).performClick();
        // Leaving the name step hides the name panel and shows the location panel at once, before
        // the server answers.
        assertEquals(View.GONE, screen.findViewById(R.id.lin_head_name).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.qx_lin_view).getVisibility());
        assertTrue(Host.waitFor(() -> "Dee".equals(user.name), 10000));
        // The stored name's answer leaves the screen open on the location step.
        assertFalse(Host.waitFor(screen::isFinishing, 1000));
        assertTrue(screen.findViewById(R.id.bu_per_power).isShown());
        // With GPS on, the location button leads on to the main screen.
        Shadows.shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        screen.findViewById(R.id.bu_per_power).performClick();
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
