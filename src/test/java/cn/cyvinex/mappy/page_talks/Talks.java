package cn.cyvinex.mappy.page_talks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.function.Predicate;

import backend.PublishApi;
import backend.Store;
import cn.cyvinex.mappy.page_talks.talke_fragment.MS_Talks_List_Fragment;
import cn.cyvinex.mappy.root.MainActivity;
import host.Host;

/** Shared setup of the talks tests: users, the app's start up to MainActivity, finding views. */
public final class Talks {
    /** The stand-in keeps its data while the sandbox lives: each test has its own users. */
    private static int phones;

    private Talks() {
    }

    public static PublishApi publish() {
        return PublishApi.of(Host.boot());
    }

    /** The user on this device, signed in. */
    public static Store.User me(String name) {
        return Host.signedIn(phone(), name);
    }

    /** Another user, with a profile. */
    public static Store.User other(String name) {
        Store.User u = Host.boot().store.signIn(phone());
        u.name = name;
        u.status = "sign_in";
        return u;
    }

    private static String phone() {
        return "1368000" + String.format("%04d", ++phones);
    }

    /** Launches the app and follows it to MainActivity, which opens on the talks tab. */
    public static MainActivity main() {
        Activity a = Host.follow(Host.launch(), 10000);
        assertEquals(MainActivity.class, a.getClass());
        return (MainActivity) a;
    }

    /**
     * What the activity started is MainActivity, which the manifest makes singleTask: a device
     * brings the running main screen forward rather than opening a second one.
     */
    public static void bringsMainForward(Activity from) throws PackageManager.NameNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, from.getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode);
    }

    /** The first shown view under root that the test accepts, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(root) && test.test((T) root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), type, test);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The shown text view with that text. */
    public static TextView text(View root, String text) {
        return find(root, TextView.class, t -> t.getText().toString().equals(text));
    }

    /** Waits for a list row under root that shows the text; returns the row. */
    public static View row(View root, String text) {
        View[] row = new View[1];
        Host.waitFor(() -> {
            View v = text(root, text);
            while (v != null && !(v.getParent() instanceof RecyclerView)) v = v.getParent() instanceof View ? (View) v.getParent() : null;
            return (row[0] = v) != null;
        }, 10000);
        assertNotNull("no row shows " + text, row[0]);
        return row[0];
    }

    /** The view of the talks list of that content_type (0 hot ... 4 following). */
    public static View feed(FragmentActivity main, int contentType) {
        View v = feed(main.getSupportFragmentManager().getFragments(), contentType);
        assertNotNull("no feed " + contentType, v);
        return v;
    }

    private static View feed(List<Fragment> fragments, int contentType) {
        for (Fragment f : fragments) {
            if (f instanceof MS_Talks_List_Fragment && f.getArguments().getInt("requiest_code") == contentType) return f.getView();
            View v = f.isAdded() ? feed(f.getChildFragmentManager().getFragments(), contentType) : null;
            if (v != null) return v;
        }
        return null;
    }
}
