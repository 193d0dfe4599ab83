/*
 * Shows one published travel in a bottom sheet: author bar, card, remark, read count, the day span
 * and number of its blog points, a scaled route distance, and a two-level comment list loaded from
 * the server. Network callbacks for likes, comments and replies change the shared travel object in
 * place, recount its comments, refresh the action buttons through update_action_btns and pass the
 * travel to the optional change listener. onCreate must run before update_action_btns, because it
 * is where every button and counter view is found. The comment adapter exists only after the
 * comment download succeeds, and the reply dialogs are reached only by clicking items in that
 * list.
 */
package cn.cyvinex.mappy.page_talks.tallke_dialog;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Comment;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_Replys;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_Travel_Card_View;
import cn.cyvinex.mappy.ms_views.MS_User_TitleBar;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Travel_Detail_Activity;
import cn.cyvinex.mappy.page_talks.talke_adapter.MS_CommentExpaAdapter;
import cn.cyvinex.mappy.page_user.dialog.MS_Gift_Dialog;
import cn.cyvinex.mappy.page_user.dialog.MS_Supporter_Dialog;
import cn.cyvinex.mappy.utils.CommentExpandableListView;
import cn.cyvinex.mappy.utils.Utils;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Travel_DetailInfo_Dailog extends BottomSheetDialog{

    /**
     * Shared model that the like, comment and reply callbacks change in place; the same object is
     * handed to the change listener.
     */
    MS_Publish travel;
    private Activity activity;
    /**
     * Holds the most recent comment or reply input sheet; each show*Dialog call replaces it with a
     * new sheet.
     */
    private BottomSheetDialog dialog;

    private MS_User_TitleBar user_titleBar;
    private CommentExpandableListView comment_list;
    /**
     * Stays null until down_load_comments succeeds, so code that runs before then has to check it.
     */
    private MS_CommentExpaAdapter adapter;

    /**
     * The supporter and gift dialogs are created on first use and then reused for the life of this
     * dialog.
     */
    private MS_Supporter_Dialog supporter_dialog;
    private MS_Gift_Dialog gift_dialog;

    private View gift_btn,share_btn,commend_btn,like_btn;


    private TextView commend_text,commend_number,like_number;

    /**
     * May be null; when set, it receives the travel after every local change.
     */
    private MS_Travel_Detail_Activity.OnDataChangeListener onDataChangeListener;

    private ImageView like_img;


    /**
     * Only stores its arguments; the views are built and filled in onCreate when the dialog is
     * first created.
     */
    public MS_Travel_DetailInfo_Dailog(Activity activity,MS_Publish travel,MS_Travel_Detail_Activity.OnDataChangeListener onDataChangeListener){
        super(activity, R.style.ActionSheetDialogStyle);
        this.activity = activity;
        this.travel = travel;
        this.onDataChangeListener = onDataChangeListener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View custom = LayoutInflater.from(activity).inflate(R.layout.ms_travel_detail_dialog, null);
        setContentView(custom);
        user_titleBar = new MS_User_TitleBar(activity,findViewById(R.id.ms_user_title_bar))
                .set_avatar(travel.user.avatar)
                .set_name(travel.user.name)
                .set_time_label(travel.created_at);

        MS_Travel_Card_View ms_travel_card_view = findViewById(R.id.ms_travel_card);
        ms_travel_card_view.set_data(travel);


        ((TextView)findViewById(R.id.ms_travel_detail_dailog_remark)).setText(travel.remark);
        ((TextView)findViewById(R.id.ms_travel_detail_dailog_read_number_text)).setText(travel.check_times+"\n阅读");


        // The span stays 1 day when there are zero or one blog points.
        int all_day = 1;
        if(travel.blogs.size()>1){
            Calendar cal = Calendar.getInstance();
            int offset = cal.get(Calendar.ZONE_OFFSET);
            // Turns a timestamp into a local day number: adding the zone offset and cutting off
            // the remainder gives the start of that day, plus one day. For example, with
            // 90,000,000 ms after the offset, the remainder is 3,600,000, so (86,400,000 +
            // 86,400,000) / 86,400,000 = 2. The extra day cancels out in the difference.
            // ZONE_OFFSET is the raw zone offset and does not include daylight saving.
            long start_Today_Millis = ((travel.blogs.get(0).created_at.getTime()+ offset) - (travel.blogs.get(0).created_at.getTime()+ offset)%(60*60*24*1000)+60*60*24*1000)/(60*60*24*1000);
            long end_Today_Millis = ((travel.blogs.get(travel.blogs.size()-1).created_at.getTime()+ offset) - (travel.blogs.get(travel.blogs.size()-1).created_at.getTime()+ offset)%(60*60*24*1000)+60*60*24*1000)/(60*60*24*1000);

            // The span counts both end days, and abs makes the order of the list irrelevant. A
            // first point on day 10 and a last point on day 12 give 3.
            all_day = (int) (1+Math.abs(end_Today_Millis - start_Today_Millis));
        }
        ((TextView)findViewById(R.id.ms_travel_detail_dailog_day_text)).setText(""+all_day);
        ((TextView)findViewById(R.id.ms_travel_detail_dailog_location_number_text)).setText(""+travel.blogs.size());

        // Adds up the straight-line distance in metres between each pair of neighbouring blog
        // points in list order. An empty list or a single point gives 0.
        double distance = 0;
        for(int i = 0;i < travel.blogs.size(); i++){
            if(i>0 && travel.blogs.size()>1){
                distance += AMapUtils.calculateLineDistance(new LatLng(travel.blogs.get(i-1).lat,travel.blogs.get(i-1).lon),
                        new LatLng(travel.blogs.get(i).lat,travel.blogs.get(i).lon));
            }
        }

        // The metre total is scaled by this factor before formatting; for example, 4000 becomes
        // 5.0.
        distance = distance*0.00125;

        DecimalFormat pattern = new DecimalFormat("0.0");

        // Picks a suffix by size, one decimal each. Below 1000 the value is shown as is. Below
        // 10000 it is multiplied by 0.001 with "K" (2500 → "2.5K"). Below 1,000,000 it is
        // multiplied by 0.0001 with "W" (250000 → "25.0W"). Anything larger is multiplied by
        // 0.000001 with "M".
        String result = distance < 1000 ? pattern.format(distance)
                : (distance < 10000 ? pattern.format(distance*0.001)+"K"
                :( distance < 1000000 ? pattern.format(distance*0.0001)+"W"
                :pattern.format(distance*0.000001)+"M"));
        
        ((TextView)findViewById(R.id.ms_travel_detail_dailog_distance_text)).setText(result);




        setViewLocation();


        comment_list = findViewById(R.id.ms_travel_detail_dailog_comment);
        // Runs asynchronously, so comment_list has to be found before the call, because the
        // callback fills it.
        down_load_comments();

        gift_btn = findViewById(R.id.ms_action_gift_btn);
        share_btn = findViewById(R.id.ms_action_share_btn);
        commend_btn = findViewById(R.id.ms_action_commend_btn);
        commend_text = findViewById(R.id.ms_action_commend_text);

        commend_number = findViewById(R.id.ms_action_commend_number);
        like_number = findViewById(R.id.ms_action_like_number);


        like_btn = findViewById(R.id.ms_action_like_btn);
        like_img = findViewById(R.id.ms_action_like_img);

        gift_btn.setOnClickListener(view->show_gift_dialog());
        share_btn.setOnClickListener(view->new MS_Share_dialog(activity,travel).show());
        commend_btn.setOnClickListener(view->showCommentDialog());
        commend_text.setOnClickListener(view->showCommentDialog());


        // The server returns the new likers list and it replaces travel.likers as a whole. On
        // failure nothing changes and no message is shown.
        like_btn.setOnClickListener(view-> MS_Server.ser.put_Like(MS_User.mstoken(),travel.identifier).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(Utils.success(response)){
                    JsonObject body = response.body();
                    travel.likers = new Gson().fromJson(body.get("ms_content").getAsJsonObject().get("likers").getAsJsonArray(),new TypeToken<List<String>>(){}.getType());
                    (MS_Travel_DetailInfo_Dailog.this).update_action_btns();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        }));


        // Sets the first counter and like state once all the views exist.
        update_action_btns();

    }

    /**
     * Shows the comment count, and if likers is loaded also the like count, with the selected icon
     * only when the current user's identifier is in likers. The icon is left alone when there is
     * no current user. It then notifies the listener.
     */
    final void update_action_btns(){

        commend_number.setText(""+travel.comments_num);

        if(travel.likers!=null){
            like_number.setText(""+ travel.likers.size());
            if(MS_User.currend_user!=null && MS_User.currend_user.identifier!=null)
                like_img.setImageResource(travel.likers.indexOf(MS_User.currend_user.identifier)<0?R.mipmap.post_icons_like_def:R.mipmap.post_icons_like_sel);
        }
        if(onDataChangeListener!=null){
            onDataChangeListener.onDataChanged(travel);
        }
    }





    /**
     * If the current user wrote the travel, the supporters list is shown instead of the gift
     * dialog. The isShowing check stops a second show of a dialog that is already visible.
     */
    private void show_gift_dialog(){
        if(gift_dialog==null){
            gift_dialog = new MS_Gift_Dialog(activity,travel.user.identifier,travel.identifier);
        }
        if(travel.user.identifier.equals(MS_User.currend_user.identifier)){
            show_supporters_dialog();
        }else{
            if(!gift_dialog.isShowing()){
                gift_dialog.show();
            }
        }
    }

    private void show_supporters_dialog() {
        if(supporter_dialog==null){
            supporter_dialog = new MS_Supporter_Dialog(activity,travel.user.identifier,travel.identifier);
        }
        if(!supporter_dialog.isShowing()){
            supporter_dialog.show();
        }
    }


    /**
     * Sets y to the display height in pixels and makes the window fill both dimensions. The fields
     * are edited on the window's own attribute object, which is then passed to
     * onWindowAttributesChanged.
     */
    private void setViewLocation() {
        DisplayMetrics metrics=new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth=metrics.heightPixels;
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = screenWidth;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT; // 宽度
        params.height = WindowManager.LayoutParams.MATCH_PARENT; // 高度
        onWindowAttributesChanged(params);
    }



    /**
     * On success, travel.comments is replaced with the list parsed from ms_content and the list
     * view is rebuilt. On failure the failure is only logged and the list is not filled.
     */
    private void down_load_comments() {
        MS_Server.ser.get_CommentInfo(MS_User.mstoken(),travel.identifier).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(Utils.success(response)){
                    JsonObject body = response.body();
                    travel.comments = new Gson().fromJson(body.get("ms_content"),new TypeToken<List<MS_Comment>>(){}.getType());
                    initExpandableListView(travel.comments);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Logger.d("评论数据获取失败");
            }
        });
    }
    /**
     * 初始化ExpandableListView
     */
    private void initExpandableListView(List<MS_Comment> data) {
        //ExpandableListView去掉分组指示器
        comment_list.setGroupIndicator(null);
        //设置适配器
        adapter = new MS_CommentExpaAdapter(activity,data,"identifier",travel.user.identifier);
        // Called when the adapter changes a comment; it recounts the comments and refreshes the
        // counters.
        adapter.setOnCommentChangedLisener(new MS_CommentExpaAdapter.OnCommentChangedLisener() {
            @Override
            public void comment_changed() {
                ((MS_Travel_DetailInfo_Dailog)MS_Travel_DetailInfo_Dailog.this).travel.reload_comments_num();
                (MS_Travel_DetailInfo_Dailog.this).update_action_btns();

                if(onDataChangeListener!=null){
                    onDataChangeListener.onDataChanged(travel);
                }



            }
        });
        // The adapter has to be set before expandGroup, which needs the groups to exist.
        comment_list.setAdapter(adapter);
        //设置默认全部展开
        for (int i = 0; i < data.size(); i++) {
            comment_list.expandGroup(i);
        }
        comment_list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                showReplyDialog(groupPosition);
                // Returning true consumes the click, so tapping a comment opens the reply box and
                // does not collapse its replies.
                return true;
            }
        });
        //用于二级评论的监听
        comment_list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                showReplysDialog(groupPosition, childPosition);
                // A reply tap is also consumed here, and it opens a reply aimed at that reply.
                return true;
            }
        });
        comment_list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {

            }
        });
    }

    /**
     * Builds a new input sheet on each call and stores it in dialog, where PostComment picks it
     * up.
     */
    private void showCommentDialog() {
        dialog = new BottomSheetDialog(activity, R.style.BottomSheetEdit);
        View commentView = LayoutInflater.from(activity).inflate(R.layout.comment_dialog_layout, null);
        final EditText commentText = commentView.findViewById(R.id.dialog_comment_et);
        final TextView bt_comment = commentView.findViewById(R.id.dialog_comment_bt);
        dialog.setContentView(commentView);
        /**
         *解决bsd显示不全的情况
         */
        showSoftInputFromWindow(commentText);
        // After setContentView the layout sits inside the bottom-sheet container, and that parent
        // is what carries the BottomSheetBehavior.
        View parent = (View) commentView.getParent();
        BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
        // Measuring with 0, 0 (unspecified) gives the layout's natural height; using it as the
        // peek height keeps the whole input visible while the sheet is collapsed.
        commentView.measure(0, 0);
        behavior.setPeekHeight(commentView.getMeasuredHeight());
        bt_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String replyContent = commentText.getText().toString().trim();
                PostComment(replyContent);
                // The sheet closes as soon as the text is sent, without waiting for the server.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 让输入框获取焦点
     */
    public void showSoftInputFromWindow(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();

    }
    /**
     * 发表评论
     */
    private void PostComment(String message) {
        // Keeps the sheet that was current when the comment was sent, so a later sheet stored in
        // dialog is not the one dismissed.
        final BottomSheetDialog sheet = dialog;
        MS_Server.ser.post_CommentInfo(MS_User.mstoken(),travel.identifier,message).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Success here means an HTTP status below 400 and an ms_code of 1000 in the body.
                // When both hold, the parsed comment is added to the end of travel.comments.
                if(response.code()<400){
                    JsonObject json = response.body();
                    int ms_code = json.get("ms_code").getAsInt();
                    if(ms_code==1000){
                        JsonObject body = response.body();
                        MS_Comment comment = new Gson().fromJson(body.get("ms_content").getAsJsonObject(),MS_Comment.class);
                        travel.comments.add(comment);
                        (MS_Travel_DetailInfo_Dailog.this).travel.reload_comments_num();

                        // If the comment download has not succeeded there is no adapter, and only
                        // the counters are updated.
                        if((MS_Travel_DetailInfo_Dailog.this).adapter!=null){
                            (MS_Travel_DetailInfo_Dailog.this).adapter.notifyDataSetChanged();
                        }
                        sheet.dismiss();
                        (MS_Travel_DetailInfo_Dailog.this).update_action_btns();
                        if(onDataChangeListener!=null){
                            onDataChangeListener.onDataChanged(travel);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(activity, "发送失败", Toast.LENGTH_SHORT).show();
            }
        });


    }


    /**
     * Replies to a top-level comment: the hint names its author, and the reply is sent against
     * that comment's identifier.
     */
    private void showReplyDialog(final int position) {
        dialog = new BottomSheetDialog(activity, R.style.BottomSheetEdit);
        View commentView = LayoutInflater.from(activity).inflate(R.layout.comment_dialog_layout, null);
        final EditText commentText = commentView.findViewById(R.id.dialog_comment_et);
        final TextView bt_comment = commentView.findViewById(R.id.dialog_comment_bt);
        commentText.setHint("回复 " + travel.comments.get(position).user.name + " " + "的评论:");
        dialog.setContentView(commentView);
        /**
         * 解决bsd显示不全的情况
         */
        showSoftInputFromWindow(commentText);
        View parent = (View) commentView.getParent();
        BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
        commentView.measure(0, 0);
        behavior.setPeekHeight(commentView.getMeasuredHeight());
        bt_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String replyContent = commentText.getText().toString().trim();
                // The group position is passed so that the returned reply is added under this
                // comment.
                PostReplysComment(replyContent, travel.comments.get(position).identifier,position);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Replies to a reply: the request targets the reply's identifier, but the result is added to
     * the same group's replys, so the list stays two levels deep.
     */
    private void showReplysDialog(final int position, final int replyposition) {
        dialog = new BottomSheetDialog(activity, R.style.BottomSheetEdit);
        View commentView = LayoutInflater.from(activity).inflate(R.layout.comment_dialog_layout, null);
        final EditText commentText = commentView.findViewById(R.id.dialog_comment_et);
        final TextView bt_comment = commentView.findViewById(R.id.dialog_comment_bt);
        commentText.setHint("回复 " + travel.comments.get(position).replys.get(replyposition).user.name + " " + "的评论:");
        dialog.setContentView(commentView);
        /**
         * 解决bsd显示不全的情况
         */
        showSoftInputFromWindow(commentText);
        View parent = (View) commentView.getParent();
        BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
        commentView.measure(0, 0);
        behavior.setPeekHeight(commentView.getMeasuredHeight());
        bt_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String replyContent = commentText.getText().toString().trim();
                PostReplysComment(replyContent, travel.comments.get(position).replys.get(replyposition).identifier,position);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * @param message 回复内容
     */
    private void PostReplysComment(final String message,String replyto_identifier,int group_position) {

        // Uses the same endpoint as a new comment, with the replied-to identifier in place of the
        // travel identifier.
        MS_Server.ser.post_CommentInfo(MS_User.mstoken(),replyto_identifier,message).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(Utils.success(response)){
                    JsonObject body = response.body();
                    MS_Replys replys = new Gson().fromJson(body.get("ms_content").getAsJsonObject(),MS_Replys.class);

                    // group_position comes from the tap that opened the dialog, so it indexes
                    // travel.comments as it was at that moment.
                    travel.comments.get(group_position).replys.add(replys);

                    travel.reload_comments_num();

                    // The adapter exists here, because the reply dialogs are opened only from
                    // clicks on the loaded list.
                    adapter.notifyDataSetChanged();
                    update_action_btns();

                    if(onDataChangeListener!=null){
                        onDataChangeListener.onDataChanged(travel);
                    }

                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure only shows a short toast, and the local data stays as it was.
                Toast.makeText(activity, "发送失败", Toast.LENGTH_SHORT).show();
            }
        });

    }

}
