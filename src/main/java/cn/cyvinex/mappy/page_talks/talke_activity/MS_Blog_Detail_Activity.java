/*
 * Shows one post in full: author bar, like, favorite, comment and share actions, topic labels,
 * remark, image grid, location, travel link and a comment list with replies. The launching Intent
 * carries only the identifier, so the static onInitListener carries the post object and the change
 * listener from show() to the new instance; initData reads that pair and then clears it. setData
 * fetches the details, merges them into blog and calls refreshData, which builds every section and
 * then loads the comments. Each later change (like, favorite, comment, reply, image browser)
 * updates blog, redraws the action bar and reports to onDataChangeListener.
 */
package cn.cyvinex.mappy.page_talks.talke_activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Comment;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_Replys;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_ActionBar;
import cn.cyvinex.mappy.ms_views.MS_Browser_Blog;
import cn.cyvinex.mappy.ms_views.MS_Nine_Image_view;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.ms_views.MS_User_TitleBar;
import cn.cyvinex.mappy.page_talks.talke_adapter.MS_CommentExpaAdapter;
import cn.cyvinex.mappy.page_talks.tallke_dialog.MS_Detail_Dialog;
import cn.cyvinex.mappy.page_talks.tallke_dialog.MS_Share_dialog;
import cn.cyvinex.mappy.page_user.activity.MS_Person_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_UserInfo_Activity;
import cn.cyvinex.mappy.page_user.dialog.MS_Gift_Dialog;
import cn.cyvinex.mappy.page_user.dialog.MS_Supporter_Dialog;
import cn.cyvinex.mappy.root.MainActivity;
import cn.cyvinex.mappy.utils.CommentExpandableListView;
import cn.cyvinex.mappy.utils.LableFlowLayout;
import cn.cyvinex.mappy.utils.Utils;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Blog_Detail_Activity extends MS_BaseActivity {
    /**
     * Starts as an empty post so initData can store the identifier in it. It is replaced only when
     * a launcher passes a whole post.
     */
    MS_Publish blog = new MS_Publish();
    private MS_ActionBar actionBar;
    private ImageView addComment;  //添加评论的图标
    private CommentExpandableListView comment_list;  //评论列表
    private TextView editDetails;
    private MS_CommentExpaAdapter adapter;
    private BottomSheetDialog dialog;

    private MS_TitleBar titleBar;

    private MS_Gift_Dialog gift_dialog;
    private MS_Supporter_Dialog supporter_dialog;
    /**
     * Pairs the post with its change listener. The same shape serves both the static hand-off from
     * show() and the instance kept across a configuration change.
     */
    public interface OnInitListener{
        MS_Publish set_taget();
        OnDataChangeListener set_listener();
    }

    OnDataChangeListener onDataChangeListener;
    /**
     * Static so it outlives the caller and is still set when the new instance runs initData. It
     * holds a single pair, so a second show() before the first screen reads it overwrites the
     * first pair.
     */
    private static OnInitListener onInitListener;

    /**
     * The detail screen then uses the caller's own object, since set_taget returns that reference.
     * Later calls to update and field writes on blog are therefore visible to the caller.
     */
    public static void show(Context context, MS_Publish blog,OnDataChangeListener listener){
        onInitListener = new OnInitListener() {
            @Override
            public MS_Publish set_taget() {
                return blog;
            }

            @Override
            public OnDataChangeListener set_listener() {
                return listener;
            }
        };
        context.startActivity(new Intent(context,MS_Blog_Detail_Activity.class).putExtra("identifier",blog.identifier));
    }

    /**
     * set_taget returns null, so initData keeps the fresh post holding only this identifier. Every
     * other field comes from setData's request.
     */
    public static void show(Context context, String stel_id,OnDataChangeListener listener){
        onInitListener = new OnInitListener() {
            @Override
            public MS_Publish set_taget() {
                return null;
            }

            @Override
            public OnDataChangeListener set_listener() {
                return listener;
            }
        };
        context.startActivity(new Intent(context,MS_Blog_Detail_Activity.class).putExtra("identifier",stel_id));
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        blog.identifier = getIntent().getStringExtra("identifier");

        // The extra is read first, so a launch by identifier keeps it on the fresh blog. A launch
        // with a Publish replaces blog entirely, and the identifier then comes from that object.
        // The slot is cleared right away so a later launch cannot reuse this pair. A screen
        // re-created after a configuration change gets its predecessor's pair instead.
        if (getLastCustomNonConfigurationInstance() != null){
            onInitListener = (OnInitListener) getLastCustomNonConfigurationInstance();
        }
        if (onInitListener != null){
            if (onInitListener.set_taget() != null){
                blog = onInitListener.set_taget();
            }
            onDataChangeListener = onInitListener.set_listener();
            onInitListener = null;
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_blog_detail_activity);
        // The more button reads the blog field at click time, so it sees whatever post initData or
        // a later reload left there.
        titleBar = new MS_TitleBar(this)
                .set_commit_btn_img(R.mipmap.nav_icon_more_def_x)
                .set_commit_ntn_lisener(v -> {
                    new MS_Detail_Dialog(this,blog,onDataChangeListener).show();
                });

        // The bottom text row does not take input itself. Tapping it opens the comment sheet.
        editDetails = $(v -> showCommentDialog(),R.id.edit_details);
        comment_list = $(R.id.comment_list);

        $(v -> show_gift_dialog(),R.id.ms_blog_detail_gift_btn);
    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);

        // Without an identifier nothing is requested and refreshData never runs, so the sections
        // stay unfilled. onActivityResult calls this same method to reload after editing.
        if (blog.identifier != null){
            MS_Server.ser.getTelldetails(MS_User.mstoken(),blog.identifier).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (Utils.success(response)){
                        // update merges the server copy into the existing object rather than
                        // swapping it, which keeps the instance shared with the caller. The
                        // listener is told before the views are rebuilt.
                        blog.update(new Gson().fromJson(response.body().get("ms_content"),new MS_Publish().getClass()));
                        if (onDataChangeListener != null){
                            onDataChangeListener.onDataChanged(blog);
                        }
                        refreshData();
                    }
                }
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    Toast.makeText(MS_Blog_Detail_Activity.this, "加载失败，请检查网络", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Rebuilds every section from blog. It runs after the details load and after each like or
     * favorite toggle, so each run requests the comments again and recreates the title and action
     * bars.
     */
    final void refreshData(){
        if (blog == null)
            return;
        GetComment();

        new MS_User_TitleBar(this,findViewById(R.id.ms_user_title_bar))
                .set_avatar(blog.user.avatar)
                .set_name(blog.user.name)
                .set_time_label(blog.created_at)
                .is_show_goto(false).set_avatar_click_lisener(v -> {
            // Tapping the avatar of one's own post opens MS_UserInfo_Activity; any other author
            // opens MS_Person_Activity with the author's id. This needs blog.user and
            // MS_User.currend_user to be set.
            Class want_activity = blog.user.identifier.equals(MS_User.currend_user.identifier) ? MS_UserInfo_Activity.class : MS_Person_Activity.class;
            startActivity(new Intent(this, want_activity)
                    .putExtra("id",blog.user.identifier));
        });

        // The favorite button shows only when the post has coordinates (is_has_coord). The comment
        // count is turned into text by concatenating it with an empty string.
        actionBar = new MS_ActionBar(this, findViewById(R.id.ms_action_bar))
            .set_to_comment_visibal(View.GONE)
            .set_like(blog.likers)
            .set_faver(blog.favorites)
            .set_comment_text(""+blog.comments_num)
            .set_like_lisener(v -> {
                MS_Server.ser.put_Like(MS_User.mstoken(),blog.identifier).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (Utils.success(response)){
                            JsonObject jsonObject = response.body();
                            // The server returns the whole current likers list, and it replaces
                            // the local list instead of being toggled locally. refreshData then
                            // redraws from it.
                            blog.likers = new Gson().fromJson(jsonObject.get("ms_content").getAsJsonObject().get("likers"),new TypeToken<List<String>>() {}.getType());
                            refreshData();
                            if (onDataChangeListener != null){
                                onDataChangeListener.onDataChanged(blog);
                            }
                        }
                    }

                    // On a network failure the like state stays as it was and no message is shown.
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                    }
                });
            })
            .set_comment_lisener(v -> {
                showCommentDialog();
            })
            .set_share_lisener(v -> {
                new MS_Share_dialog(this,blog).show();
            })
            .set_faver_lisener(v -> {
                MS_Server.ser.put_favorites(MS_User.mstoken(),blog.identifier).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (Utils.success(response)){
                            JsonObject jsonObject = response.body();
                            // As with likes, the favorites list is taken in full from the
                            // response. The list is then redrawn and the change reported.
                            blog.favorites = new Gson().fromJson(jsonObject.get("ms_content").getAsJsonObject().get("favorites"),new TypeToken<List<String>>() {}.getType());
                            refreshData();
                            if (onDataChangeListener != null){
                                onDataChangeListener.onDataChanged(blog);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                    }
                });
            }).set_faver_visibale(blog.is_has_coord());

        LableFlowLayout labels = findViewById(R.id.ms_blog_item_topic);
        // Clearing first keeps repeated refreshData calls from stacking duplicate labels.
        labels.removeAllViews();

        for (String s : blog.topics){
            ViewGroup.MarginLayoutParams params=new
                    ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT,
                    ViewGroup.MarginLayoutParams.WRAP_CONTENT);

            // setMargins takes pixels, so each label gets 5 px on every side whatever the screen
            // density.
            params.setMargins(5, 5, 5, 5);
            View view= View.inflate(this, R.layout.layout_lable_adapter, null);

            TextView Child_view = view.findViewById(R.id.adap_telable_item);
            Child_view.setText(s);
            Child_view.setTag(blog.topics.indexOf(s));
            Child_view.setTag(false);
            // Each label opens the topic search with its own topic text.
            Child_view.setOnClickListener(v -> {
                startActivity(new Intent(this, MS_Talks_Search_topics_activity.class).putExtra("topic", s));
            });
            labels.addView(view, params);
        }

        TextView ms_blog_item_remark = findViewById(R.id.ms_blog_item_remark);
        // A null or zero-length remark hides the view. For example, "" gives GONE.
        ms_blog_item_remark.setVisibility((blog.remark == null || blog.remark.length() == 0) ? View.GONE : View.VISIBLE);
        ms_blog_item_remark.setText(blog.remark);

        MS_Nine_Image_view ms_nine_image_view = findViewById(R.id.ms_blog_item_9_image_view);
        FrameLayout ms_blog_item_audio_view = findViewById(R.id.ms_blog_item_audio_view);
        // The grid shows only when there is at least one file. Otherwise the click listener is
        // cleared as well, so a hidden grid opens no browser.
        if (blog.files != null && blog.files.size() > 0){
            ms_nine_image_view.setVisibility(View.VISIBLE);
            ms_nine_image_view.setData(blog);
            ms_nine_image_view.setOnItemClickLisener(new MS_Nine_Image_view.OnItemClickLisener() {
                @Override
                public void item_click(View v, int position) {
                    // Changes made in the image browser refresh only the action bar through
                    // refreshUI; the comments are not fetched again. The caller is then told.
                    MS_Browser_Blog.instance(context,v,blog).setOnDataChangeLisener(new MS_Browser_Blog.OnDataChangeLisener() {
                        @Override
                        public void onChanged() {
                            refreshUI();

                            if (onDataChangeListener != null){
                                onDataChangeListener.onDataChanged(blog);
                            }
                        }
                    }).show(position);
                }
            });
        }else {
            ms_nine_image_view.setVisibility(View.GONE);
            ms_nine_image_view.setOnItemClickLisener(null);
        }

        TextView ms_blog_item_location_text = findViewById(R.id.ms_blog_item_location_text);
        // Shown only when the post has coordinates and a non-empty build text. A tap starts
        // MainActivity and then hands this post to MainActivity.locaed_to_map.
        ms_blog_item_location_text.setVisibility(blog.is_has_coord() && blog.build != null && blog.build.length() > 0 ? View.VISIBLE : View.GONE);
        ms_blog_item_location_text.setText(blog.build);
        ms_blog_item_location_text.setOnClickListener(v -> {
            startActivity(new Intent(this,MainActivity.class));
            MainActivity.locaed_to_map(blog);
        });

        TextView ms_blog_item_travel_text = findViewById(R.id.ms_blog_item_travel_text);
        // Only the first travel entry is shown and linked, even when the list holds more.
        if (blog.travels != null && blog.travels.size() > 0){
            ms_blog_item_travel_text.setVisibility(View.VISIBLE);
            ms_blog_item_travel_text.setText(blog.travels.get(0).title);
            ms_blog_item_travel_text.setOnClickListener(v -> {
                MS_Travel_Detail_Activity.show(this,blog.travels.get(0).identifier);
            });
        }else {
            ms_blog_item_travel_text.setVisibility(View.GONE);
        }

        ImageView ms_blog_detail_play_ntn = findViewById(R.id.ms_blog_item_play_ntn);
        // The play icon shows only when file_type is exactly "video".
        ms_blog_detail_play_ntn.setVisibility(blog.file_type != null && blog.file_type.equals("video") ? View.VISIBLE : View.GONE);
    }

    /**
     * Updates only the comment count, likes and favorites on the existing action bar. It depends
     * on refreshData having created actionBar first.
     */
    private void refreshUI(){
        actionBar
                .set_comment_text(""+blog.comments_num)
                .set_like(blog.likers)
                .set_faver(blog.favorites);
    }

    /**
     * Returns early until the details have loaded and blog.user is set. The gift dialog is built
     * once, with the ids known at that moment, and then reused. It is built even when the author
     * is viewing their own post, where the supporters list opens instead.
     */
    private void show_gift_dialog(){
        if (blog.user == null){
            return;
        }
        if (gift_dialog == null){
            gift_dialog = new MS_Gift_Dialog(this,blog.user.identifier,blog.identifier);
        }
        if (blog.user.identifier.equals(MS_User.currend_user.identifier)){
            show_supporters_dialog();
        }else {
            if (!gift_dialog.isShowing()){
                gift_dialog.show();
            }
        }
    }

    /**
     * Built lazily with the same ids as the gift dialog. The isShowing check stops a second tap
     * from showing it twice.
     */
    private void show_supporters_dialog(){
        if (supporter_dialog == null){
            supporter_dialog = new MS_Supporter_Dialog(this,blog.user.identifier,blog.identifier);
        }
        if (!supporter_dialog.isShowing()){
            supporter_dialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // After a successful return from MS_Blog_Editor, the details are fetched again through
        // setData with an empty bundle.
        if (requestCode == MS_Blog_Editor.EDIT_BLOG_CODE && resultCode == RESULT_OK){
            setData(new Bundle());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Copies the current post and listener into locals, so the returned object gives the new
        // instance the values held at this moment. initData reads it through
        // getLastCustomNonConfigurationInstance.
        MS_Publish retained_blog = blog;
        OnDataChangeListener retained_listener = onDataChangeListener;
        return new OnInitListener() {
            @Override
            public MS_Publish set_taget() {
                return retained_blog;
            }

            @Override
            public OnDataChangeListener set_listener() {
                return retained_listener;
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears any pair still waiting in the static slot, so it no longer holds a post and
        // listener once this screen ends.
        onInitListener = null;
    }

    /**
     * 请求评论数据
     */
    private void GetComment(){
        // The server list replaces blog.comments as a whole, and the adapter is rebuilt on it. A
        // failure is only logged, and the old list stays on screen.
        MS_Server.ser.get_CommentInfo(MS_User.mstoken(),blog.identifier).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)){
                    blog.comments = new Gson().fromJson(response.body().get("ms_content"),new TypeToken<List<MS_Comment>>() {}.getType());
                    initExpandableListView(blog.comments);
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Logger.d("评论数据获取失败");
            }
        });
    }

    /**初始化评论的列表*/
    private void initExpandableListView(List<MS_Comment> comments) {
        comment_list.setGroupIndicator(null);
        // The adapter receives the same list object as blog.comments. Adding to blog.comments and
        // calling notifyDataSetChanged is therefore enough to show new entries.
        adapter = new MS_CommentExpaAdapter(this, comments,"identifier",blog.user.identifier);
        adapter.setOnCommentChangedLisener(new MS_CommentExpaAdapter.OnCommentChangedLisener() {
            @Override
            public void comment_changed() {
                blog.reload_comments_num();
                refreshUI();

                if (onDataChangeListener != null){
                    onDataChangeListener.onDataChanged(blog);
                }
            }
        });
        comment_list.setAdapter(adapter);
        //循环展开列表
        for (int i = 0; i < comments.size(); i++) {
            comment_list.expandGroup(i);
        }
//Listview Group被点击时触发的事件
        comment_list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true marks the click as handled, so ExpandableListView does not
                // collapse the group. The tap opens a reply to that comment instead.
                showReplyDialog(groupPosition);
                return true;
            }
        });

