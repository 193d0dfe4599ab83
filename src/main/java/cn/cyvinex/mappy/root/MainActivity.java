/*
 * Main screen that hosts five tab pages (map, talks, circle, messages, user) in a
 * NoScrollViewPager, one tab button for each page. initView starts the chat session for
 * MS_User.currend_user and binds the buttons. setData builds an adapter that creates the fragments
 * on demand and caches them in fragmentList, then opens the talks tab and checks the app version.
 * The buttons, pager and fragment list are static so other screens can call the static methods.
 * Those methods jump to the map tab or update the unread badge. Pressing back twice within five
 * seconds stops chat and closes the screen.
 */
package cn.cyvinex.mappy.root;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import cn.torrazo.msmi.MSMI;
import cn.torrazo.msmi.MSMI_User;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_BaseFragment;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.app.MS_UpdateAppHelper;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.models.MS_map_blog;
import cn.cyvinex.mappy.page_chat.MS_Message_Fragment;
import cn.cyvinex.mappy.page_circle.MS_Circle_Fragment;
import cn.cyvinex.mappy.page_map.MS_map_frag;
import cn.cyvinex.mappy.page_talks.MS_talks_frag;
import cn.cyvinex.mappy.page_user.MS_User_Fragment;
import cn.cyvinex.mappy.utils.BadgeImageButton;
import cn.cyvinex.mappy.utils.NoScrollViewPager;
import cn.cyvinex.mappy.utils.Utils;

import com.amap.api.services.help.Tip;
import com.google.gson.JsonObject;
import com.orhanobut.logger.Logger;

