package cn.cyvinex.mappy.page_circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import backend.CircleApi;
import backend.Store;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Circle;
import cn.cyvinex.mappy.root.MainActivity;
import host.Host;
import retrofit2.Response;

/** Steps the circle tests share: the circle tab from the app's start, circles made by other users, finding rows. */
public final class CircleScreens {
    private CircleScreens() {
    }

    /** Launch, MainActivity, the circle tab (ms_main_plan) once its content arrived. */
    public static Activity circleTab() {
        Activity main = Host.follow(Host.launch(), 10000);
        assertEquals(MainActivity.class, main.getClass());
        main.findViewById(R.id.ms_main_plan).performClick();
        RecyclerView mine = main.findViewById(R.id.ms_circle_main_mycircle_list);
        assertTrue(Host.waitFor(() -> mine.getChildCount() > 0, 10000));
        return main;
    }

    /** The next activity the screen starts, which must be of that type. */
    public static Activity next(Activity from, Class<?> type) {
        Activity a = Host.follow(from, 5000);
        assertEquals(type, a == null ? null : a.getClass());
        return a;
    }

    /**
     * The next activity the screen starts, which must be of that type, created, started and resumed
     * with the screen's intent through a controller, so that the test can re-create it as Android
     * does after a rotation.
     */
    public static <T extends Activity> ActivityController<T> controlled(Activity from, Class<T> type) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i == null ? null : i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup();
    }

    /** The circle tab, then the circle of that name in the first type's list (户外, newest first): its detail screen. */
    public static Activity detail(String name) {
        Activity main = circleTab();
        row(main.findViewById(R.id.ms_circle_main_viewpager).findViewById(R.id.ms_title_recycler_view), name).performClick();
        Activity d = next(main, cn.cyvinex.mappy.page_circle.activity.MS_Circle_Detail_Activity.class);
        assertTrue(Host.waitFor(() -> Host.texts(d).contains(name), 10000));
        return d;
    }

    /** A circle made by the user through the REST API as the create screen sends it; its identifier. */
    public static String circle(Store.User owner, String name, String type, int approve) throws Exception {
        MS_Circle c = new MS_Circle();
        c.title_page = coverFile().getPath();
        c.announcement = name + "的公告";
        c.approve = approve;
        Response<JsonObject> r = MS_Server.ser.create_circle(owner.ms_token, name, type, c.get_body()).execute();
        assertEquals(r.body().toString(), 1000, r.body().get("ms_code").getAsInt());
        return r.body().getAsJsonObject("ms_content").get("identifier").getAsString();
    }

    /**
     * The screen the activity started for a result (a picker, the crop, a locate screen), which the
     * test plays: taken off both of Robolectric's lists of started activities, so that no later
     * follow finds it.
     */
    public static Intent forResult(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertTrue(i.filterEquals(shadowOf(a).getNextStartedActivity()));
        return i;
    }

    /** Answers that screen with RESULT_OK and the data. */
    public static void answer(Activity a, Intent started, Intent data) {
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, data);
    }

    public static CircleApi.Circle stored(String id) {
        return CircleApi.of(Host.boot()).circles.get(id);
    }

    /** A small PNG file, as a crop or a picker leaves one. */
    public static File coverFile() throws Exception {
        File f = File.createTempFile("cover", ".jpg");
        Files.write(f.toPath(), png());
        return f;
    }

    public static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(35, 16, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** The child of the list (a row) that shows the text, waiting for it to appear; a RecyclerView is scrolled through. */
    public static View row(ViewGroup list, String text) {
        View[] found = new View[1];
        int[] at = {0};
        Host.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shows(list.getChildAt(i), text)) return (found[0] = list.getChildAt(i)) != null;
            }
            if (list instanceof RecyclerView && ((RecyclerView) list).getAdapter() != null) {
                int n = ((RecyclerView) list).getAdapter().getItemCount();
                if (n > 0) ((RecyclerView) list).scrollToPosition(at[0]++ % n);
            }
            return false;
        }, 10000);
        assertTrue("no row " + text, found[0] != null);
        return found[0];
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    public static boolean toast(String text) {
        return Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }
}
