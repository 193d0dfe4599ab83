/*
 * Shows the comment threads of one published item in an expandable list and lets the user add
 * comments and replies through a bottom-sheet input. onCreate inflates the layout, starts loading
 * comments from the server, wires the two header buttons, then sets the content and places the
 * window. The comment list lives in ms_publish.comments, which is shared with whoever passed
 * ms_publish in. Every successful load or post updates that list, recounts through
 * reload_comments_num, calls the optional outer listener and refreshes the adapter. The adapter
 * exists only after the first list arrives, so a comment posted before that builds the list
 * itself.
 */
package cn.cyvinex.mappy.page_talks.tallke_dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.app.MS_auto_convert;
import cn.cyvinex.mappy.models.MS_Comment;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_Replys;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.page_talks.talke_adapter.MS_CommentExpaAdapter;
import cn.cyvinex.mappy.utils.CommentExpandableListView;
import cn.cyvinex.mappy.utils.Utils;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DialogComment extends Dialog {


    private ImageView dialog_comment_return;
    private Activity activity;
    private CommentExpandableListView dialog_comment_lis;
    private RelativeLayout rel_comment;
    private TextView edit_details;

    private MS_Publish ms_publish;

    /**
     * Holds whichever input sheet was opened last; each of the three show methods replaces it with
     * a new BottomSheetDialog, and each click handler dismisses the sheet stored here.
     */
    private BottomSheetDialog dialog;
    private MS_CommentExpaAdapter adapter;
    /**
     * Optional outer listener, called after every change to ms_publish.comments so the caller can
     * refresh its own comment count; it may be null.
     */
    private MS_CommentExpaAdapter.OnCommentChangedLisener onCommentChangedLisener;

    public DialogComment(Activity activity, MS_Publish ms_publish) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.activity = activity;
        this.ms_publish = ms_publish;
    }

    /**
     * Call this before the dialog is shown, because the first load in onCreate already reports to
     * this listener.
     */
    public void setOnCommentChangedLisener(MS_CommentExpaAdapter.OnCommentChangedLisener onCommentChangedLisener) {
        this.onCommentChangedLisener = onCommentChangedLisener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MS_auto_convert.setDefault(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.layout_comment_trip_dialog, null);
        dialog_comment_lis = view.findViewById(R.id.dialog_comment_list);
        rel_comment = view.findViewById(R.id.rel_comment);
        edit_details = view.findViewById(R.id.edit_details);
        dialog_comment_return = view.findViewById(R.id.dialog_comment_return);

        // The request only starts here; Retrofit delivers the answer later on the main thread,
        // after setContentView has run. Until then the list has no adapter.
        getCommentList();

        inData();

        setContentView(view);
        setViewLocation();
    }

    /**
     * Clicking the comment bar opens the input sheet for a new top-level comment; the return icon
     * closes this dialog.
     */
    private void inData() {

        rel_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentDialog();
            }
        });
        dialog_comment_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * 设置底部居下
     */
    private void setViewLocation() {
        // Sets x to 0 and y to the display height, for example 1920 on a 1080x1920 screen, with
        // full width and wrapped height. The values are written into the window's own attributes
        // and applied through onWindowAttributesChanged.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);//获取分辨率
        int ch = dm.heightPixels;//高的值

        android.view.WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
        p.x = 0;   //新位置X坐标
        p.y = ch;   //新位置Y坐标
        p.width = WindowManager.LayoutParams.MATCH_PARENT; //宽度
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;

        onWindowAttributesChanged(p);
    }

    /**
     * Replaces ms_publish.comments with the server's list only when the HTTP code is below 400 and
     * ms_code is 1000. Any other answer, or a network failure, leaves the list and the screen
     * unchanged and shows nothing.
     */
    private void getCommentList() {
        MS_Server.ser.get_CommentInfo(MS_User.mstoken(), ms_publish.identifier).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() < 400) {
                    JsonObject jsonObject = response.body();
                    if (jsonObject.get("ms_code").getAsInt() == 1000) {
                        ms_publish.comments = new Gson().fromJson(jsonObject.get("ms_content"), new TypeToken<List<MS_Comment>>() {
                        }.getType());
                        ms_publish.reload_comments_num();
                        if (onCommentChangedLisener != null) {
                            onCommentChangedLisener.comment_changed();
                        }
                        // Each successful load builds a new adapter over the new list, so repeated
                        // loads do not keep the old adapter.
                        initExpandableListView(ms_publish.comments);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    /**
     * Binds the list to a new adapter and opens every group. Clicking a comment opens a reply to
     * that comment; clicking a reply opens a reply to that reply. The adapter's own change
     * callback recounts first and then forwards to the outer listener.
     */
    private void initExpandableListView(final List<MS_Comment> list) {
        // Null removes the default expand and collapse arrow.
        dialog_comment_lis.setGroupIndicator(null);

        adapter = new MS_CommentExpaAdapter(activity, list, "ms_blog.user.identifier", ms_publish.identifier);

        adapter.setOnCommentChangedLisener(new MS_CommentExpaAdapter.OnCommentChangedLisener() {
            @Override
            public void comment_changed() {
                ms_publish.reload_comments_num();
                if (onCommentChangedLisener != null) {
                    onCommentChangedLisener.comment_changed();
                }
            }
        });
        dialog_comment_lis.setAdapter(adapter);
        int groupCount = list.size();

        // Expands each comment group, so all replies are visible at once. With 3 comments, groups
        // 0, 1 and 2 are opened.
        for (int i = 0; i < groupCount; i++) {
            dialog_comment_lis.expandGroup(i);
        }

        dialog_comment_lis.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int position, long id) {
                showReplyDialog(position);
                // Returning true consumes the click, so the group does not collapse. The tap only
                // opens the reply sheet.
                return true;
            }
        });

        dialog_comment_lis.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                showReplysDialog(groupPosition, childPosition);
                // Returning false leaves the list's default child-click handling in place after
                // the sheet opens.
                return false;
            }
        });
        dialog_comment_lis.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {

            }
        });
    }

    /**
     * 发表评论
     *
     * @param content
     */
    private void postComment(String content) {
        // Sends the comment against the item's identifier and applies the same success rule as
        // getCommentList.
        MS_Server.ser.post_CommentInfo(MS_User.mstoken(), ms_publish.identifier, content).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() < 400) {
                    JsonObject jsonObject = response.body();
                    if (jsonObject.get("ms_code").getAsInt() == 1000) {
                        MS_Comment ms_comment = new Gson().fromJson(jsonObject.get("ms_content").getAsJsonObject(), MS_Comment.class);
                        // Inserts the new comment at index 0, so it appears at the top of the
                        // list.
                        ms_publish.comments.add(0, ms_comment);
                        ms_publish.reload_comments_num();
                        if (onCommentChangedLisener != null) {
                            onCommentChangedLisener.comment_changed();
                        }
                        // The adapter is still null when the first load has not succeeded yet. In
                        // that case the list is built from ms_publish.comments, which now holds
                        // the new comment.
                        if (adapter == null) {
                            initExpandableListView(ms_publish.comments);
                        } else {
                            adapter.notifyDataSetChanged();
                        }

                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Only transport failures show this toast; an error status or an ms_code other
                // than 1000 is silent.
                Toast.makeText(activity, "发送失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds a fresh input sheet for a new top-level comment. The sheet's peek height is set so
     * the whole input row shows without dragging.
     */
    private void showCommentDialog() {
        dialog = new BottomSheetDialog(activity,
                R.style.BottomSheetEdit);
        final View commentView = LayoutInflater.from(activity).inflate(
                R.layout.comment_dialog_layout, null);
        final EditText commentText = commentView.findViewById(R.id.dialog_comment_et);
        final TextView bt_comment = commentView.findViewById(R.id.dialog_comment_bt);
        dialog.setContentView(commentView);
        showSoftInputFromWindow(commentText);
        // The parent view, which BottomSheetBehavior.from needs, exists only after setContentView,
        // so this order is required.
        View parent = (View) commentView.getParent();
        BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
        // Measuring with 0 and 0 asks for the view's natural, unconstrained size; that height
        // becomes the peek height.
        commentView.measure(0, 0);
        behavior.setPeekHeight(commentView.getMeasuredHeight());

        bt_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = commentText.getText()
                        .toString().trim();
                // Text that is empty after trimming, such as only spaces, returns early and keeps
                // the sheet open with nothing sent.
                if (TextUtils.isEmpty(content)) {
                    return;
                }
                // The post runs asynchronously, so the sheet closes right away, before the server
                // answers.
                postComment(content);
                dialog.dismiss();

                //关闭软键盘
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    // HIDE_NOT_ALWAYS hides the keyboard only when it was not forced open
                    // explicitly.
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        commentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the button colour changes with the text. The click handler above checks
                // the text itself.
                if (!TextUtils.isEmpty(s) && s.length() > 0) {
                    bt_comment.setTextColor(Color.parseColor("#FFB568"));
                } else {
                    bt_comment.setTextColor(Color.parseColor("#D8D8D8"));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        dialog.show();

    }

    /**
     * 弹起软键盘
     */
    public void showSoftInputFromWindow(EditText editText) {
        // Gives the text field focus. The keyboard is requested through the activity window's
        // input mode, not through the sheet's own window.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Opens an input sheet for replying to the comment at group index position. The hint names
     * that comment's author, and the reply is posted against that comment's identifier.
     */
    private void showReplyDialog(final int position) {
        dialog = new BottomSheetDialog(activity,
                R.style.BottomSheetEdit);
        final View commentView = LayoutInflater.from(activity).inflate(
                R.layout.comment_dialog_layout, null);
        final EditText commentText = commentView.findViewById(R.id.dialog_comment_et);
        final TextView bt_comment = commentView.findViewById(R.id.dialog_comment_bt);
        commentText.setHint("回复 " + ms_publish.comments.get(position).user.name + " 的评论:");
        dialog.setContentView(commentView);
        showSoftInputFromWindow(commentText);
        View parent = (View) commentView.getParent();
        BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
        commentView.measure(0, 0);
        behavior.setPeekHeight(commentView.getMeasuredHeight());

        bt_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = commentText.getText()
                        .toString().trim();
                // The trimmed text is passed on without an emptiness check.
                PostReplysComment(content, ms_publish.comments.get(position).identifier, position);
                dialog.dismiss();
                // Opens the group right away so the reply shows there once the adapter refreshes.
                dialog_comment_lis.expandGroup(position);

                bt_comment.setHint("请输入您的评论内容");
            }
        });
        dialog.show();

    }

    /**
     * Opens an input sheet for replying to a reply. The reply's identifier is the target, but the
     * result is still inserted into the replies of group position.
     */
    private void showReplysDialog(final int position, final int replyposition) {
        dialog = new BottomSheetDialog(activity,
                R.style.BottomSheetEdit);
        final View commentView = LayoutInflater.from(activity).inflate(
                R.layout.comment_dialog_layout, null);
        final EditText commentText = commentView.findViewById(R.id.dialog_comment_et);
        final TextView bt_comment = commentView.findViewById(R.id.dialog_comment_bt);
        commentText.setHint("回复 " + ms_publish.comments.get(position).replys.get(replyposition).user.name + " 的评论:");
        dialog.setContentView(commentView);
        showSoftInputFromWindow(commentText);
        View parent = (View) commentView.getParent();
        BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
        commentView.measure(0, 0);
        behavior.setPeekHeight(commentView.getMeasuredHeight());

        bt_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = commentText.getText()
                        .toString().trim();
                PostReplysComment(content, ms_publish.comments.get(position).replys.get(replyposition).identifier, position);
                dialog.dismiss();

            }
        });
        dialog.show();

    }

    /**
     * Posts through the same endpoint as a top-level comment, with the target comment's or reply's
     * identifier in place of the item's. Success is judged by Utils.success.
     */
    private void PostReplysComment(String content, String replysinfo, final int position) {
        MS_Server.ser.post_CommentInfo(MS_User.mstoken(), replysinfo, content).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)) {
                    JsonObject jsonObject = response.body();
                    MS_Replys ms_replys = new Gson().fromJson(jsonObject.get("ms_content").getAsJsonObject(), MS_Replys.class);
                    // Inserts the new reply at index 0 of that group's replies, so it is listed
                    // first.
                    ms_publish.comments.get(position).replys.add(0, ms_replys);
                    ms_publish.reload_comments_num();
                    if (onCommentChangedLisener != null) {
                        onCommentChangedLisener.comment_changed();
                    }
                    // The adapter is non-null here, because the reply sheets open only from list
                    // clicks, and the list has clickable rows only after initExpandableListView
                    // has set the adapter.
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(activity, "发送失败", Toast.LENGTH_SHORT).show();
            }
        });
    }


}
