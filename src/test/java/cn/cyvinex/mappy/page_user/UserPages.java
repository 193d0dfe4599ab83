package cn.cyvinex.mappy.page_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import backend.PublishApi;
import backend.Store;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.root.MainActivity;
import host.Host;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/** Steps the user-page tests share: users, content made in the stand-in, the app up to the user tab. */
public final class UserPages {
    /** The stand-in keeps its users for the whole run: every call makes a new phone number. */
    private static int phones;
    private static final Map<Activity, ActivityController<? extends Activity>> started = new HashMap<>();

    private UserPages() {
    }

    /** A user with a profile whose token is stored on the device (Host.signedIn). */
    public static Store.User signIn(String name) {
        return Host.signedIn(String.format("155%08d", ++phones), name);
    }

    /** Another user with a profile, signed in elsewhere. */
    public static Store.User other(String name) {
        Store.User u = Host.boot().store.signIn(String.format("155%08d", ++phones));
        u.name = name;
        u.status = "sign_in";
        return u;
    }

    public static PublishApi publish() {
        return PublishApi.of(Host.boot());
    }

    /** A blog of the user, stored by the stand-in. */
    public static PublishApi.Post blog(Store.User u, double lat, double lon, String remark) throws Exception {
        return publish().createBlog(u, lat, lon, remark);
    }

    /** A travel of the user over the blogs, posted as the travel editor posts a new one (its line defaults). */
    public static PublishApi.Post travel(Store.User u, String title, PublishApi.Post... blogs) throws Exception {
        MultipartBody.Builder b = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("title", title)
                .addFormDataPart("color", String.valueOf(0x1ABC9C)).addFormDataPart("lineWidth", "6")
                .addFormDataPart("icon_key", "world_icons_Momebts")
                .addFormDataPart("files[]", "cover.png", RequestBody.create(MediaType.parse("image/png"),
                        Host.boot().store.readFile(blogs[0].files.get(0))));
        for (PublishApi.Post p : blogs) b.addFormDataPart("blogs[]", p.id);
        String id = MS_Server.ser.post_Travel(u.ms_token, b.build()).execute().body()
                .getAsJsonObject("ms_content").get("identifier").getAsString();
        return publish().post(id);
    }

    /** Launches the app, follows it to MainActivity and opens the user tab once the profile is loaded. */
    public static Activity userTab() {
        started.clear();
        Activity main = next(Host.launch(), MainActivity.class);
        main.findViewById(R.id.ms_main_user).performClick();
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.ms_user_golds_btn).hasOnClickListeners(), 10000));
        return main;
    }

    /** Clicks the view and returns the activity it starts, which must be of that type. */
    public static Activity open(Activity from, View view, Class<?> type) {
        view.performClick();
        return next(from, type);
    }

    public static Activity open(Activity from, int id, Class<?> type) {
        // Pages inside a pager come with its next layout pass.
        Host.waitFor(() -> from.findViewById(id) != null, 5000);
        return open(from, from.findViewById(id), type);
    }

    /** Waits until the activity starts one of that type, then starts it as Host.follow does. */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity from, Class<?> type) {
        Intent[] next = new Intent[1];
        // Skips requests for system screens, which name no component (the map tab's permission request).
        Host.waitFor(() -> (next[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null
                && next[0].getComponent() != null && type.getName().equals(next[0].getComponent().getClassName()), 10000);
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next[0]);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) type, next[0]).setup();
        started.put(c.get(), c);
        return c.get();
    }

    /** The activity comes to the front again, as when the screens above it close. */
    public static void back(Activity a) {
        started.get(a).pause().stop().restart().start().resume();
    }

    public static boolean toast(String text) {
        return Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** The first view under root (depth first) that matches, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Predicate<View> which) {
        if (which.test(root)) return (T) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), which);
            if (found != null) return (T) found;
        }
        return null;
    }

    /** The text of the text view under root, or null when it has none. */
    public static String text(View root, int id) {
        TextView t = root.findViewById(id);
        return t == null ? null : t.getText().toString();
    }

    /** Waits until the text view shows that text. */
    public static boolean shows(View root, int id, String text) {
        return Host.waitFor(() -> text.equals(text(root, id)), 10000);
    }

    public static boolean shows(Activity a, int id, String text) {
        return shows(a.getWindow().getDecorView(), id, text);
    }
}
