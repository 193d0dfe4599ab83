/*
 * Shows a single circle, identified by the "identifier" intent extra, as a header with its cover,
 * name, counts, announcement and up to four members above a two-tab pager of content fragments.
 * setData wires the scroll-driven title bar and tabs, then get_circle_date fetches the circle from
 * the server and stores it in the shared circle field. refersh then copies that object into the
 * views, and every button handler reads the same field, so all of them wait for the first
 * successful fetch. Joining, the settings dialog and a result from the members screen each lead
 * back to refersh, directly or through a fresh fetch.
 */
package cn.cyvinex.mappy.page_circle.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_BaseFragment;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Circle;
import cn.cyvinex.mappy.models.MS_CircleMember;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.page_circle.dialog.MS_Circle_Announcement_Dialog;
import cn.cyvinex.mappy.page_circle.dialog.MS_Circle_Setting_Dialog;
import cn.cyvinex.mappy.page_create.create_dialog.MS_Create_Publish_Dialog;
import cn.cyvinex.mappy.page_user.activity.MS_Person_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_UserInfo_Activity;
import cn.cyvinex.mappy.utils.StatusBarUtils;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.donkingliang.consecutivescroller.ConsecutiveScrollerLayout;
import com.donkingliang.consecutivescroller.ConsecutiveViewPager;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Circle_Detail_Activity extends MS_BaseActivity {

    /**
     * Request codes for screens started for a result; onActivityResult acts only on MEMBER_BACK,
     * and a result from the map screen is ignored.
     */
    private static final int ADD_BLOG_BACK = 9087;
    private static final int MAP_BACK = 9088;
    private static final int MEMBER_BACK = 9089;

    private MS_TitleBar titleBar;
    /**
     * The circle this screen shows. The click handlers do nothing while it is null.
     */
    public MS_Circle circle;

      /**
       * Read from the launching intent in initData; an empty or missing value stops
       * get_circle_date before any request is made. It is also passed to each pager fragment.
       */
      private String identifier;

      private TextView join_btn;
    private ImageView setting_btn;
    private TextView remark_text;
    private View remark_btn;
    private ImageView title_page;
    private TextView title;
    private TextView sub_title;
    private TabLayout tabLayout;
    private ImageView goback_ntn;
    private ImageView addblog_btn;
    private View map_btn;
    private View member_btn;

      private ConsecutiveViewPager viewPager;
    private ConsecutiveScrollerLayout scrollerLayout;
    private CircleViewPagerAdapter circleViewPagerAdapter;

    private MS_Circle_Setting_Dialog setting_dialog;
    private MS_Create_Publish_Dialog create_publish_dialog;
    
    /**
     * Four fixed header slots filled by index from the sorted circle.members in refersh; slot i
     * shows member i.
     */
    private List<MemberHolder> members;

    /**
     * Any context can open the screen; the id travels as the "identifier" extra, which initData
     * reads back.
     */
    public static void show(Context context,String id){
        context.startActivity(new Intent(context,MS_Circle_Detail_Activity.class).putExtra("identifier",id));
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        identifier = getIntent().getStringExtra("identifier");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_circle_detail_activity);
        title_page = $(R.id.ms_circle_detail_title_page);
        goback_ntn = $(view -> {
            finish();
        },R.id.ms_circle_detail_goback_btn);
        map_btn = $(view -> {
            show_circle_map();
        },R.id.ms_circle_detail_map_btn);
        setting_btn = $(view -> {
            show_setting_dialog();
        },R.id.ms_circle_detail_setting_btn);
        title = $(R.id.ms_circle_detail_title);
        sub_title = $(R.id.ms_circle_detail_sub_title);
        join_btn = $(view -> {
            join_circle();
        },R.id.ms_circle_detail_join_btn);
        remark_text = $(R.id.ms_circle_detail_remark);
        remark_btn = $(view -> {
            // Before the first fetch succeeds there is no announcement to show, so the tap is
            // ignored.
            if(circle == null) return;
            new MS_Circle_Announcement_Dialog(context,circle.announcement).show();
        },R.id.ms_circle_detail_remark_btn);


        member_btn = $(view -> {
            if(circle == null) return;
            // Started for a result so that a RESULT_OK return reloads the circle through
            // onActivityResult.
            startActivityForResult(new Intent(MS_Circle_Detail_Activity.this,MS_Circle_Members_Activity.class)
            .putExtra("identifier",circle.identifier),MEMBER_BACK);
        },R.id.ms_circle_detail_member_btn);
        tabLayout = $(R.id.ms_circle_detail_tablayout);
        viewPager = $(R.id.ms_circle_detail_viewpager);
        scrollerLayout = $(R.id.ms_circle_detail_scroller_layout);
        addblog_btn = $(view -> {
            show_add_dailog();
        },R.id.ms_circle_detail_add_blog_btn);
        // Each block binds one slot's avatar, name, role label and clickable area, in the
        // on-screen order 1 to 4.
        members = new ArrayList<>();
        {
            MemberHolder holder = new MemberHolder();
            holder.imageView = (RoundedImageView) $(R.id.ms_circle_detail_member_1_avatar);
            holder.name = (TextView) $(R.id.ms_circle_detail_member_1_name);
            holder.manager = (TextView) $(R.id.ms_circle_detail_member_1_manager);
            holder.btn = (View) $(R.id.ms_circle_detail_member_1_btn);
            members.add(holder);
        }
        {
            MemberHolder holder = new MemberHolder();
            holder.imageView = (RoundedImageView) $(R.id.ms_circle_detail_member_2_avatar);
            holder.name = (TextView) $(R.id.ms_circle_detail_member_2_name);
            holder.manager = (TextView) $(R.id.ms_circle_detail_member_2_manager);
            holder.btn = (View) $(R.id.ms_circle_detail_member_2_btn);
            members.add(holder);
        }
        {
            MemberHolder holder = new MemberHolder();
            holder.imageView = (RoundedImageView) $(R.id.ms_circle_detail_member_3_avatar);
            holder.name = (TextView) $(R.id.ms_circle_detail_member_3_name);
            holder.manager = (TextView) $(R.id.ms_circle_detail_member_3_manager);
            holder.btn = (View) $(R.id.ms_circle_detail_member_3_btn);
            members.add(holder);
        }
        {
            MemberHolder holder = new MemberHolder();
            holder.imageView = (RoundedImageView) $(R.id.ms_circle_detail_member_4_avatar);
            holder.name = (TextView) $(R.id.ms_circle_detail_member_4_name);
            holder.manager = (TextView) $(R.id.ms_circle_detail_member_4_manager);
            holder.btn = (View) $(R.id.ms_circle_detail_member_4_btn);
            members.add(holder);
        }


    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);
        titleBar = new MS_TitleBar(this)
                .set_commit_btn_img(R.mipmap.nav_icon_more_def_x)
                .set_commit_ntn_lisener(view -> {
                    show_setting_dialog();
                });
        // The bar starts invisible and fades in as the header scrolls away, driven by the scroll
        // listener below.
        titleBar.setAlpha(0f);
        StatusBarUtils.StatusBarDarkMode(this,3);
        // The pinned part of the scroller stops 77dp from the top, converted to pixels for this
        // device.
        scrollerLayout.setStickyOffset(Utils.dip2px(this,77));
        scrollerLayout.setOnVerticalScrollChangeListener(new ConsecutiveScrollerLayout.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int i, int i1) {
                // Progress is scroll offset over the distance the cover can scroll before the bar
                // covers it. With a 600px cover and a 200px bar, a 200px scroll gives 0.5, which
                // switches to light status bar mode and half-opaque bar, and 400px gives a fully
                // opaque bar.
                float progress = i * 1f / (title_page.getHeight() - titleBar.getBarHeight());
                if(progress<0.5) {
                    StatusBarUtils.StatusBarDarkMode(MS_Circle_Detail_Activity.this,3);
                }
                else {
                    StatusBarUtils.StatusBarLightMode(MS_Circle_Detail_Activity.this);
                }
                titleBar.setAlpha(progress);
            }
        });

        // Linked before any adapter exists; the tabs fill in once get_circle_date sets the
        // adapter.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tapping the current tab again asks the fragment last made primary to reload its
                // data; nothing happens if none has been made primary yet.
                MS_BaseFragment fragment = circleViewPagerAdapter.last_frag;
                if(fragment != null) fragment.reload_data();
            }
        });
        get_circle_date();
    }

    void get_circle_date(){
        // Without an id there is nothing to request, so the screen keeps its empty views.
        if(identifier == null || identifier.length() == 0){
            return;
        }
        MS_Server.ser.get_circle(
                MS_User.mstoken(),identifier
        ).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(Utils.success(response)) {
                    // The circle is read from the "ms_content" member of the response body and
                    // replaces any earlier copy.
                    circle = new Gson().fromJson(
                            response.body().get("ms_content"),
                            MS_Circle.class
                    );
                    // The adapter is built only once circle is set, since getItem reads
                    // circle.hold_top. Each successful fetch installs a new adapter, so the
                    // fragments are created again with the fresh data.
                    circleViewPagerAdapter = new CircleViewPagerAdapter(getSupportFragmentManager());
                    viewPager.setAdapter(circleViewPagerAdapter);
                    refersh();
                }
            }

            // A failed request leaves the screen as it was, with no message.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    private void join_circle(){
        if(circle == null) return;
        MS_Server.ser.join_circle(
                MS_User.mstoken(),circle.identifier
        ).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(Utils.success(response)){
                    // The server returns the updated circle, which replaces the local copy before
                    // the views are refreshed.
                    circle = new Gson().fromJson(
                            response.body().get("ms_content"),
                            MS_Circle.class
                    );
                    // An approve value of 0 gets a toast and 1 gets a dialog; any other value
                    // shows nothing, but the result and refresh below still run.
                    switch (circle.approve){
                        case 0:
                            showShotToast("加入成功");
                            break;
                        case 1:
                            new AlertDialog.Builder(context)
                                    .setTitle("已向圈主提出加入申请")
                                    .setPositiveButton("知道了",null)
                                    .show();
                            break;
                    }
                    // Marks the result as OK so the screen that opened this one can see that
                    // membership changed.
                    setResult(RESULT_OK);
                    refersh();
                }
                else {
                    JsonObject body = response.body();
                    // The server's "ms_message" is shown only when present and non-null; otherwise
                    // the toast carries an empty reason.
                    String message = body != null && body.has("ms_message") && !body.get("ms_message").isJsonNull()
                            ? body.get("ms_message").getAsString() : "";
                    showShotToast("加入失败："+message);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                showShotToast("请求失败");
            }
        });
    }

    private void refersh(){
        if(circle!=null){
            // The cover is loaded only for a non-empty path, which is appended to the fixed host
            // prefix.
            if(circle.title_page != null && circle.title_page.length()>0) {
                Glide.with(context).load("https://www.app-host.example"+circle.title_page)
                        .into(title_page);
            }
            title.setText(circle.name);
            titleBar.set_title_text(circle.name);
            // The head count comes from member_list, the id list, not from the members shown in
            // the slots.
            sub_title.setText(circle.member_list.size() + "人已加入 · " + circle.content_num+"篇内容");
            // The join button shows only while the current user's id is absent from member_list.
            if(circle.member_list.indexOf(MS_User.currend_user.identifier)<0){
                join_btn.setVisibility(View.VISIBLE);
            }
            else {
                join_btn.setVisibility(View.GONE);
            }
            remark_text.setText(circle.announcement);
            // Higher manager values sort first, so a member with 9 comes before one with 0.
            Collections.sort(circle.members, new Comparator<MS_CircleMember>() {
                @Override
                public int compare(MS_CircleMember circleMember, MS_CircleMember t1) {
                    return circleMember.manager>t1.manager?-1:1;

                }
            });
            // All slots are hidden first, so slots beyond the circle's member count stay hidden
            // after a refresh.
            for(int i = 0;i<members.size();i++){
                members.get(i).btn.setVisibility(View.GONE);
            }
            for(int i = 0;i<circle.members.size();i++){
                MS_CircleMember member = circle.members.get(i);
                MemberHolder holder = members.get(i);
                Glide.with(context).load("https://www.app-host.example" + member.avatar).into(holder.imageView);
                holder.name.setText(member.name);
                // A manager value of 9 gets the first label; any other value gets the second.
                holder.manager.setText(member.manager == 9?"圈主":"成员");
                holder.btn.setVisibility(View.VISIBLE);
                holder.btn.setOnClickListener(
                        (view)->{
                            // Tapping your own slot opens your own profile screen, and any other
                            // member opens the person screen; both get the id as the "id" extra.
                            Class target = member.identifier.equals(MS_User.currend_user.identifier)?
                                    MS_UserInfo_Activity.class:
                                    MS_Person_Activity.class;
                            startActivity(new Intent(context,target).putExtra("id",member.identifier));
                        }
                );
            }
            // The map button is shown when the circle has plans or the current user is the master;
            // this method only ever makes it visible.
            if(circle.plan_num>0 || circle.get_circle_master().identifier.equals(MS_User.currend_user.identifier)){
                map_btn.setVisibility(View.VISIBLE);
            }
        }
    }

    private void show_circle_map(){
        if(circle == null) return;
        // The map screen gets both the circle id and the master's id as "user_id".
        startActivityForResult(new Intent(MS_Circle_Detail_Activity.this, MS_Circle_Map_Activity.class)
                .putExtra("identifier",circle.identifier)
                .putExtra("user_id",circle.get_circle_master().identifier),MAP_BACK);
    }

    private void show_setting_dialog(){
        if(circle == null) return;
        // A new dialog is built only when none is showing, so repeated taps don't stack dialogs.
        // Each one gets the current circle.
        if(setting_dialog == null || !setting_dialog.isShowing()){
            setting_dialog = new MS_Circle_Setting_Dialog(this,circle);
            setting_dialog.setOnDismissActionListener(new MS_Circle_Setting_Dialog.OnDismissActionListener() {
                @Override
                public void need_finish() {
                    // The dialog asks the screen to close, for example after an action that ends
                    // the user's place in the circle.
                    finish();
                }

                @Override
                public void need_refersh() {
                    // The dialog asks for fresh data, which goes through a new fetch and refersh.
                    get_circle_date();
                }
            });
            setting_dialog.show();
            // Set as soon as the dialog opens, whether or not anything in it is changed.
            setResult(RESULT_OK);
        }
    }

    private void show_add_dailog(){
        if(circle == null) return;
        // Same guard as the settings dialog, so only one publish dialog is showing at a time.
        if(create_publish_dialog == null || !create_publish_dialog.isShowing()){
            create_publish_dialog = new MS_Create_Publish_Dialog(this,circle.identifier);
            create_publish_dialog.show();
        }
    }

    class CircleViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * One title per page, in the order getCount and getItem use.
         */
        private String [] titles = new String[]{"动态","旅迹"};

        /**
         * The fragment currently shown. It receives will_hiden when another becomes primary and is
         * the one reloaded on tab reselect.
         */
        private MS_BaseFragment last_frag;

        public CircleViewPagerAdapter(FragmentManager fm) {
            // With this behavior only the current page's fragment is moved to resumed; the others
            // are held at started.
            super(fm,BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages 0 and 1 become types 1 and 2 for the fragment, which also gets the circle id
            // and its pinned content.
            return new MS_Circle_Detial_Blog_Fragment(identifier,position+1,circle.hold_top);
        }

        @Override
        public int getCount() {
            int count  = 2;
            return count;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }


        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The pager calls this repeatedly for the same page; the check keeps will_show from
            // firing more than once per switch.
            if(object != last_frag) {
                MS_BaseFragment frag = (MS_BaseFragment) object;
                // A fragment whose view isn't created yet is skipped and last_frag is kept, so a
                // later call for the same page finishes the switch.
                if (frag.is_created) {
                    frag.will_show();
                    if (last_frag != null) {
                        last_frag.will_hiden();
                    }
                    last_frag = frag;
                }
            }
        }
    }

    class MemberHolder{
        RoundedImageView imageView;
        TextView name;
        TextView manager;
        View btn;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed returns leave the screen unchanged.
        if(resultCode != RESULT_OK){
            return;
        }
        switch (requestCode){
            case MEMBER_BACK:
                // Members may have been added or removed, so the circle is fetched again and the
                // header and counts are rebuilt.
                get_circle_date();
        }
    }
}
