/*
 * Shows a list of comments where each top-level comment is a group row and its replies are its
 * child rows, drawn into an ExpandableListView-style widget. Both row kinds bind author name,
 * avatar, time, content and like count from the shared comment list. They also wire avatar clicks
 * to profile screens, like clicks to a server call, and a bottom-sheet menu for shielding,
 * reporting or deleting. Hide and delete responses remove the item from the list, tell the
 * optional change listener, and redraw the list. Callers can append new comments through
 * addTheCommentData.
 */
package cn.cyvinex.mappy.page_talks.talke_adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Comment;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.page_user.activity.MS_Person_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_UserInfo_Activity;
import cn.cyvinex.mappy.utils.TimeUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 可展开评论的Adapter
 */
public class MS_CommentExpaAdapter extends BaseExpandableListAdapter {
    /**
     * The caller's list is stored as-is, not copied, so the add and remove calls here change the
     * caller's list too.
     */
    private List<MS_Comment> commentBeanList;
    private Context mContext;


    private String identifier;
    /**
     * Compared with each author's identifier to decide whether the badge image is shown on a row.
     */
    private String identifierBlog;
    /**
     * Holds the most recently opened action sheet, so the nested network callbacks can dismiss it
     * when a hide or delete succeeds.
     */
    private BottomSheetDialog dialog;
    /**
     * Optional; every call site checks it for null before calling it.
     */
    private OnCommentChangedLisener onCommentChangedLisener;

    public void setOnCommentChangedLisener(OnCommentChangedLisener li){
        onCommentChangedLisener = li;
    }

    /**
     * The list must not be null, because getGroupCount calls size on it directly.
     */
    public MS_CommentExpaAdapter(Context context, List<MS_Comment> mlist, String identifier, String identifierBlog) {
        commentBeanList = mlist;
        this.mContext = context;
        this.identifier = identifier;
        this.identifierBlog = identifierBlog;
    }

    @Override
    public int getGroupCount() {
        return commentBeanList.size() ;
    }

    @Override
    public int getChildrenCount(int i) {
        // A comment whose content is null shows no replies at all, whatever its reply list holds.
        // Otherwise the count is just the reply list size, so a comment with 3 replies yields 3
        // child rows, and an empty list yields 0.
        if (commentBeanList.get(i).content == null){
            return  0;
        }
        return  commentBeanList.get(i).replys.size() > 0 ? commentBeanList.get(i).replys.size():0;
    }

    @Override
    public Object getGroup(int i) {
        return commentBeanList.get(i);
    }

    @Override
    public Object getChild(int i, int i1) {
        // Indexes straight into the reply list, so it relies on getChildrenCount having bounded
        // childPosition.
        return commentBeanList.get(i).replys.get(i1);
    }

    @Override
    public long getGroupId(int i) {
        return i;
    }

    @Override
    public long getChildId(int i, int i1) {
        // Folds the group and child positions into one long through the base class helper, so
        // child ids stay distinct from group ids.
        return getCombinedChildId(i, i1);
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from positions, so they are not reported as stable.
        return false;
    }


