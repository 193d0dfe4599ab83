/*
 * Shows the signed-in user's profile page: a blurred cover image, avatar, name, location, counts
 * and level stars, plus two tabs of child fragments under a scroll layout that keeps the tab bar
 * pinned. initView binds the views and starts getUser, a network request whose success stores the
 * parsed user in the shared static MS_User.currend_user, fills the header and only then attaches
 * the pager adapter. onStart and a successful return from another screen redraw from that same
 * static user. Scrolling fades in the compact title bar and switches the status bar style, and
 * will_show and will_hiden reset that style when the page gains or loses focus.
 */
package cn.cyvinex.mappy.page_user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseFragment;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_Browser;
import cn.cyvinex.mappy.page_user.activity.MS_MyFollowee_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_Uesr_Setting_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_User_Level_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_Wallet_Activity;
import cn.cyvinex.mappy.page_user.dialog.MS_User_Setting_Dialog;
import cn.cyvinex.mappy.utils.FastBlur;
import cn.cyvinex.mappy.utils.StatusBarUtils;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.donkingliang.consecutivescroller.ConsecutiveScrollerLayout;
import com.donkingliang.consecutivescroller.ConsecutiveViewPager;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.makeramen.roundedimageview.RoundedImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 我的 页面
 */

public class MS_User_Fragment extends MS_BaseFragment {
    private ImageView setting, go_back;
    private RoundedImageView avatar;
    private TextView name, locatoin, sex, about_me, focus_num, fans_num, likes_num, points_num, golds_number, golds_number1,head_name_text;
    private View fans_btn, focus_btn, title, title_page, golds_btn, golds_btn1,head_setting,head_edit;

    private LinearLayout stars;
    private ConsecutiveScrollerLayout scrollerLayout;
    private ConsecutiveViewPager viewPager;
    private TabLayout tabLayout;

    private MS_User_Setting_Dialog setting_dialog;
    private UserViewPagerAdapter adapter;

