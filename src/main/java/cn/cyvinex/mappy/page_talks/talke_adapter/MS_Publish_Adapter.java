/*
 * Binds a list of MS_Publish posts to one of two row layouts: a post whose type is "Blog" gets the
 * blog layout, and any other type gets the travel layout. Every row builds a user title bar and an
 * action bar around views from the row. Like and favorite taps send a request and, on success,
 * replace the item's list with the list returned by the server, then refresh the whole list. Blog
 * rows also fill in topic labels, remark text, an image grid, a location line and a video marker,
 * while travel rows hand the item to a card view. show_item_detail opens the matching detail
 * screen, whose callbacks refresh the list or remove the item from it.
 */
package cn.cyvinex.mappy.page_talks.talke_adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_ActionBar;
import cn.cyvinex.mappy.ms_views.MS_Browser_Blog;
import cn.cyvinex.mappy.ms_views.MS_Nine_Image_view;
import cn.cyvinex.mappy.ms_views.MS_Travel_Card_View;
import cn.cyvinex.mappy.ms_views.MS_User_TitleBar;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Blog_Detail_Activity;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Talks_Search_topics_activity;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Travel_Detail_Activity;
import cn.cyvinex.mappy.page_talks.tallke_dialog.MS_Share_dialog;
import cn.cyvinex.mappy.page_user.activity.MS_Person_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_UserInfo_Activity;
import cn.cyvinex.mappy.root.MainActivity;
import cn.cyvinex.mappy.utils.LableFlowLayout;
import cn.cyvinex.mappy.utils.Utils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.util.MultiTypeDelegate;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Publish_Adapter extends BaseQuickAdapter<MS_Publish, BaseViewHolder> {

    private static final int TRAVEL = 888;
    private static final int BLOG = 999;

    public MS_Publish_Adapter(List<MS_Publish> data) {
        super(data);
        setMultiTypeDelegate(new MultiTypeDelegate<MS_Publish>() {
            @Override
            protected int getItemType(MS_Publish entity) {
                // A null type throws here, and every value other than "Blog", including other
                // spellings or case, is treated as a travel post.
                return entity.type.equals("Blog") ? BLOG : TRAVEL;
            }
        });
        // Each type code must be registered with a layout, so the delegate can inflate the right
        // row for the code returned above.
        getMultiTypeDelegate()
                .registerItemType(BLOG, R.layout.ms_blog_item_layout)
                .registerItemType(TRAVEL, R.layout.ms_travel_item_layout);
    }

    @Override
    protected void convert(BaseViewHolder helper, MS_Publish item) {
        // Wrappers are rebuilt on every bind because rows are recycled, and the listeners set
        // below must capture the item now being shown, not an earlier one.
        MS_User_TitleBar titleBar = new MS_User_TitleBar(mContext, helper.itemView.findViewById(R.id.ms_user_title_bar));
        titleBar.set_avatar(item.user.avatar)
                .set_name(item.user.name)
                .set_time_label(item.created_at)
                .set_avatar_click_lisener(v -> {
                    Class object_class;
                    // The signed-in user's own post opens MS_UserInfo_Activity and anyone else's
                    // opens MS_Person_Activity; both receive the poster's identifier under "id".
                    object_class = item.user.identifier.equals(MS_User.currend_user.identifier) ? MS_UserInfo_Activity.class : MS_Person_Activity.class;
                    mContext.startActivity(new Intent(mContext, object_class).putExtra("id", item.user.identifier));
                })
                .set_btn_image(R.mipmap.post_icons_dots_def)
                .set_goto_click_lisener(v -> {
                    show_item_detail(helper, item);
                });
        MS_ActionBar actionbar = new MS_ActionBar(mContext, helper.itemView.findViewById(R.id.ms_action_bar));
        actionbar
                .set_to_comment_visibal(View.GONE)
                .set_like(item.likers)
                .set_faver(item.favorites)
                .set_comment_text(item.comments_num + "")
                .set_like_lisener(v -> {
                    // The item is changed only when Utils.success accepts the response, so a
                    // failed request leaves the shown likes as they were.
                    MS_Server.ser.put_Like(MS_User.mstoken(), item.identifier)
                            .enqueue(new Callback<JsonObject>() {
                                @Override
                                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                    if (Utils.success(response)) {
                                        JsonObject body = response.body();
                                        // Reads ms_content.likers from the body as a list of
                                        // strings, and that list replaces item.likers outright
                                        // rather than being merged.
                                        ArrayList<String> likes = new Gson().fromJson(
                                                body.get("ms_content").getAsJsonObject().get("likers"),
                                        new TypeToken<List<String>>() {}.getType()
                                        );
                                        item.likers = likes;
                                        // Refreshes every row, not just this one, so the action
                                        // bar is bound again from the new likers list.
                                        notifyDataSetChanged();
                                    }
                                }

                                @Override
                                public void onFailure(Call<JsonObject> call, Throwable t) {

                                }
                            });
                })
                .set_comment_lisener(v -> show_item_detail(helper, item))
                .set_share_lisener(v -> {
                    new MS_Share_dialog(mContext, item).show();
                })
                .set_faver_lisener(v -> MS_Server.ser.put_favorites(MS_User.mstoken(), item.identifier)
                        .enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                if (Utils.success(response)) {
                                    JsonObject body = response.body();
                                    // Same pattern as the like request, but reads
                                    // ms_content.favorites and replaces item.favorites.
                                    ArrayList<String> likes = new Gson().fromJson(
                                            body.get("ms_content").getAsJsonObject().get("favorites"),
                                            new TypeToken<List<String>>() {}.getType()
                                    );
                                    item.favorites = likes;
                                    notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {

                            }
                        }))
                .set_faver_visibale(item.is_has_coord());

        // The view type set by the delegate in the constructor decides which of the two layouts'
        // views exist in this row.
        if (helper.getItemViewType() == BLOG) {

            LableFlowLayout boards_layout = helper.itemView.findViewById(R.id.ms_blog_item_topic);
            // A recycled row still holds the previous post's labels, so they are cleared before
            // new ones are added.
            boards_layout.removeAllViews();

            // Topics must not be null here; an empty list leaves the label area empty.
            for (final String s1 : item.topics) {
                ViewGroup.MarginLayoutParams mar_p1 = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
                // These margins are raw pixels, 5 on every side, not density-scaled units.
                mar_p1.setMargins(5, 5, 5, 5);
                final View inflate1 = View.inflate(mContext, R.layout.layout_lable_adapter, null);
                TextView view_item1 = inflate1.findViewById(R.id.adap_telable_item);
                view_item1.setText(s1);
                view_item1.setTag(item.topics.indexOf(s1));
                view_item1.setTag(false);

                // Tapping a label opens the topic search screen with that label's text under
                // "topic".
                view_item1.setOnClickListener(view -> mContext.startActivity(new Intent(mContext, MS_Talks_Search_topics_activity.class).putExtra("topic", s1)));

                boards_layout.addView(inflate1, mar_p1);
            }
            TextView textView = helper.itemView.findViewById(R.id.ms_blog_item_remark);
            // The remark is hidden when it is null or empty, so no blank line takes space in the
            // row.
            textView.setVisibility(item.remark != null && item.remark.length() != 0 ? View.VISIBLE : View.GONE);
            textView.setText(item.remark);

            // Long remarks are cut to three lines ending in an ellipsis; the full text is reached
            // by tapping through to the detail screen.
            textView.setMaxLines(3);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setOnClickListener(v -> show_item_detail(helper, item));

            MS_Nine_Image_view blog_item = helper.itemView.findViewById(R.id.ms_blog_item_9_image_view);
            FrameLayout audio_music = helper.itemView.findViewById(R.id.ms_blog_item_audio_view);

            // The grid is shown only when the post has files; otherwise it is hidden and its
            // listener cleared, so a recycled row cannot open the previous post's images.
            if (item.files != null && item.files.size() > 0) {
                blog_item.setVisibility(View.VISIBLE);
                blog_item.setData(item);
                blog_item.setOnItemClickLisener(new MS_Nine_Image_view.OnItemClickLisener() {
                    @Override
                    public void item_click(View v, int position) {
                        // The viewer opens at the tapped image's position, and any change made
                        // there refreshes the list.
                        MS_Browser_Blog.instance(mContext, v, item)
                                .setOnDataChangeLisener(new MS_Browser_Blog.OnDataChangeLisener() {
                                    @Override
                                    public void onChanged() {
                                        notifyDataSetChanged();
                                    }
                                })
                                .show(position);
                    }
                });

            } else {
                blog_item.setVisibility(View.GONE);
                blog_item.setOnItemClickLisener(null);
            }
            TextView location_text = helper.itemView.findViewById(R.id.ms_blog_item_location_text);
            // The location line appears only when the post has coordinates and a non-empty build
            // name; tapping it moves the main map to this post.
            location_text.setVisibility(item.is_has_coord() && item.build != null && item.build.length() > 0 ? View.VISIBLE : View.GONE);
            location_text.setText(item.build);

            location_text.setOnClickListener(v -> MainActivity.locaed_to_map(item));

            TextView textView1 = helper.itemView.findViewById(R.id.ms_blog_item_travel_text);
            // The travel line is always hidden in blog rows.
            textView1.setVisibility(View.GONE);
            ImageView ntn = helper.itemView.findViewById(R.id.ms_blog_item_play_ntn);
            // The play marker shows only when file_type is exactly "video"; a null file_type hides
            // it.
            ntn.setVisibility(item.file_type != null && item.file_type.equals("video") ? View.VISIBLE : View.GONE);


        } else if (helper.getItemViewType() == TRAVEL) {
            // Travel rows delegate all content to the card view, and a tap on the card opens the
            // travel detail screen.
            MS_Travel_Card_View travel_vieew = helper.itemView.findViewById(R.id.ms_travel_card);
            travel_vieew.set_data(item);
            travel_vieew.setOnClickListener(v -> show_item_detail(helper, item));

        }

    }

    /**
     * Chooses the detail screen from the row's view type, not from item.type. Only the blog screen
     * reports deletion, which removes the post from the adapter's data before refreshing.
     */
    private void show_item_detail(BaseViewHolder helper, MS_Publish item) {
        if (helper.getItemViewType() == BLOG) {
            MS_Blog_Detail_Activity.show(mContext, item, new MS_Blog_Detail_Activity.OnDataChangeListener() {
                @Override
                public void onDataChanged(MS_Publish data) {
                    notifyDataSetChanged();
                }
                @Override
                public void onDataDelete(MS_Publish data) {
                    // Removes the first element equal to the returned post; if none matches, the
                    // list is unchanged and only a refresh happens.
                    getData().remove(data);
                    notifyDataSetChanged();
                }

            });
        } else if (helper.getItemViewType() == TRAVEL) {
            MS_Travel_Detail_Activity.show(mContext, item, new MS_Travel_Detail_Activity.OnDataChangeListener() {
                @Override
                public void onDataChanged(MS_Publish data) {
                    notifyDataSetChanged();
                }
            });
        }
    }


}
