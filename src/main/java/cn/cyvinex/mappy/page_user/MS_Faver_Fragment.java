/*
 * Shows the current user's favorited posts as a two-column staggered grid of cards and pages
 * through them from the server. initView builds the adapter, wires load-more and item taps, then
 * fetches page 1. down_load_datas is the one fetch path for both refresh and load-more, and the
 * two share page_number. reload_data scrolls to the top and fetches page 1 again. Each card's
 * heart toggles the favorite on the server and replaces that post's favorites list with the one in
 * the reply.
 */
package cn.cyvinex.mappy.page_user;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseFragment;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Blog_Detail_Activity;
import cn.cyvinex.mappy.utils.ScreenUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Faver_Fragment extends MS_BaseFragment {
    /**
     * Next page that load-more asks for. It is set to the requested page on success, then
     * incremented after a non-empty page, so a successful refresh that returns items leaves it at
     * 2.
     */
    private int page_number = 1;
    private MAdapter adapter;
    private RecyclerView recyclerView;

    @Override
    protected int setRootView() {
        return R.layout.ms_recycler_layout;
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState) {
        recyclerView = $(R.id.ms_title_recycler_view);
        adapter = new MAdapter(activity, R.layout.ms_blog_card_m_layout);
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
        // Load-more is bound to this RecyclerView and fetches page_number without resetting it.
        adapter.setOnLoadMoreListener(() -> down_load_datas(false), recyclerView);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                MS_Publish publish = (MS_Publish) adapter.getItem(position);
                if (publish != null) {
                    // When the detail screen reports a change, the whole list is redrawn so every
                    // card rebinds from its current MS_Publish object.
                    MS_Blog_Detail_Activity.show(activity, publish, new MS_Blog_Detail_Activity.OnDataChangeListener() {
                        @Override
                        public void onDataChanged(MS_Publish publish) {
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onDataDelete(MS_Publish publish) {

                        }
                    });
                }
            }
        });

        // Two columns, matching the half-screen item_width that MAdapter uses for card sizing.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));//布局管理器
        recyclerView.setAdapter(adapter);
        down_load_datas(true);
    }
    //获取数据+刷新
    private void down_load_datas(boolean isRefresh) {
        // A refresh asks for page 1 and replaces the list instead of appending; page_number
        // restarts at 1 only when it succeeds.
        int page = isRefresh ? 1 : page_number;
        // The reply's ms_content field must be a JSON array of posts for the parse below.
        MS_Server.ser.get_my_favorites(MS_User.mstoken(), page).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)){
                    // Example: page_number 3 and a load-more returns items, so it ends at 4. If
                    // the page is empty it stays 3. A failed call leaves it untouched, including
                    // on a refresh.
                    page_number = page;
                    JsonObject jsonObject = response.body();
                    List<MS_Publish> publish_list = new Gson().fromJson(jsonObject.get("ms_content"), new TypeToken<List<MS_Publish>>(){}.getType());
                    // An empty page ends load-more and does not advance the page. On a refresh
                    // that comes back empty, the list shown is cleared.
                    if ( publish_list.size() == 0 ) {
                        if (isRefresh)
                            adapter.setNewData(publish_list);
                        adapter.loadMoreEnd();
                    }
                    else{
                        if (isRefresh) {
                            adapter.setNewData(publish_list);
                            adapter.loadMoreComplete();
                        }else {
                            adapter.addData(publish_list);
                            adapter.loadMoreComplete();
                        }
                        page_number ++;
                        // Schedules a second full redraw 200 ms later on the looper of the thread
                        // running this callback.
                        new Handler().postDelayed(() -> adapter.notifyDataSetChanged(), 200);
                    }

                }else {
                    // A non-success reply and a failed call both mark load-more as failed, so the
                    // fail view is shown. On a refresh the list already shown is kept.
                    adapter.loadMoreFail();
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                adapter.loadMoreFail();
            }
        });
    }


    @Override
    public void reload_data() {
        super.reload_data();
        // recyclerView is null until initView has run, so a reload before then does nothing.
        if (recyclerView != null){
            recyclerView.smoothScrollToPosition(0);
            down_load_datas(true);
        }
    }

    class MAdapter extends BaseQuickAdapter<MS_Publish, BaseViewHolder>{
        /**
         * Width of one grid column in pixels, half the screen width.
         */
        private int item_width;
        private Context context;
        public MAdapter(Context context, int layoutResId) {
            super(layoutResId);
            this.context = context;
            item_width = ScreenUtil.getScreenWidth(context)/2;
        }
        @Override
        protected void convert(BaseViewHolder helper, MS_Publish item) {
            helper.itemView.setTag(item);
            View backView          = helper.itemView.findViewById(R.id.ms_blog_carc_m_backview);
            ImageView imageView     = helper.itemView.findViewById(R.id.ms_blog_carc_m_image);
            TextView firtext        = helper.itemView.findViewById(R.id.ms_blog_carc_m_first_text);
            TextView remark         = helper.itemView.findViewById(R.id.ms_blog_carc_m_remark);
            TextView buildText      = helper.itemView.findViewById(R.id.ms_blog_carc_m_build);
            ImageView avatarImage   = helper.itemView.findViewById(R.id.ms_blog_carc_m_avatar);
            TextView usernameView   = helper.itemView.findViewById(R.id.ms_blog_carc_m_username);
            ImageView faver         = helper.itemView.findViewById(R.id.ms_blog_carc_m_faver);

            // Card width is the column width minus 16dp plus one pixel. Example: a 1080 px screen
            // at density 3 gives 540 − 48 + 1 = 493.
            int mac_width = item_width - Utils.dip2px(context, 16) + 1;
            backView.getLayoutParams().width = mac_width;
            imageView.getLayoutParams().width = mac_width;

            // The image branch is taken only when the first preview has positive width plus
            // height; otherwise the card falls back to the audio icon or text.
            if (item.previews != null && item.previews.size() > 0 && item.previews.get(0).width + item.previews.get(0).height > 0){
                firtext.setVisibility(View.GONE);
                remark.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);

                if (item.previews.get(0).height > item.previews.get(0).width){
                    // A portrait preview keeps its aspect ratio at card width. Example: 493 wide
                    // with a 600×900 preview gives 739. A 600×1500 preview exceeds twice the
                    // width, so it is capped at 986. A zero width with a positive height also
                    // lands on the cap.
                    imageView.getLayoutParams().height = (int) (mac_width * (item.previews.get(0).height * 1f / item.previews.get(0).width));
                    if (item.previews.get(0).height > item.previews.get(0).width * 2){
                        imageView.getLayoutParams().height = mac_width * 2;
                    }
                    imageView.setScaleType(ImageView.ScaleType.FIT_START);
                }else{
                    // Landscape or square previews get a square box and are cropped to fill it.
                    imageView.getLayoutParams().height = mac_width;
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                // The preview path from the post is appended to the fixed server base address.
                Glide.with(mContext).load("https://www.server.example" + item.previews.get(0).p_url).into(imageView);
            }else {
                // With no usable preview the box is square. Audio posts show a fixed voice icon
                // and all others show the remark text.
                imageView.getLayoutParams().height = mac_width;
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (item.file_type != null && item.file_type.equals("audio")){
                    imageView.setVisibility(View.VISIBLE);
                    firtext.setVisibility(View.GONE);
                    remark.setVisibility(View.GONE);

                    // Cancels any Glide load still bound to this recycled view, so it can't
                    // replace the icon set next.
                    Glide.with(mContext).clear(imageView);
                    imageView.setImageResource(R.mipmap.personal_button_myvoice_def);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                }else{
                    imageView.setVisibility(View.GONE);
                    firtext.setVisibility(View.VISIBLE);
                    remark.setVisibility(View.VISIBLE);
                    // The first character of the remark is shown large; an empty or missing remark
                    // shows "N" and clears the remark text.
                    if (item.remark != null && item.remark.length() > 0){
                        firtext.setText("" + item.remark.charAt(0));
                        remark.setText(item.remark);
                    } else {
                        firtext.setText("N");
                        remark.setText("");
                    }
                }
            }
            buildText.setText(item.build == null?"":item.build);
            // item.user must be non-null; only a null name is handled.
            usernameView.setText(item.user.name != null?item.user.name:"");
            Glide.with(context).load("https://www.server.example" + item.user.avatar).apply(new RequestOptions().centerCrop()).into(avatarImage);
            // The heart is selected when the current user's identifier is in item.favorites, which
            // must be non-null.
            faver.setSelected(item.favorites.indexOf(MS_User.currend_user.identifier) >= 0);
            faver.setOnClickListener(v ->
                MS_Server.ser.put_favorites(MS_User.mstoken(), item.identifier).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (Utils.success(response)){
                            JsonObject jsonObject = response.body();
                            // The favorites list from the reply's ms_content replaces the post's
                            // list, and the redraw updates the heart. A failed call changes
                            // nothing.
                            item.favorites = new Gson().fromJson(jsonObject.get("ms_content").getAsJsonObject().get("favorites"), new TypeToken<List<String>>(){}.getType());
                            notifyDataSetChanged();
                        }
                    }
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                    }
                })
            );
        }
    }
}