    @Override
    protected void initView(View root_view, Bundle savedInstanceState) {
        title_page = $(R.id.ms_user_info_bar_title_page);
        name = $(R.id.ms_user_info_bar_name);
        locatoin = $(R.id.ms_user_info_bar_location);
        sex = $(R.id.ms_user_info_bar_sex);
        about_me = $(R.id.ms_user_info_bar_about_me);
        focus_num = $(R.id.ms_user_info_bar_focus_num);
        focus_btn = $(R.id.ms_user_info_bar_focus_btn);
        fans_btn = $(R.id.ms_user_info_bar_fans_btn);
        fans_num = $(R.id.ms_user_info_bar_fans_num);
        likes_num = $(R.id.ms_user_info_bar_likes_num);
        points_num = $(R.id.ms_user_info_bar_points_num);
        avatar = $(R.id.ms_user_info_bar_avatar);
        setting = $(R.id.ms_user_info_bar_setting);
        stars = $(R.id.ms_user_info_bar_stars);
        go_back = $(R.id.ms_user_info_bar_back);
        golds_btn = $(R.id.ms_user_golds_btn);
        golds_number = $(R.id.ms_user_golds_number);

        go_back.setOnClickListener(view -> {activity.finish();});

        head_name_text = $(R.id.ms_user_frag_head_name_text);
        head_setting= $(view -> show_setting_dialog(), R.id.ms_user_frag_head_setting);
        title = $(R.id.ms_user_frag_title);
        golds_btn1 = $(R.id.ms_user_golds_btn1);
        golds_number1 = $(R.id.ms_user_golds_number1);
        scrollerLayout = $(R.id.ms_user_frag_scroller);

        // Converts 77dp to pixels, so the sticky child stops that far below the top on any screen
        // density.
        scrollerLayout.setStickyOffset(Utils.dip2px(activity, 77.0f));
        scrollerLayout.setOnVerticalScrollChangeListener(new ConsecutiveScrollerLayout.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollY, int oldScrollY) {
                // p_y is scroll progress through the room the cover has beyond the title bar. With
                // a cover 600px tall and a title 200px tall, scrollY 100 gives 0.25, so the status
                // bar stays dark and the title is a quarter opaque, while scrollY 300 gives 0.75
                // and switches to light mode.
                float p_y = scrollY*1.0f/(title_page.getHeight() - title.getHeight());
                if (p_y < 0.5f){
                    StatusBarUtils.StatusBarDarkMode(activity ,3);
                }else {
                    StatusBarUtils.StatusBarLightMode(activity);
                }
                title.setAlpha(p_y);
            }
        });

        viewPager = $(R.id.ms_user_frag_viewpager);
        tabLayout = $(R.id.ms_user_frag_tablayout);

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) {  }
            @Override public void onTabUnselected(TabLayout.Tab tab) { }
            // instantiateItem returns the fragment the adapter already holds for that position, so
            // tapping the current tab again reloads that page's data instead of building a new
            // fragment.
            @Override public void onTabReselected(TabLayout.Tab tab) {
                ((MS_BaseFragment) adapter.instantiateItem(viewPager, tab.getPosition())).reload_data();
            }
        });

        // The adapter is only attached when this request succeeds, so until then the pager has no
        // pages and the tab bar no tabs.
        getUser();
    }

    @Override
    protected int setRootView() {
        return R.layout.ms_user_fragment;
    }


    /**
     * Builds a fresh fragment only when the FragmentManager holds none for a position; with
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed and the other stays
     * started.
     */
    class UserViewPagerAdapter extends FragmentPagerAdapter {
        public UserViewPagerAdapter(@NonNull FragmentManager fm) {
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Position 0 is the user's own content and every other position falls to the
            // favourites page, which relies on getCount staying 2.
            if (position == 0){
                return new MS_Mine_Fragment();
            }else {
                return new MS_Faver_Fragment();
            }
        }

        @Override public int getCount() { return 2; }

        @Nullable
        @Override public CharSequence getPageTitle(int position) {
            if (position == 0){
                return "我的";
            }else {
                return "收藏";
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK){
            // Only request code 17000 with RESULT_OK triggers a redraw from the static user; other
            // results are ignored.
            if (requestCode == 17000) {
                update_user_info(MS_User.currend_user);
            }
        }
    }



    @Override
    public void onStart() {
        super.onStart();
        // Redraws on every return to the page, so edits made elsewhere to the static user show up;
        // before getUser has succeeded the null check in update_user_info may leave the page
        // blank.
        update_user_info(MS_User.currend_user);
    }

    /**
     * Click handlers are attached here rather than in initView, so the buttons do nothing until a
     * user exists; each call replaces the previous handlers.
     */
    private void update_user_info(MS_User user){
        if (user != null){

            // Loads the cover as a raw Bitmap so it can be blurred into title_page instead of
            // being shown directly.
            Glide.with(activity).asBitmap().load("https://www.server.example" + user.title_page).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    FastBlur.ms_doBlur(activity, resource, title_page);
                }
            });

            focus_btn.setOnClickListener(view -> {
                activity.startActivity(new Intent(activity, MS_MyFollowee_Activity.class).putExtra("type", "关注"));
            });

            fans_btn.setOnClickListener(view -> {
                activity.startActivity(new Intent(activity, MS_MyFollowee_Activity.class).putExtra("type", "粉丝"));
            });

            setting.setOnClickListener(view -> {
                activity.startActivity(new Intent(activity, MS_Uesr_Setting_Activity.class));
            });

            points_num.setOnClickListener(view -> {
                activity.startActivity(new Intent(activity, MS_User_Level_Activity.class));
            });

            stars.setOnClickListener(view -> {
                activity.startActivity(new Intent(activity, MS_User_Level_Activity.class));
            });

            // The avatar handler captures this user's avatar path, so it opens the image as it was
            // when the handler was set.
            avatar.setOnClickListener(view -> { new MS_Browser(activity, view, "https://www.server.example" + user.avatar); });

            golds_btn.setOnClickListener(view -> { activity.startActivity(new Intent(activity, MS_Wallet_Activity.class)); });
            golds_btn1.setOnClickListener(view -> { activity.startActivity(new Intent(activity, MS_Wallet_Activity.class)); });

            set_user_texts(user);
        }
    }

    /**
     * The location starts with the country and appends state and city with a " · " separator only
     * when each is non-empty; country "A", empty state and city "C" give "A · C".
     */
    private void set_user_texts(MS_User user){
        if (user != null){
            name.setText(user.name);
            String location = user.address_country;
            if (user.address_state != null && user.address_state.length() > 0){
                location += " · "+ user.address_state;
            }
            if (user.address_city != null && user.address_city.length() > 0){
                location += " · "+ user.address_city;
            }
            locatoin.setText(location);
            // A true sex flag shows the female sign, and false shows the male sign with a
            // text-style variation selector.
            sex.setText(user.sex ? "♀" : "\u2642\ufe0e");
            about_me.setText(user.about_me);
            focus_num.setText(user.following.size() + "");
            fans_num.setText(user.follower.size() + "");
            likes_num.setText(user.liked + "");
            points_num.setText(user.points + "");
            Glide.with(activity).load("https://www.server.example" + user.avatar).apply(new RequestOptions().centerCrop()).into(avatar);

            // Clearing first keeps stars from piling up across repeated updates; one star is added
            // per level, so level 0 shows none.
            stars.removeAllViews();
            for (int i = 0; i < user.level; i++){
                ImageView star = new ImageView(activity);
                star.setImageResource(R.mipmap.my_icon_star_def);
                stars.addView(star);
            }

            golds_btn.setVisibility(View.VISIBLE);
            golds_number.setText(user.golds);
            golds_number1.setText(user.golds);

        }
    }

    /**
     * Creates the dialog lazily once and reuses it; the isShowing check stops a second tap from
     * showing it again while open.
     */
    private void show_setting_dialog(){
        if (setting_dialog == null){
            setting_dialog = new MS_User_Setting_Dialog(activity);
        }

        if (!setting_dialog.isShowing()){
            setting_dialog.show();
        }
    }

    private void getUser(){
        MS_Server.ser.get_All(MS_User.mstoken()).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)){

                    // The payload under "ms_content" replaces the shared static user before the
                    // page reads it, so other screens see the new data too.
                    MS_User.currend_user = new Gson().fromJson(response.body().get("ms_content"), MS_User.class);
                    update_user_info(MS_User.currend_user);
                    head_name_text.setText(MS_User.currend_user.name);
                    adapter = new UserViewPagerAdapter(getChildFragmentManager());
                    viewPager.setAdapter(adapter);
                }
            }
            // Failures are ignored: the page keeps whatever the static user already showed and
            // never gets its tabs.
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }


    @Override
    public void will_show() {
        super.will_show();
        // Restores the dark status bar the cover area needs whenever this page comes into view.
        StatusBarUtils.StatusBarDarkMode(activity ,3);
    }

    @Override
    public void will_hiden() {
        super.will_hiden();
        // Switches back to light mode so the next page does not inherit this page's status bar
        // style.
        StatusBarUtils.StatusBarLightMode(activity);
    }
}
