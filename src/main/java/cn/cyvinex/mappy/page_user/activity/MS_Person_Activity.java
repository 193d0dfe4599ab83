/*
 * Shows another user's profile page: a header with their details, and a paged list of their posts
 * below it. The "id" extra read in initData is the key for both the profile request and the post
 * requests. setData needs the views bound in initView, because it attaches the scroll listener,
 * the adapter and the click handlers to them. The header and title bar stay blank until
 * get_OtherInfo succeeds and fills otherUser. Every follow, gift, chat, settings and footprint
 * action does nothing while otherUser is null. The post list is filled by down_load_datas, which
 * is driven by page_number and the adapter's load-more callbacks.
 */
package cn.cyvinex.mappy.page_user.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.torrazo.msmi.MSMI_Session;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_ActionBar;
import cn.cyvinex.mappy.ms_views.MS_Browser;
import cn.cyvinex.mappy.ms_views.MS_Browser_Blog;
import cn.cyvinex.mappy.ms_views.MS_Nine_Image_view;
import cn.cyvinex.mappy.ms_views.MS_User_TitleBar;
import cn.cyvinex.mappy.page_chat.MS_Chat_Activity;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Blog_Detail_Activity;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Talks_Search_topics_activity;
import cn.cyvinex.mappy.page_talks.tallke_dialog.MS_Share_dialog;
import cn.cyvinex.mappy.page_user.dialog.MS_Gift_Dialog;
import cn.cyvinex.mappy.root.MainActivity;
import cn.cyvinex.mappy.utils.FastBlur;
import cn.cyvinex.mappy.utils.LableFlowLayout;
import cn.cyvinex.mappy.utils.StatusBarUtils;
import cn.cyvinex.mappy.utils.ToastUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.donkingliang.consecutivescroller.ConsecutiveScrollerLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Person_Activity extends MS_BaseActivity {
    /**
     * Passed unchanged to both get_OtherInfo and getUserProduction; if the intent has no "id"
     * extra it stays null and is still sent.
     */
    private String identifier;
    /**
     * Null until the profile response arrives; click handlers check it before use, and
     * update_user_info and focus_click read it after that.
     */
    private MS_User otherUser;
    private View title_layout;
    private TextView title_name;//用户名
    private ImageView title_focus,title_more,title_goback;//关注按钮，更多按钮，返回按钮

    private TextView travel_text,blog_text;//标题栏
    private ImageView travel_img;//标题栏

    private RecyclerView recyclerView;//下方列表
    MAdapter adapter;//下方列表适配器

    private MS_Gift_Dialog gift_dialog = null;//礼物弹出框
    private View support_btn = null;//赞助按钮
    private View chat_btn = null;//聊天按钮

    private View title_page;//顶部titlepage
    private RoundedImageView avatar;//头像
    private TextView name;//名字
    private TextView locatoin;//地点
    private TextView sex;//性别
    private TextView about_me;//用户简介
    private TextView focus_num;//我关注的人数
    private View focus_btn;//我关注的人
    private View fans_btn;//关注我的人
    private TextView fans_num;//关注我的人数
    private TextView likes_num;//赞赏我的人数
    private TextView points_num;//我的总积分
    private ImageView edit;//编辑按钮
    private ImageView setting;//设置按钮
    private ImageView go_back;//返回按钮
    private LinearLayout stars;//星星
    private ConsecutiveScrollerLayout scrollerLayout;//核心滚动布局

    /**
     * Next page to request. A refresh resets it to 1, and it advances only after a non-empty page
     * is received, so an empty or failed page is asked for again on the next load-more.
     */
    private int page_number = 1;


    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        identifier = getIntent().getStringExtra("id");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // The layout must be inflated before any $ lookup, or the lookups find no views.
        setContentView(R.layout.ms_person_activity);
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
        edit = $(R.id.ms_user_info_bar_edit);
        setting = $(R.id.ms_user_info_bar_setting);
        stars = $(R.id.ms_user_info_bar_stars);
        go_back = $(R.id.ms_user_info_bar_back);
        // The shared info-bar views are adapted for viewing someone else: the settings icon
        // becomes a "more" icon and the back arrow is shown.
        go_back.setOnClickListener(view -> finish());

        setting.setImageResource(R.mipmap.nav_icon_more_hl);
        go_back.setVisibility(View.VISIBLE);



        title_layout = $(R.id.ms_person_title_layout);
        title_name = $(R.id.ms_person_title_name);
        // The title-bar follow icon and the info-bar edit icon (see setData) both call
        // focus_click, so either one toggles the same follow state.
        title_focus = $(view -> focus_click(),R.id.ms_person_title_focus);
        // Opens the other-user settings screen; does nothing if the profile has not loaded yet.
        title_more = $(view -> { if (otherUser != null) startActivity(new Intent(this,MS_Other_Setting_Activity.class).putExtra("identifier",otherUser.identifier).putExtra("user_name",otherUser.name)); },R.id.ms_person_title_more);
        title_goback = $(view -> finish(),R.id.ms_person_title_back);


        travel_text = $(R.id.ms_person_travle_text);
        // The travel icon opens that user's footprint screen, keyed by their identifier and name.
        travel_img = $(view -> { if (otherUser != null) startActivity(new Intent(this, MS_OtherFoot_Activity.class).putExtra("identifier",otherUser.identifier).putExtra("name",otherUser.name)); },R.id.ms_person_travle_img);
        blog_text = $(R.id.ms_person_blog_text);
        scrollerLayout = $(R.id.ms_person_scroller);
        recyclerView = $(R.id.ms_title_recycler_view);
        // Gift and chat buttons each return early inside their handlers while otherUser is null.
        support_btn = $(view -> show_gift_dialog(),R.id.ms_person_support_btn);
        chat_btn = $(view -> chat(),R.id.ms_person_chat_btn);
    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);
        scrollerLayout.setOnVerticalScrollChangeListener(new ConsecutiveScrollerLayout.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View scrollerView, int scrollY, int oldScrollY) {
                // Opacity is scroll distance divided by how far the header can scroll before the
                // overlay title bar covers it. Example: header 600 px, title bar 200 px, scrollY
                // 100 gives 0.25; scrollY 300 gives 0.75.
                float alp = scrollY * 1.0f / (title_page.getHeight() - title_layout.getHeight());
                // Below half opacity the status bar uses dark mode over the blurred header; from
                // 0.5 up it switches to light mode to match the solid title bar.
                if (alp < 0.5) {
                    StatusBarUtils.StatusBarDarkMode(MS_Person_Activity.this,3);
                }else {
                    StatusBarUtils.StatusBarLightMode(MS_Person_Activity.this);
                }
                title_layout.setAlpha(alp);
            }
        });

        // Each row is bound by MAdapter.convert; the custom LoadMoreView supplies the footer
        // layout and its loading, failed and end sub-views.
        adapter = new MAdapter(R.layout.ms_blog_item_layout);
        adapter.setLoadMoreView(new LoadMoreView() {
            @Override
            public int getLayoutId() {
                return R.layout.ms_recycler_load_more;
            }

            @Override
            protected int getLoadingViewId() {
                return R.id.load_more_loading_view;
            }

            @Override
            protected int getLoadFailViewId() {
                return R.id.load_more_load_fail_view;
            }

            @Override
            protected int getLoadEndViewId() {
                return R.id.load_more_load_end_view;
            }
        });
        // Reaching the list's end requests the next page in append mode (false) rather than
        // refresh mode.
        adapter.setOnLoadMoreListener(() -> down_load_datas(false),recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
        recyclerView.setAdapter(adapter);


        // The first page of posts and the profile are requested at once; neither callback waits
        // for the other.
        down_load_datas(true);

        MS_Server.ser.get_OtherInfo(MS_User.mstoken(),identifier).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)){
                    JsonObject object = response.body();
                    // The profile sits under "ms_content"; every header field below reads from
                    // this parsed object.
                    otherUser = new Gson().fromJson(object.get("ms_content"),MS_User.class);

                    title_name.setText(otherUser.name);
                    // The user counts as followed when their identifier appears in the logged-in
                    // user's following list.
                    title_focus.setSelected(MS_User.currend_user.following.indexOf(otherUser.identifier)>=0);
                    travel_text.setText(otherUser.name+"的旅记");
                    blog_text.setText(otherUser.name+"的时间");

                    // Fills the info bar and sets both follow icons from the same following list.
                    update_user_info(otherUser);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });

        edit.setOnClickListener(view -> focus_click());
        // Same destination as title_more, reached from the info bar's settings icon.
        setting.setOnClickListener(view -> { if (otherUser != null) startActivity(new Intent(context, MS_Other_Setting_Activity.class).putExtra("identifier",otherUser.identifier).putExtra("user_name",otherUser.name)); });
        // Opens the avatar full-size; the avatar field is a path appended to the server base URL.
        avatar.setOnClickListener(view -> { if (otherUser != null) new MS_Browser(context,view,"https://www.app-server.example"+otherUser.avatar); });

    }

    //更新用户信息
    private void update_user_info(MS_User user){
        // Runs once when the profile loads and again after every follow toggle, so each view is
        // set outright rather than added to.
        name.setText(user.name);

        // Empty or null state and city parts are skipped. Example: country "China", state "", city
        // "Shanghai" gives "China · Shanghai".
        String location = user.address_country;
        if (user.address_state!=null&&user.address_state.length()>0){
            location = location+" · "+user.address_state;
        }
        if (user.address_city!=null&&user.address_city.length()>0){
            location = location+" · "+user.address_city;
        }
        locatoin.setText(location);

        // True means female. U+FE0E asks for the text form of the male sign rather than an emoji.
        sex.setText(user.sex?"♀":"♂\ufe0e");
        about_me.setText(user.about_me);
        // The counts are turned into strings first, because setText with a bare int would treat
        // the number as a string resource id.
        focus_num.setText(""+user.following.size());
        fans_num.setText(""+user.follower.size());
        likes_num.setText(""+user.liked);
        points_num.setText(""+user.points);
        //头像
        Glide.with(context).load("https://www.app-server.example"+user.avatar).apply(new RequestOptions().centerCrop()).into(avatar);
        // The cover image is loaded as a raw Bitmap so FastBlur can draw a blurred copy into the
        // header view instead of Glide setting it directly.
        Glide.with(context).asBitmap()
                .load("https://www.app-server.example"+user.title_page)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        FastBlur.ms_doBlur(context,resource,MS_Person_Activity.this.title_page);
                    }
                });

        // Cleared first because this method runs again after each follow toggle; level 3 adds
        // three stars, and a level of zero or below adds none.
        stars.removeAllViews();

        for (int i=0;i<user.level;i++){
            ImageView im = new ImageView(context);
            im.setImageResource(R.mipmap.my_icon_star_def);
            stars.addView(im);
        }
        edit.setVisibility(View.VISIBLE);
        // The edit icon doubles as the follow toggle; its image shows whether the logged-in user
        // follows this profile.
        if (MS_User.currend_user.following.indexOf(user.identifier)<0){
            edit.setImageResource(R.mipmap.profile_button_following_def);
        }else {
            edit.setImageResource(R.mipmap.nav_icon_follow_hl);
        }
        // Uses otherUser rather than the user parameter; the two are the same object at both call
        // sites.
        title_focus.setSelected(MS_User.currend_user.following.indexOf(otherUser.identifier)>=0);
        title_focus.requestLayout();
    }

    //加载数据
    private void down_load_datas(boolean is_shuaxin){
        // Refresh mode restarts from page 1 and later replaces the list; append mode keeps
        // page_number and adds to it.
        if (is_shuaxin){
            page_number=1;
        }

        Map<String, Object> map = new HashMap<>();
        map.put("identifier",identifier);
        map.put("page_num",page_number);
        MS_Server.ser.getUserProduction(MS_User.mstoken(),map).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)){
                    JsonObject object = response.body();
                    List<MS_Publish> array = new Gson().fromJson(object.get("ms_content"),new TypeToken<List<MS_Publish>>(){}.getType());
                    // An empty page marks the end of the list. It does not advance the page or
                    // replace existing rows, even on a refresh.
                    if (array.size()==0){
                        adapter.loadMoreEnd();
                    }else {
                        if (is_shuaxin){
                            adapter.setNewData(array);
                            adapter.loadMoreComplete();
                        }else {
                            adapter.addData(array);
                            adapter.loadMoreComplete();
                        }
                        // Advanced only after data arrives, so the next load-more asks for the
                        // following page.
                        page_number++;
                        // All rows are redrawn a second time, 200 ms after the list update.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        },200);
                    }
                }else {
                    // A failed or unsuccessful response shows the footer's retry view, and
                    // page_number stays where it was.
                    adapter.loadMoreFail();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                adapter.loadMoreFail();
            }
        });
    }



    //关注
    private void focus_click(){
        // Nothing to follow or unfollow until the profile has loaded.
        if (otherUser == null) return;
        MS_Server.ser.put_follow(MS_User.mstoken(),otherUser.identifier).enqueue(
                new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (Utils.success(response)){
                            JsonObject object = response.body();
                            // The server answers with the logged-in user's whole updated following
                            // list, which replaces the local copy; this works as a toggle.
                            MS_User.currend_user.following = (List<String>) new Gson().fromJson(object.get("ms_content"),new TypeToken<List<String>>(){}.getType());
                        }
                        // The message is chosen from the current list, so after a failed response
                        // it reports the unchanged follow state.
                        ToastUtil.showShort(context, (MS_User.currend_user.following.indexOf(otherUser.identifier)>=0 ? "已关注":"已不再关注") +otherUser.name);
                        // Redraws both follow icons from the new list.
                        update_user_info(otherUser);
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                    }
                }
        );
    }
    //显示礼物弹窗
    private void show_gift_dialog(){
        if (otherUser == null) return;
        // Created once, on first use, for this profile's identifier and then reused; repeated taps
        // do not open a second copy.
        if (gift_dialog==null){
            gift_dialog = new MS_Gift_Dialog(this,otherUser.identifier);
        }
        if (!gift_dialog.isShowing()){
            gift_dialog.show();
        }
    }
    //聊天
    private void chat(){
        if (otherUser == null) return;
        // A one-to-one session with the other user's identifier, name and avatar path, passed to
        // the chat screen.
        MSMI_Session session = new MSMI_Session("single_chat",otherUser.identifier,otherUser.name,otherUser.avatar);
        startActivity(new Intent(this,MS_Chat_Activity.class).putExtra("session",session));
    }




    /**
     * Binds one post per row. Being an inner class, it reaches the activity's context and adapter
     * field for redraws after server updates.
     */
    class MAdapter extends BaseQuickAdapter<MS_Publish, BaseViewHolder> {
        public MAdapter(int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, MS_Publish item) {

            // New wrapper objects are made on every bind around the recycled row's sub-views; the
            // dots button and the avatar/name area both open the post detail.
            MS_User_TitleBar t = new MS_User_TitleBar(mContext,helper.itemView.findViewById(R.id.ms_user_title_bar));
            t.set_avatar(item.user.avatar).set_name(item.user.name).set_time_label(item.created_at).set_btn_image(R.mipmap.post_icons_dots_def).set_goto_click_lisener(v -> {
                show_item_detail(helper,item);
            });


            MS_ActionBar bar = new MS_ActionBar(mContext,helper.itemView.findViewById(R.id.ms_action_bar));
            bar.set_to_comment_visibal(View.GONE)
                    .set_like(item.likers)
                    .set_faver(item.favorites)
                    .set_comment_text(""+item.comments_num)
                    .set_like_lisener(v -> {
                        // Liking toggles on the server, which returns the post's full likers list.
                        // That list replaces item.likers, and the list is redrawn so the counts
                        // and icons update.
                        MS_Server.ser.put_Like(MS_User.mstoken(),item.identifier).enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                if (Utils.success(response)){
                                    JsonObject object = response.body();
                                    item.likers = (ArrayList<String>) new Gson().fromJson(object.get("ms_content").getAsJsonObject().get("likers") ,new TypeToken<List<String>>(){}.getType());
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {

                            }
                        });
                    })//显示点赞
                    .set_comment_lisener(v -> {
                        show_item_detail(helper,item);
                    })//显示评论
                    .set_share_lisener(v -> new MS_Share_dialog(mContext,item).show())//显示分享
                    .set_faver_lisener(v -> {
                        MS_Server.ser.put_favorites(MS_User.mstoken(),item.identifier).enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                if (Utils.success(response)){
                                    JsonObject object = response.body();
                                    // Same toggle pattern as likes, using the returned favorites
                                    // list.
                                    item.favorites = (ArrayList<String>) new Gson().fromJson(object.get("ms_content").getAsJsonObject().get("favorites") ,new TypeToken<List<String>>(){}.getType());
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {

                            }
                        });
                    })//收藏
                    .set_faver_visibale(item.is_has_coord());



            LableFlowLayout layout = helper.itemView.findViewById(R.id.ms_blog_item_topic);
            // Recycled rows still hold the last post's topic chips, so they are removed before new
            // ones are added.
            layout.removeAllViews();
            for (String topicString : item.topics){

                //手动创建布局
                ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                        ViewGroup.MarginLayoutParams.WRAP_CONTENT,
                        ViewGroup.MarginLayoutParams.WRAP_CONTENT);
                //设置布局中视图的边距
                lp.setMargins(5,5,5,5);

                //加载布局
                View layoutView = View.inflate(mContext, R.layout.layout_lable_adapter, null);
                //获取布局中的文本框
                TextView tv = layoutView.findViewById(R.id.adap_telable_item);
                tv.setText(topicString);
                tv.setTag(item.topics.indexOf(topicString));
                //设置当前文本框的删除模式
                tv.setTag(false);
                // Each chip opens the topic search screen for its own topic text.
                tv.setOnClickListener(v -> mContext.startActivity(new Intent(mContext,MS_Talks_Search_topics_activity.class).putExtra("topic",topicString)));
                layout.addView(layoutView,lp);
            }



            TextView remark = helper.itemView.findViewById(R.id.ms_blog_item_remark);
            // An empty or null remark hides the view; visible remarks are cut to three lines with
            // an ellipsis.
            remark.setVisibility((item.remark==null||item.remark.length()==0)?View.GONE:View.VISIBLE);
            remark.setText(item.remark);
            remark.setMaxLines(3);
            remark.setEllipsize(TextUtils.TruncateAt.END);


            MS_Nine_Image_view iv9 = helper.itemView.findViewById(R.id.ms_blog_item_9_image_view);
            FrameLayout audio_layout =  helper.itemView.findViewById(R.id.ms_blog_item_audio_view);

            // The image grid shows only when the post has files, and tapping a cell opens the
            // browser at that index.
            if (item.files!=null&&item.files.size()>0){
                iv9.setVisibility(View.VISIBLE);
                iv9.setData(item);
                iv9.setOnItemClickLisener(new MS_Nine_Image_view.OnItemClickLisener() {
                    @Override
                    public void item_click(View view, int index) {
                        MS_Browser_Blog.instance(mContext,view,item).setOnDataChangeLisener(new MS_Browser_Blog.OnDataChangeLisener() {
                            @Override
                            public void onChanged() {
                                // Changes made in the browser, such as likes, are shown when it
                                // reports back by redrawing the list.
                                adapter.notifyDataSetChanged();
                            }
                        }).show(index);
                    }
                });
            }else {
                iv9.setVisibility(View.GONE);
                // The listener is cleared so a recycled row with no files cannot open a previous
                // post's images.
                iv9.setOnItemClickLisener(null);
            }



            TextView location = helper.itemView.findViewById(R.id.ms_blog_item_location_text);//定位
            // The location label shows only when the post has coordinates and a non-empty build
            // name.
            location.setVisibility(item.is_has_coord()&&item.build!=null&&item.build.length()>0?View.VISIBLE:View.GONE);
            location.setText(item.build);
            location.setOnClickListener(view -> {
                mContext.startActivity(new Intent(mContext, MainActivity.class));
                // Opens the main screen and asks it to focus the map on this post.
                MainActivity.locaed_to_map(item);
            });

            TextView travel = helper.itemView.findViewById(R.id.ms_blog_item_travel_text);
            if (item.travels!=null&&item.travels.size()>0){
                travel.setVisibility(View.VISIBLE);
                // Only the first linked travel's title is shown.
                travel.setText(item.travels.get(0).title);
            }else {
                travel.setVisibility(View.GONE);
            }


            ImageView is_video = helper.itemView.findViewById(R.id.ms_blog_item_play_ntn);
            // The play badge marks posts whose file_type is exactly "video".
            is_video.setVisibility((item.file_type!=null&&item.file_type.equals("video"))?View.VISIBLE:View.GONE);


        }

        //显示详情页面
        private void show_item_detail(final BaseViewHolder helper,MS_Publish item){
            // Opens the detail screen with callbacks: an edit redraws the list, and a delete drops
            // the post from the adapter's data before redrawing.
            MS_Blog_Detail_Activity.show(context, item, new MS_Blog_Detail_Activity.OnDataChangeListener() {

                @Override
                public void onDataChanged(MS_Publish publish) {
                    notifyDataSetChanged();
                }

                @Override
                public void onDataDelete(MS_Publish publish) {
                    getData().remove(publish);
                    notifyDataSetChanged();
                }
            });
        }
    }

}
