package cn.cyvinex.mappy.page_create;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.function.Predicate;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.page_talks.MS_talks_frag;
import cn.cyvinex.mappy.page_talks.talke_adapter.MS_Publish_Adapter;
import host.Host;

/** Steps the create tests share: the talks tab's create button and feed, and sheet dialogs. */
public final class Screens {
    private Screens() {
    }

    /** Taps the talks tab's "+" and the dialog's choice; returns the screen it opens. */
    public static Activity create(Activity main, int choice) {
        talks(main).getView().findViewById(R.id.ms_title_bar_commit_img_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        return Host.follow(main, 5000);
    }

    /**
     * The list of the talks tab's sub-tab (0 hot, 1 latest, 2 travels) once, reloaded by
     * reselecting its tab, it shows a post that matches.
     */
    public static RecyclerView feed(Activity main, int tab, Predicate<MS_Publish> match) {
        Fragment sub = talks(main).getChildFragmentManager().getFragments().get(0);
        TabLayout tabs = sub.getView().findViewById(R.id.ms_talks_sub_tablayout);
        tabs.getTabAt(tab).select();
        tabs.getTabAt(tab).select();
        RecyclerView[] list = new RecyclerView[1];
        Host.waitFor(() -> {
            for (Fragment f : sub.getChildFragmentManager().getFragments()) {
                if (f.getArguments().getInt("requiest_code") == tab) list[0] = f.getView().findViewById(R.id.ms_title_recycler_view);
            }
            return list[0] != null && posts(list[0]).stream().anyMatch(match);
        }, 5000);
        return list[0];
    }

    public static List<MS_Publish> posts(RecyclerView list) {
        return ((MS_Publish_Adapter) list.getAdapter()).getData();
    }

    /**
     * Lays the dialog's content out at its window's size: Robolectric does not keep a window that
     * the code places below the screen (y = screen height) on the screen, as Android does.
     */
    public static void layout(Dialog d) {
        ShadowLooper.idleMainLooper();
        View root = ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        View decor = d.getWindow().getDecorView();
        root.measure(MeasureSpec.makeMeasureSpec(decor.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(decor.getHeight(), MeasureSpec.EXACTLY));
        root.layout(0, 0, decor.getWidth(), decor.getHeight());
    }

    private static Fragment talks(Activity main) {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof MS_talks_frag) return f;
        }
        throw new AssertionError("no talks tab");
    }
}