//ListView Item被点击时触发
        comment_list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Replying to a reply still adds the result under top-level comment groupPosition,
                // so the replies stay one level deep.
                showReplysDialog(groupPosition,childPosition);
                return true;
            }
        });
//展开分组时被触发
        comment_list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
            }
        });
    }

    /**
     * 评论
     */
    private void PostComment(String content){
        MS_Server.ser.post_CommentInfo(MS_User.mstoken(),blog.identifier,content).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)){
                    JsonObject jsonObject = response.body();
                    MS_Comment comment = new Gson().fromJson(jsonObject.get("ms_content").getAsJsonObject(),MS_Comment.class);
                    // If the list or action bar has not been built yet, the comment is saved on
                    // the server but not shown here until the next load.
                    if (adapter == null || actionBar == null){
                        return;
                    }
                    // Inserting at 0 puts the newest comment on top. reload_comments_num then
                    // recomputes the count from the list before refreshUI shows it.
                    blog.comments.add(0,comment);
                    blog.reload_comments_num();
                    adapter.notifyDataSetChanged();

                    refreshUI();
                    if (onDataChangeListener != null){
                        onDataChangeListener.onDataChanged(blog);
                    }
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(MS_Blog_Detail_Activity.this, "发送失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void PostReplysComment(String content,String id,int postion){

        // Uses the same endpoint as top-level comments, but with the target comment or reply
        // identifier in place of the post's. The parsed reply is appended to group postion, an
        // index taken when the dialog opened. If GetComment rebuilt the list in between, that
        // index points into the new list.
        MS_Server.ser.post_CommentInfo(MS_User.mstoken(),id,content).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)){
                    JsonObject jsonObject = response.body();
                    MS_Replys replys = new Gson().fromJson(jsonObject.get("ms_content").getAsJsonObject(),MS_Replys.class);
                    blog.comments.get(postion).replys.add(replys);
                    blog.reload_comments_num();
                    adapter.notifyDataSetChanged();
                    refreshUI();
                    if (onDataChangeListener != null){
                        onDataChangeListener.onDataChanged(blog);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(MS_Blog_Detail_Activity.this, "发送失败", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * 评论回复
     */
    private void showReplyDialog(int p){
        // Each call builds a new sheet and overwrites the dialog field. The hint names the author
        // of comment p.
        dialog = new BottomSheetDialog(this,R.style.BottomSheetEdit);
        View commentView = LayoutInflater.from(this).inflate(R.layout.comment_dialog_layout,null);

        final EditText commentText = commentView.findViewById(R.id.dialog_comment_et);
        final TextView bt_comment = commentView.findViewById(R.id.dialog_comment_bt);
        commentText.setHint("回复 "+blog.comments.get(p).user.name+" 的评论:");

        dialog.setContentView(commentView);
        showSoftInputFromWindow(commentText);
        /**解决bsd显示不全的情况*/
        BottomSheetBehavior mDialogBehavior = BottomSheetBehavior.from((View) commentView.getParent());
        // measure(0,0) uses UNSPECIFIED specs, so the view reports its natural height. Using that
        // as the peek height opens the sheet showing the whole input row.
        commentView.measure(0,0);
        mDialogBehavior.setPeekHeight(commentView.getMeasuredHeight());

        bt_comment.setOnClickListener(v->{
            String toContent = commentText.getText().toString().trim();
            PostReplysComment(toContent,blog.comments.get(p).identifier,p);
            dialog.dismiss();
            // Restores the bottom row's hint after the reply is sent.
            editDetails.setHint("请输入您的评论内容");
        });
        dialog.show();
    }

    private void showReplysDialog(int p,int c){
        dialog = new BottomSheetDialog(this,R.style.BottomSheetEdit);
        View commentView = LayoutInflater.from(this).inflate(R.layout.comment_dialog_layout,null);

        final EditText commentText = commentView.findViewById(R.id.dialog_comment_et);
        final TextView bt_comment = commentView.findViewById(R.id.dialog_comment_bt);
        // The hint names the author of reply c, but the reply is posted under that reply's
        // identifier and stored in group p.
        commentText.setHint("回复 "+blog.comments.get(p).replys.get(c).user.name+" 的评论:");

        dialog.setContentView(commentView);
        showSoftInputFromWindow(commentText);
        /**解决bsd显示不全的情况*/
        BottomSheetBehavior mDialogBehavior = BottomSheetBehavior.from((View) commentView.getParent());
        commentView.measure(0,0);
        mDialogBehavior.setPeekHeight(commentView.getMeasuredHeight());

        bt_comment.setOnClickListener(v->{
            String toContent = commentText.getText().toString().trim();
            PostReplysComment(toContent,blog.comments.get(p).replys.get(c).identifier,p);
            dialog.dismiss();
            editDetails.setHint("请输入您的评论内容");
        });
        dialog.show();
    }

    /**
     * 编辑评论
     */
    private void showCommentDialog(){
        dialog = new BottomSheetDialog(this,R.style.BottomSheetEdit);
        View commentView = LayoutInflater.from(this).inflate(R.layout.comment_dialog_layout,null);
        final EditText commentText = commentView.findViewById(R.id.dialog_comment_et);
        final TextView bt_comment = commentView.findViewById(R.id.dialog_comment_bt);

        dialog.setContentView(commentView);
        showSoftInputFromWindow(commentText);
        /**解决bsd显示不全的情况*/
        BottomSheetBehavior mDialogBehavior = BottomSheetBehavior.from((View) commentView.getParent());
        commentView.measure(0,0);
        mDialogBehavior.setPeekHeight(commentView.getMeasuredHeight());

        bt_comment.setOnClickListener(v->{
            // The trimmed text is posted as typed; the button color below does not gate this
            // handler.
            String toContent = commentText.getText().toString().trim();
            PostComment(toContent);
            dialog.dismiss();
        });

        /**发布按钮背景颜色跟随文本变化*/
        commentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int i, int i1, int i2) {
                // The button color follows the length: more than two characters gives #FFB568,
                // anything else gives #D8D8D8. For example, "ab" (length 2) stays #D8D8D8 and
                // "abc" turns #FFB568.
                if (!TextUtils.isEmpty(cs)&&cs.length()>2){
                    bt_comment.setBackgroundColor(Color.parseColor("#FFB568"));
                }else {
                    bt_comment.setBackgroundColor(Color.parseColor("#D8D8D8"));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        dialog.show();
    }

    /**获取焦点*/
    private void showSoftInputFromWindow(EditText editText) {
        // Only makes the field focusable and moves focus to it. No input-method call is made here.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }

    /**
     * This activity calls onDataChanged after each change to the post. The same listener is also
     * passed to MS_Detail_Dialog from the title bar's more button.
     */
    public interface OnDataChangeListener{
        void onDataChanged(MS_Publish publish);
        void onDataDelete(MS_Publish publish);
    }
}