import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends MS_BaseActivity {



    /**
     * Static so the static navigation and badge methods can reach them without an instance; they
     * hold the views of the most recently created MainActivity.
     */
    private static List<ImageButton> btnList;
    private static List<MS_BaseFragment> fragmentList;
    private static NoScrollViewPager viewPager;
    private FragmentPagerAdapter adapter;
    private LinearLayout tabbar;
    private ImageButton world;
    private ImageButton talke;
    private ImageButton plan;
    private static BadgeImageButton chat;
    private ImageButton user;
    /**
     * The back-press window begins at lastTime; closeNum counts the presses inside that window.
     */
    private long lastTime;
    private int closeNum;


    @Override
    protected void initView(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_main);
        app_root_view = this.getWindow().getDecorView();

        // MS_User.currend_user must already be loaded (the start page sets it), or this line
        // fails.
        MSMI_User user = new MSMI_User(MS_User.currend_user.identifier, MS_User.currend_user.name, MS_User.currend_user.avatar);
        user.token = MS_User.currend_user.chat_token;
        // Each change in the chat unread count goes to the static set_un_read_number, which
        // updates the chat tab badge.
        MSMI.start_with_config(this, MS_Server.config, user, R.mipmap.app_icons, new MSMI.OnSessionCountListener() {
            @Override
            public void session_changed(int unread_num) {
                MainActivity.set_un_read_number(unread_num);
            }
        });





        viewPager = this.$(R.id.ms_main_viewpager);
        tabbar = $(R.id.ms_main_tabel_bar);
        // Every tab button uses the same handler; the page shown is the button's position in
        // btnList.
        world = $(v -> MainActivity.select_tabel_bar_view(v), R.id.ms_main_world);
        talke = $(v -> MainActivity.select_tabel_bar_view(v), R.id.ms_main_talk);
        plan = $(v -> MainActivity.select_tabel_bar_view(v), R.id.ms_main_plan);
        chat = $(v -> MainActivity.select_tabel_bar_view(v), R.id.ms_main_chat);
        this.user = (ImageButton) $(v -> MainActivity.select_tabel_bar_view(v), R.id.ms_main_user);

    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);

        // This order sets the page indexes (world 0, talke 1, plan 2, chat 3, user 4) and must
        // match the switch in getItem.
        btnList = Arrays.asList(world, talke, plan,chat,user);
        // A fixed-size list of five nulls: set works, but add or remove would throw. Entries are
        // filled as pages are built.
        fragmentList = Arrays.asList(new MS_BaseFragment[5]);

        // With this behavior only the visible page reaches RESUMED; the other pages stop at
        // STARTED.
        adapter = new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

            // The page last reported as shown, so will_show and will_hiden fire once per real page
            // change.
            MS_BaseFragment last_frag;
            @Override
            public Fragment getItem(int arg0) {
                MS_BaseFragment fragment = fragmentList.get(arg0);
                // A page is built again when it was never made or its fragment was detached; the
                // new one is stored back into the shared list.
                if (fragment == null || fragment.isDetached()) {
                    switch (arg0) {
                        case 0:
                            fragment = new MS_map_frag();
                            break;
                        case 1:
                            fragment = new MS_talks_frag();
                            break;
                        case 2:
                            fragment = new MS_Circle_Fragment();
                            break;
                        case 3:
                            fragment = new MS_Message_Fragment();
                            break;
                        case 4:
                            fragment = new MS_User_Fragment();
                            break;
                    }


                    fragmentList.set(arg0, fragment);
                }
                return fragment;
            }
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The FragmentManager may hand back a restored fragment instead of calling
                // getItem, so the list is overwritten with the instance actually shown. This keeps
                // lookups such as fragmentList.get(0) pointing at the live page.
                MS_BaseFragment fragment = (MS_BaseFragment) super.instantiateItem(container, position);
                fragmentList.set(position, fragment);
                return fragment;
            }
            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                super.setPrimaryItem(container, position, object);
                // setPrimaryItem is called often for the same page during layout and scrolling;
                // this comparison skips those repeats.
                if (object != last_frag) {

                    MS_BaseFragment fragment = (MS_BaseFragment) object;
                    // When the fragment is not created yet, last_frag is left unchanged, so a
                    // later call for the same page still fires will_show.
                    if (fragment.is_created) {
                        fragment.will_show();
                        if (last_frag != null) {
                            last_frag.will_hiden();
                        }
                        last_frag = fragment;
                    }
                }
            }
            @Override
            public int getCount() {
                return 5;
            }
        };


        viewPager.setAdapter(adapter);
        // An off-screen limit of four with five pages keeps every page alive once built, so the
        // cached fragments stay attached.
        viewPager.setOffscreenPageLimit(4);
        // The app opens on the talks tab, index 1, not the map.
        select_tabel_bar_view(talke);
        check_app_verson();

    }



    /**
     * Clears every button, marks the tapped one and shows the page at its index in btnList.
     */
    private static void select_tabel_bar_view(View view) {

        for (ImageButton vi : btnList) {
            vi.setSelected(false);
        }
        view.setSelected(true);

        int tab_index = btnList.indexOf(view);
        viewPager.setCurrentItem(tab_index);
    }

    /**
     * Turns a publish into a map marker at show_level 2, has the map fragment go to it, then
     * selects the map tab.
     */
    public static void locaed_to_map(MS_Publish blog) {
        for (ImageButton vi : btnList) {
            vi.setSelected(false);
        }
        MS_map_blog map_blog = new MS_map_blog();
        map_blog.identifier = blog.identifier;
        map_blog.show_level = 2;
        map_blog.lon = blog.lon;
        map_blog.lat = blog.lat;
        map_blog.user = blog.user;
        map_blog.previews = blog.previews;
        // Depends on the adapter having built page 0 already; the entry is null before
        // instantiateItem(0) runs.
        MS_map_frag map_frag = (MS_map_frag) fragmentList.get(0);
        map_frag.locade_to_blog(map_blog);

        ImageButton vi = btnList.get(0);
        vi.setSelected(true);
        viewPager.setCurrentItem(0);
    }
    /**
     * Same switch to the map tab as locaed_to_map, but it centres the map on a search tip's
     * coordinates.
     */
    public static void locat_to_coord(Tip tip) {
        for (ImageButton vi : btnList) {
            vi.setSelected(false);
        }


        MS_map_frag map_frag = (MS_map_frag) fragmentList.get(0);
        map_frag.locate_to_coord(tip);

        ImageButton vi = btnList.get(0);
        vi.setSelected(true);
        viewPager.setCurrentItem(0);
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of zero ignores the auto-repeat events from a held back key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (event.getKeyCode() == 4) {
                // Example: first press at time t (lastTime starts at 0) resets the window,
                // closeNum becomes 1 and the toast shows. A second press at t+3s gives closeNum 2
                // and exits. If that press came at t+6s, the window resets and the toast shows
                // again.
                if (System.currentTimeMillis() - lastTime > 5000) {
                    lastTime = System.currentTimeMillis();
                    closeNum = 0;
                }
                if (++closeNum > 1) {
                    MSMI.stop_connect();
                    this.finish();
                } else {
                    Toast.makeText(this.getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                }
            }
            // super.onKeyDown is skipped for back, so the default back handling does not close the
            // screen; only the second press above does.
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public static void set_un_read_number(int un_read_number) {

        // The badge number is set and then redraw is called so the new count is drawn.
        chat.setBadgeNum(un_read_number);
        chat.redraw();

        // Selects the button of the current page again, which also keeps the pager on that page.
        select_tabel_bar_view(btnList.get(viewPager.getCurrentItem()));
    }

    /**
     * 检查应用版本，需要时提示更新
     */
    private void check_app_verson() {
        // Sends platform 2 and the installed version name; the server's need_update value picks
        // what happens next.
        MS_Server.ser.check_version(2, Utils.getAppVersionName(context)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (Utils.success(response)) {
                    JsonObject json = response.body().get("ms_content").getAsJsonObject();

                    // need_update 0 does nothing, 1 shows a dialog the user can dismiss, and 2
                    // shows a dialog that cannot be cancelled and whose only choices are update or
                    // quit.
                    int i = json.get("need_update").getAsInt();
                    if (i == 0) return;
                    if (i == 1) {
                        new AlertDialog.Builder(context)
                                .setTitle("应用版本升级")
                                .setMessage("有新版本，建议更新应用。")
                                .setNegativeButton("现在更新", (dialogInterface, i1) -> {
                                    updateApp();
                                }).setPositiveButton("稍后再说", null).show();


                        return;
                    }
                    if (i == 2) {
                        new AlertDialog.Builder(context)
                                .setTitle("应用版本升级")
                                .setMessage("有重大版本变化，升级应用后才能继续使用。")
                                .setNegativeButton("现在更新", (dialogInterface, i1) -> {
                                    updateApp();
                                }).setPositiveButton("退出", (dialogInterface, i1) -> {
                            // Quitting stops the chat connection before finishing, as the back-key
                            // exit does.
                            MSMI.stop_connect();
                            MainActivity.this.finish();
                        }).setCancelable(false).show();

                    }


                }
            }

            // A failed version check is ignored and shows no dialog.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    //    跳转更新页面
    private void updateApp() {

        // From Android O the app needs the per-app install-unknown-apps permission. Without it the
        // user is sent to that setting, and onActivityResult runs the version check again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            Uri packageUri = Uri.parse("package:cn.cyvinex.mappy");
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
            startActivityForResult(intent, 30074);
            return;
        }
        // If the system download provider is disabled, the user is taken to its app details page
        // to turn it on, then the check runs again on return.
        if (!canDownloadState()) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + "com.android.providers.downloads"));
            startActivityForResult(intent, 30074);
            return;
        }
        // Both permission checks passed, so the update package is downloaded through
        // MS_UpdateAppHelper.
        MS_UpdateAppHelper.downLoadApk(context, "https://app-download.example/download/android", "app_update");
    }

    private boolean canDownloadState() {
        try {
            int state = getPackageManager()
                    .getApplicationEnabledSetting("com.android.providers.downloads");
            // All three disabled states count as unusable; the default and enabled states fall
            // through to true.
            if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only 30074 is handled and resultCode is ignored, because settings screens do not report
        // success. Rechecking the server brings the update dialog back so the user can try again.
        switch (requestCode) {
            case 30074:
                check_app_verson();

        }
    }


}
