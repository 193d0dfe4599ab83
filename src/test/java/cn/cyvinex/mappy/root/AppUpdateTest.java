/*
 * Tests the update check that MainActivity runs on start by changing the shared backend's version
 * fields and package bytes between launches. With latestVersion above the app's 1.0 an optional
 * dialog appears, and with minVersion above it the dialog is forced and its button finishes the
 * app. One test follows the download path and checks that the bytes reach disk but no install is
 * started. The fields are reset before and after each test so other tests launch without an
 * update.
 */
package cn.cyvinex.mappy.root;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.provider.Settings;

import cn.cyvinex.mappy.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import backend.Backend;
import host.Host;

/** The update check on every MainActivity start, against the backend stand-in (app version 1.0). */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private final Backend backend = Host.boot();

    @Before
    @After
    public void noUpdate() {
        // Resetting after the test as well matters because Host.boot() returns the same backend
        // for later test classes, which would otherwise meet an update dialog on launch.
        backend.latestVersion = backend.minVersion = "1.0";
        backend.androidPackage = null;
    }

    private static Activity main(String phone) {
        Host.signedIn(phone, "Cy");
        return Host.follow(Host.launch(), 10000);
    }

    private static AlertDialog dialogAfter(AlertDialog earlier) {
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != earlier, 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void needUpdateGivesNoDialogAnOptionalOneOrAForcedOne() {
        main("13800000007");
        // The condition is never true, so this is a fixed 2-second wait that gives the check time
        // to show a dialog before the null assert.
        Host.waitFor(() -> false, 2000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        backend.latestVersion = "1.1";
        Activity main = main("13800000007");
        // Passing null accepts any alert dialog at all as the new one.
        AlertDialog optional = dialogAfter(null);
        assertEquals("有新版本，建议更新应用。", shadowOf(optional).getMessage().toString());
        assertTrue(shadowOf(optional).isCancelable());
        assertEquals("稍后再说", optional.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The positive button here only postpones, so the negative one starts the update.
        optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Without the grant to install packages the settings open; coming back checks again.
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        backend.minVersion = "1.1";
        // A canceled result from settings makes the app check again, and with minVersion now 1.1
        // that check gives the forced dialog.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        AlertDialog forced = dialogAfter(optional);
        assertEquals("有重大版本变化，升级应用后才能继续使用。", shadowOf(forced).getMessage().toString());
        assertFalse(shadowOf(forced).isCancelable());
        forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
    }

    @Test
    public void downloadThatIsNotThisAppsSignedPackageIsNotInstalled() throws Exception {
        backend.latestVersion = "1.1";
        backend.androidPackage = "not an apk".getBytes();
        Activity main = main("13800000008");
        // Granting package installs skips the settings path, and the installed downloads provider
        // plus mounted storage let the download run.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        shadowOf(main.getPackageManager()).installPackage(downloads);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dialogAfter(null).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Host.waitFor(() -> !progress.isShowing(), 10000);
        File apk = new File(Utils.getDiskFileDir(main), "app_update.apk");
        assertArrayEquals(backend.androidPackage, Files.readAllBytes(apk.toPath()));
        // Drains every started intent and asserts none has ACTION_VIEW, after confirming the
        // served bytes were written unchanged to app_update.apk.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_VIEW, started.getAction());
        }
    }
}
