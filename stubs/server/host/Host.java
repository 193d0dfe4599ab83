package host;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;
import backend.Store;

/**
 * The host's part of a device, for the start program and the tests: it boots the stand-in servers,
 * launches the app as Android's launcher does and follows the activities it starts.
 */
public final class Host {

    private Host() {
    }

    /**
     * Starts the stand-in servers. On Android, Retrofit hands its callbacks to the main thread; it
     * tells Android by the VM's name, so the name is Android's while Retrofit picks its platform
     * (OkHttp keeps the JVM's).
     */
    public static Backend boot() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            new retrofit2.Retrofit.Builder();
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        return Backend.start();
    }

    /** A user who set up a profile earlier (status sign_in), with the token stored on this device. */
    public static Store.User signedIn(String phone, String name) {
        Store.User user = boot().store.signIn(phone);
        user.name = name;
        user.status = "sign_in";
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit()
                .putString("Ms_token", user.ms_token).commit();
        return user;
    }

    /** Launches the manifest's MAIN/LAUNCHER activity through its intent. */
    public static Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cn.cyvinex.mappy");
        return start(intent);
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, waiting for the servers' answers. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long wallEnd = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        while (true) {
            // The device's clock goes on as the wait does, so frames and short delays run too.
            long now = System.currentTimeMillis();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > wallEnd) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Waits until the activity starts another one, then starts that one. Null when none came.
     * Requests to system screens (no component, e.g. the map tab's location permission request)
     * are passed over.
     */
    public static Activity follow(Activity from, long millis) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null, millis);
        return next[0] == null || next[0].getComponent() == null ? null : start(next[0]);
    }

    /** The texts of the visible text views of the activity's window. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