    @Override
    public View getGroupView(final int groupPosition, boolean b, View view, ViewGroup viewGroup) {
        // Standard view-holder reuse: a new row is inflated and its holder is cached in the tag,
        // while a recycled row reuses its cached holder.
        GroupHolder groupHolder = null;
        if (null == view) {
            view = LayoutInflater.from(mContext).inflate(R.layout.layout_comment_item, viewGroup, false);
            groupHolder = new GroupHolder(view);
            view.setTag(groupHolder);
        } else {
            groupHolder = (GroupHolder) view.getTag();
        }
        // The badge shows only when the comment's author identifier equals identifierBlog exactly.
        // equals is called on the author's identifier, so that field must be non-null.
        if (commentBeanList.get(groupPosition).user.identifier.equals(identifierBlog)) {
            groupHolder.my_user.setVisibility(View.VISIBLE);
        } else {
            groupHolder.my_user.setVisibility(View.GONE);
        }
        // The avatar path is appended to a fixed host prefix. DiskCacheStrategy.NONE keeps Glide
        // from writing these images to disk, and the placeholder shows while loading or when
        // loading fails.
        Glide.with(mContext)
                .load("https://www.images.example" + commentBeanList.get(groupPosition).user.avatar)
                .apply(new RequestOptions()
                        .placeholder(R.mipmap.momebts_image_placeholder_def)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .centerCrop())
                .into(groupHolder.comment_item_icon);
        groupHolder.tv_content.setText(commentBeanList.get(groupPosition).content);
        // The like count is the size of the likers list. Concatenating it with an empty string
        // turns the int into text, because setText with a bare int would be read as a resource id.
        groupHolder.tv_number.setText("" + commentBeanList.get(groupPosition).likers.size());
        groupHolder.tv_time.setText(TimeUtil.switchCreateTime(commentBeanList.get(groupPosition).created_at));
        groupHolder.tv_name.setText( commentBeanList.get(groupPosition).user.name);
        //获取点赞的状态
        int index = commentBeanList.get(groupPosition).likers.indexOf(MS_User.currend_user.identifier);
        // indexOf gives -1 when the current user's identifier is not among the likers, which
        // selects the unselected icon. Any index from 0 up selects the filled one.
        groupHolder.commentxs_dianzan.setImageResource((index < 0) ? R.mipmap.post_icons_awesome_def : R.mipmap.tick_icons_awesome_sel);
        //头像的点击事件
        groupHolder.comment_item_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping your own avatar opens your own info screen, and any other avatar opens
                // the person screen. Both receive the author identifier under the "id" extra.
                Class className = commentBeanList.get(groupPosition).user.identifier.equals(MS_User.currend_user.identifier) ? MS_UserInfo_Activity.class : MS_Person_Activity.class;
                Intent intent = new Intent(mContext, className);
                intent.putExtra("id" , commentBeanList.get(groupPosition).user.identifier);
                mContext.startActivity(intent);
            }
        });

        //评论的点赞状态
        final GroupHolder finalGroupHolder = groupHolder;
        // Listeners are set again on every bind, so a recycled row's buttons always act on the
        // position it currently shows.
        groupHolder.commentxs_dianzan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MS_Server.ser.put_Like(MS_User.mstoken() , commentBeanList.get(groupPosition).identifier).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // On any other outcome, and on failure, the row is left unchanged.
                        if (Utils.success(response)) {
                            JsonObject r = response.body();
                            // The server's reply carries the full likers array under ms_content.
                            // The local list is replaced with it rather than toggled locally, so
                            // the count and icon follow what the server returns.
                            List<String> likers = new Gson().fromJson(r.get("ms_content").getAsJsonObject().get("likers").getAsJsonArray() , new TypeToken<List<String>>(){}.getType());
                            commentBeanList.get(groupPosition).likers = (ArrayList<String>) likers;
                            // The holder was captured when the click listener was set. If the row
                            // has since been recycled, this updates whatever the view shows now.
                            finalGroupHolder.tv_number.setText("" + commentBeanList.get(groupPosition).likers.size());
                            //获取点赞的状态
                            int myLikeIndex = commentBeanList.get(groupPosition).likers.indexOf(MS_User.currend_user.identifier);
                            finalGroupHolder.commentxs_dianzan.setImageResource((myLikeIndex < 0) ? R.mipmap.post_icons_awesome_def : R.mipmap.tick_icons_awesome_sel);
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                    }
                });

            }
        });


        //评论的操作菜单
        groupHolder.relays_left_dian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new sheet is built on every tap and stored in the shared field, replacing any
                // earlier one.
                dialog = new BottomSheetDialog(mContext, R.style.BottomSheetEdit);
                View dialog_view = LayoutInflater.from(mContext).inflate(R.layout.layout_comment_set, null);
                LinearLayout report = dialog_view.findViewById(R.id.lin_report);
                LinearLayout expurgate = dialog_view.findViewById(R.id.lin_expurgate);
                LinearLayout shield = dialog_view.findViewById(R.id.lin_shield);
                Button countermand = dialog_view.findViewById(R.id.bu_countermand);
                dialog.setContentView(dialog_view);
                View parent = (View) dialog_view.getParent();
                BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
                // Measuring with 0,0 (an unspecified spec) lets the sheet's content report its
                // natural height. Using that as the peek height makes the whole menu visible as
                // soon as it opens.
                dialog_view.measure(0,0);
                behavior.setPeekHeight(dialog_view.getMeasuredHeight());
                //判断是否是当前用户的评论
                shield.setVisibility(commentBeanList.get(groupPosition).identifier.indexOf(MS_User.currend_user.identifier) == 0 ? View.GONE : View.VISIBLE);
                // As with the shield row just above, ownership means the comment's identifier
                // starts with the current user's identifier. For example, user "ab" and comment
                // "ab91" give indexOf 0, so only delete shows. Any other result shows shield and
                // report and hides delete.
                report.setVisibility(commentBeanList.get(groupPosition).identifier.indexOf(MS_User.currend_user.identifier) == 0 ? View.GONE : View.VISIBLE);
                expurgate.setVisibility(commentBeanList.get(groupPosition).identifier.indexOf(MS_User.currend_user.identifier) == 0 ? View.VISIBLE : View.GONE);
                //屏蔽
                shield.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks the server to hide this comment for the current user, with the
                        // user's token for auth.
                        MS_Server.ser.comment_Hide(MS_User.mstoken() , commentBeanList.get(groupPosition).identifier).enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                // Both an HTTP status under 400 and a body ms_code of 1000 are
                                // required before anything changes locally. Any other result
                                // leaves the sheet open and the list untouched.
                                if (response.code() < 400 ) {
                                    JsonObject j = response.body();
                                    if (j.get("ms_code").getAsInt() == 1000) {
                                        dialog.dismiss();
                                        // Removing by position shifts every later group up by one.
                                        // The listener is told before notifyDataSetChanged redraws
                                        // the rows.
                                        commentBeanList.remove(groupPosition);
                                        if (onCommentChangedLisener != null) onCommentChangedLisener.comment_changed();
                                        notifyDataSetChanged();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {

                            }
                        });
                    }
                });

                //取消
                countermand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only closes the sheet; nothing is sent.
                        dialog.dismiss();
                    }
                });
                //删除
                expurgate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the same auth token and the same response checks as the hide
                        // request. On success the comment leaves the list the same way.
                        MS_Server.ser.delete_Comment(MS_User.mstoken() , commentBeanList.get(groupPosition).identifier).enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                if (response.code() <400) {
                                    JsonObject j = response.body();
                                    if (j.get("ms_code").getAsInt() == 1000) {
                                        dialog.dismiss();
                                        commentBeanList.remove(groupPosition);
                                        if (onCommentChangedLisener != null) onCommentChangedLisener.comment_changed();
                                        notifyDataSetChanged();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {

                            }
                        });
                    }
                });
                // The sheet is shown only after every row's visibility and listener are set.
                dialog.show();
            }
        });

        // The same (possibly recycled) view is returned, now bound to this group position.
        return view;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean b, View view, ViewGroup viewGroup) {
        // Same holder reuse as group rows, but with the reply layout and its own holder type.
        ChidHolder chidHolder = null;
        if (null == view) {
            view = LayoutInflater.from(mContext).inflate(R.layout.layout_comment_xitem, viewGroup, false);
            chidHolder = new ChidHolder(view);
            view.setTag(chidHolder);
        } else {
            chidHolder = (ChidHolder) view.getTag();
        }
        // Every field is read through group then child position, so the reply must still exist at
        // these indexes when the row binds.
        chidHolder.tvx_name.setText(commentBeanList.get(groupPosition).replys.get(childPosition).user.name);
        // Loads the avatar the same way as group rows: same host prefix, placeholder and no disk
        // cache.
        Glide.with(mContext)
                .load("https://www.images.example" + commentBeanList.get(groupPosition).replys.get(childPosition).user.avatar)
                .apply(new RequestOptions()
                        .placeholder(R.mipmap.momebts_image_placeholder_def)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .centerCrop())
                .into(chidHolder.commentx_item_icon);
        //子评论的头像点击事件
        chidHolder.commentx_item_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same profile routing as group avatars, keyed on the reply author's identifier.
                Class className = commentBeanList.get(groupPosition).replys.get(childPosition).user.identifier.equals(MS_User.currend_user.identifier) ? MS_UserInfo_Activity.class : MS_Person_Activity.class;
                Intent intent = new Intent(mContext, className);
                intent.putExtra("id" , commentBeanList.get(groupPosition).replys.get(childPosition).user.identifier);
                mContext.startActivity(intent);
            }
        });
        // The reply author gets the same badge rule as top-level authors: exact match with
        // identifierBlog.
        if (commentBeanList.get(groupPosition).replys.get(childPosition).user.identifier.equals(identifierBlog)) {
            chidHolder.xmy_user.setVisibility(View.VISIBLE);
        }else {
            chidHolder.xmy_user.setVisibility(View.GONE);
        }
        chidHolder.tvx_number.setText("" + commentBeanList.get(groupPosition).replys.get(childPosition).likers.size());
        // Reply text is the reply prefix, the target user's name, a colon, then the content. For
        // example, to_user "Ann" and content "ok" render as 回复Ann:ok.
        chidHolder.tvx_content.setText("回复" + commentBeanList.get(groupPosition).replys.get(childPosition).to_user.name + ":" + commentBeanList.get(groupPosition).replys.get(childPosition).content);
        chidHolder.tvx_time.setText(TimeUtil.switchCreateTime(commentBeanList.get(groupPosition).replys.get(childPosition).created_at));
        //子评论点赞的状态
        int index = commentBeanList.get(groupPosition).replys.get(childPosition).likers.indexOf(MS_User.currend_user.identifier);
        // Same rule as group rows: a non-negative index of the current user in likers selects the
        // filled icon.
        chidHolder.commentx_dianzan.setImageResource((index < 0) ? R.mipmap.post_icons_awesome_def : R.mipmap.tick_icons_awesome_sel);
        //子评论的点赞状态
        final ChidHolder finalChidHolder = chidHolder;
        chidHolder.commentx_dianzan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // put_Like is the same endpoint used for top-level comments, called with the
                // reply's identifier.
                MS_Server.ser.put_Like(MS_User.mstoken() , commentBeanList.get(groupPosition).replys.get(childPosition).identifier).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (Utils.success(response)) {
                            JsonObject r = response.body();
                            List<String> likers = new Gson().fromJson(r.get("ms_content").getAsJsonObject().get("likers").getAsJsonArray() , new TypeToken<List<String>>(){}.getType());
                            // Replaces only this reply's likers with the server's list, then
                            // refreshes the count and icon on the captured holder.
                            commentBeanList.get(groupPosition).replys.get(childPosition).likers = (ArrayList<String>) likers;
                            finalChidHolder.tvx_number.setText("" + commentBeanList.get(groupPosition).replys.get(childPosition).likers.size());
                            //获取点赞的状态
                            int myLikeIndex = commentBeanList.get(groupPosition).replys.get(childPosition).likers.indexOf(MS_User.currend_user.identifier);
                            finalChidHolder.commentx_dianzan.setImageResource((myLikeIndex < 0) ? R.mipmap.post_icons_awesome_def : R.mipmap.tick_icons_awesome_sel);
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                    }
                });
            }
        });


        //子评论的操作菜单
        chidHolder.replys_user_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the same action sheet as for group rows, replacing the shared dialog
                // field.
                dialog = new BottomSheetDialog(mContext, R.style.BottomSheetEdit);
                View dialog_view = LayoutInflater.from(mContext).inflate(R.layout.layout_comment_set, null);
                LinearLayout report = dialog_view.findViewById(R.id.lin_report);
                LinearLayout expurgate = dialog_view.findViewById(R.id.lin_expurgate);
                LinearLayout shield = dialog_view.findViewById(R.id.lin_shield);
                Button countermand = dialog_view.findViewById(R.id.bu_countermand);
                dialog.setContentView(dialog_view);
                View parent = (View) dialog_view.getParent();
                BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
                // Same unspecified-measure step, so the peek height fits the whole menu.
                dialog_view.measure(0,0);
                behavior.setPeekHeight(dialog_view.getMeasuredHeight());
                //判断是否是当前用户的评论
                shield.setVisibility(commentBeanList.get(groupPosition).replys.get(childPosition).identifier.indexOf(MS_User.currend_user.identifier) == 0 ? View.GONE : View.VISIBLE);
                // Ownership uses the same starts-with test on the reply's identifier, which
                // decides between shield and report or delete alone.
                report.setVisibility(commentBeanList.get(groupPosition).replys.get(childPosition).identifier.indexOf(MS_User.currend_user.identifier) == 0 ? View.GONE : View.VISIBLE);
                expurgate.setVisibility(commentBeanList.get(groupPosition).replys.get(childPosition).identifier.indexOf(MS_User.currend_user.identifier) == 0 ? View.VISIBLE : View.GONE);
                //屏蔽
                shield.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hides the reply with the same token and response checks as hiding a
                        // top-level comment.
                        MS_Server.ser.comment_Hide(MS_User.mstoken() , commentBeanList.get(groupPosition).replys.get(childPosition).identifier).enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                if (response.code() < 400 ) {
                                    JsonObject j = response.body();
                                    if (j.get("ms_code").getAsInt() == 1000) {
                                        dialog.dismiss();
                                        // Removes only the reply from its parent's list. Child
                                        // positions after it shift down by one, and the group
                                        // count stays the same.
                                        commentBeanList.get(groupPosition).replys.remove(childPosition);
                                        if (onCommentChangedLisener != null) onCommentChangedLisener.comment_changed();
                                        notifyDataSetChanged();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {

                            }
                        });
                    }
                });

                //取消
                countermand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                //删除
                expurgate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deleting a reply follows the hide path exactly, differing only in the
                        // endpoint called.
                        MS_Server.ser.delete_Comment(MS_User.mstoken() , commentBeanList.get(groupPosition).replys.get(childPosition).identifier).enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                if (response.code() < 400 ) {
                                    JsonObject j = response.body();
                                    if (j.get("ms_code").getAsInt() == 1000) {
                                        dialog.dismiss();
                                        // Same local removal as hiding, so a deleted reply
                                        // disappears without reloading the list.
                                        commentBeanList.get(groupPosition).replys.remove(childPosition);
                                        if (onCommentChangedLisener != null) onCommentChangedLisener.comment_changed();
                                        notifyDataSetChanged();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {

                            }
                        });
                    }
                });
                // Shown only after all options are configured.
                dialog.show();
            }
        });

        return view;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        // Returning true lets child rows receive click and selection events from the list.
        return true;
    }

    /**
     * Caches the group row's subviews so findViewById runs only once per inflated row.
     */
    private class GroupHolder {
        private RoundedImageView comment_item_icon;
        private TextView tv_content;
        private TextView tv_name;
        private TextView tv_number;
        private TextView tv_time;
        private ImageView my_user;
        private ImageView commentxs_dianzan;
        private ImageView relays_left_dian;

        public GroupHolder(View itemView) {
            comment_item_icon = itemView.findViewById(R.id.commern_user_icon);
            tv_content = itemView.findViewById(R.id.commeent_content);
            tv_name = itemView.findViewById(R.id.comment_user_name);
            tv_time = itemView.findViewById(R.id.comment_user_data);
            my_user = itemView.findViewById(R.id.user_my);
            tv_number = itemView.findViewById(R.id.comment_number);
            commentxs_dianzan = itemView.findViewById(R.id.comments_dianzan);
            relays_left_dian = itemView.findViewById(R.id.relays_left_dian);
        }
    }

    /**
     * Reply-row counterpart of GroupHolder, holding the reply layout's view ids.
     */
    private class ChidHolder {
        private RoundedImageView commentx_item_icon;
        private TextView tvx_content;
        private TextView tvx_name;
        private TextView tvx_number;
        private TextView tvx_time;
        private ImageView xmy_user;
        private ImageView commentx_dianzan;
        private ImageView replys_user_left;

        public ChidHolder(View itemView) {
            commentx_item_icon = itemView.findViewById(R.id.commernx_user_icon);
            tvx_content = itemView.findViewById(R.id.commeentx_content);
            tvx_name = itemView.findViewById(R.id.commentx_user_name);
            tvx_time = itemView.findViewById(R.id.commentx_user_data);
            xmy_user = itemView.findViewById(R.id.xuser_my);
            tvx_number = itemView.findViewById(R.id.commentx_number);
            commentx_dianzan = itemView.findViewById(R.id.commentx_dianzan);
            replys_user_left = itemView.findViewById(R.id.replys_user_left);
        }
    }

    //添加评论
    public void addTheCommentData(MS_Comment commentBean) {
        // A null comment throws IllegalArgumentException at once, before the list or the view
        // changes.
        if (null == commentBean) {
            throw new IllegalArgumentException("评论数据为空!");
        }
        // Appended at the end, so the new comment becomes the last group, and the redraw shows it
        // straight away.
        commentBeanList.add(commentBean);
        notifyDataSetChanged();
    }

    //添加回复
    public void addTheReplyData(MS_Comment commentBean, int commentPosition) {
        // A null reply is rejected with IllegalArgumentException before anything is read from the
        // list.
        if (null == commentBean) {
            throw new IllegalArgumentException("回复数据为空!");
        }
        if (commentBeanList.get(commentPosition).content == null){
            //没有评论
            List<MS_Comment> list = new ArrayList<>();
            list.add(commentBean);
        }
        notifyDataSetChanged();
    }


    /**
     * Called after a comment or reply is hidden or deleted, once the item has left the list and
     * before the list redraws.
     */
    public interface OnCommentChangedLisener {
        void comment_changed();
    }
}
