/*
 * Shows the user's own posts in a three-column grid with pull-to-refresh and load-more, grouped by
 * the year and month of created_at. down_load_datas keeps every loaded post in blogs. After each
 * page it walks that whole list and stores grouping data on the posts themselves: type holds the
 * month header text, and comments_num is reused as each cell's span size. The span lookup, the
 * item decoration and MAdapter all read those fields, and the decoration finds each cell's post
 * through the view tag that convert sets. item_width is shared as well: the decoration computes it
 * and convert sizes the cells with it.
 */
package cn.cyvinex.mappy.page_user.activity;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.page_create.create_activity.MS_Publish_Blogs_Activity;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Blog_Detail_Activity;
import cn.cyvinex.mappy.utils.RoundImageView;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_My_Time_Activity extends MS_BaseActivity {

    private MS_TitleBar titleBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * Every post loaded since the last refresh. The grouping pass runs over this whole list, while
     * the adapter is handed only each new page.
     */
    private ArrayList<MS_Publish> blogs;

    private MAdapter adapter;

    /**
     * Next page for load-more; a successful non-empty refresh leaves it at 2.
     */
    private int page_number = 1;
    /**
     * Bold black 16 sp paint the decoration uses to draw month headers.
     */
    private TextPaint textPaint;

    /**
     * Produces each post's month key and header text; posts whose formatted year and month match
     * share a group. It uses the device's default locale.
     */
    private SimpleDateFormat fm = new SimpleDateFormat("yyyy年MM月");

    /**
     * Cell width in pixels, written by getItemOffsets and read by convert.
     */
    private int item_width;
    private View none;
    private View none_btn;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_my_time_activity_layout);

        titleBar = new MS_TitleBar(this)
                .set_title_text("我的时间")
                .hiden_right_btn();

        swipeRefreshLayout = $(R.id.ms_title_recycler_swip_refresh_layout);
        swipeRefreshLayout.setPadding(Utils.sp2px(context,8),0,0,0);
        recyclerView = $(R.id.ms_title_recycler_view);

        blogs = new ArrayList<>();

        textPaint = new TextPaint();
        textPaint.setTextSize(Utils.sp2px(context,16));
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);


        none = $(R.id.ms_user_mine_frag_time_none);
        // The empty-state button opens the publish screen.
        none_btn = $(v -> startActivity(new Intent(context, MS_Publish_Blogs_Activity.class)),
                R.id.ms_user_mine_frag_time_none_btn);

    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);

        adapter = new MAdapter(R.layout.ms_blog_card_s_layout);
        // The custom footer's loading, fail and end views are switched by loadMoreComplete,
        // loadMoreFail and loadMoreEnd below.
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
        // Load-more requests page page_number.
        adapter.setOnLoadMoreListener(() -> down_load_datas(false), recyclerView);
        adapter.setSpanSizeLookup(new BaseQuickAdapter.SpanSizeLookup() {
            @Override
            public int getSpanSize(GridLayoutManager gridLayoutManager, int p) {
                // Returns the span the grouping pass stored in comments_num. That is 1 for most
                // cells, and 2 or 3 for a month's last cell when its row would otherwise be short.
                return adapter.getItem(p).comments_num;
            }
        });
        // Three spans per row, which the row-padding rule in down_load_datas assumes.
        recyclerView.setLayoutManager(new GridLayoutManager(this,3));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);

                // Draws each visible cell's type text 25 px from the left and 25 px above the
                // cell, inside the 100 px top gap set below. An empty type draws nothing visible,
                // and views with no post tag are skipped.
                for (int index = 0;index < parent.getChildCount();index++){
                    View view = parent.getChildAt(index);
                    MS_Publish publish = (MS_Publish) view.getTag();
                    if (publish != null && publish.type != null){
                        c.drawText(publish.type,25,view.getY() - 25,textPaint);
                    }
                }
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                // Example: a 1080 px wide list where dip2px gives 60 px for 20 dp yields (1080 -
                // 60) / 3 = 340 px.
                item_width = (parent.getWidth() - Utils.dip2px(context,20)) / 3;
                MS_Publish publish = (MS_Publish) view.getTag();

                if (publish == null) return;
                // Any non-null type, including the empty marker, gets the 100 px gap, so the whole
                // first row of a month sits below its header.
                if (publish.type != null){
                    outRect.set(0,100,0,20);
                } else {
                    outRect.set(0,0,0,20);
                }


            }
        });
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(() -> down_load_datas(true));

        down_load_datas(true);
    }

    /**
     * Requests one page, regroups all of blogs, then hands the new page to the adapter. A refresh
     * uses page 1 and replaces both blogs and the adapter data, and load-more uses page_number and
     * appends. An error response or failure marks load-more as failed and stops the refresh
     * spinner without touching any data.
     */
    final void down_load_datas(final boolean isRefresh){
        int page = isRefresh ? 1 : page_number;

        MS_Server.ser.get_my_blogs_list(MS_User.mstoken(),page).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)){
                    page_number = page;

                    JsonObject object = response.body();
                    Gson g = new Gson();
                    List<MS_Publish> list = g.fromJson(object.get("ms_content").getAsJsonArray(),new TypeToken<List<MS_Publish>>() {}.getType());
                    // An empty page ends load-more and stops the refresh spinner. It returns
                    // before page_number advances; on refresh it also clears the list and shows
                    // the empty-state view.
                    if (list.size() == 0) {
                        if (isRefresh) {
                            blogs.clear();
                            adapter.setNewData(list);
                            none.setVisibility(View.VISIBLE);
                        }
                        adapter.loadMoreEnd();
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }
                    if (isRefresh) blogs.clear();

                    blogs.addAll(list);

                    // Mark the first item of each month with its header and pad the previous month's last row
                    String date = "";
                    int last = 0;
                    int index_s = 1;
                    for (int i = 0;i < blogs.size();i++){
                        MS_Publish blog = blogs.get(i);
                        // Each post is reset to span 1 before padding is reapplied, so repeating
                        // the pass over blogs gives the same result.
                        blog.comments_num = 1;
                        String da = fm.format(blog.created_at);
                        if (!da.equals(date)){

                            blog.type = da;
                            date = da;
                            // The next two posts of this month get the empty marker, so they also
                            // receive the header gap.
                            last = 2;

                            if (i > 0){

                                // index_s is the previous month's post count. Example: 5 posts
                                // give r = 2, so the fifth post spans 4 - 2 = 2 and its row holds
                                // 1 + 2 columns; 4 posts give r = 1 and the last post spans 3.
                                // When r is 0 the row is already full.
                                int r = index_s % 3;
                                if (r > 0){
                                    blogs.get(i - 1).comments_num = 4 - r;
                                }
                            }
                            // Starts the count for the new month with this post.
                            index_s = 1;


                        } else {

                            if (last > 0){
                                blog.type = "";
                                last--;
                            }else {
                                // null means no top gap and no header text.
                                blog.type = null;
                            }
                            index_s += 1;
                        }
                    }


                    // The new page holds the same post objects as blogs, so the type and span
                    // values set above reach the adapter.
                    if (isRefresh){
                        adapter.setNewData(list);
                        adapter.loadMoreComplete();
                        swipeRefreshLayout.setRefreshing(false);
                    } else {

                        adapter.addData(list);
                        adapter.loadMoreComplete();

                    }
                    page_number += 1;

                    none.setVisibility(blogs.size() == 0 ? View.VISIBLE : View.GONE);

                    // Rebinding every row after 200 ms lets cells already on screen pick up
                    // changed values. One case is a previous month's last cell that gets a wider
                    // span when the next month arrives in a later page.
                    new Handler().postDelayed(() -> adapter.notifyDataSetChanged(),200);



                } else {
                    adapter.loadMoreFail();
                    swipeRefreshLayout.setRefreshing(false);
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                adapter.loadMoreFail();
                swipeRefreshLayout.setRefreshing(false);

            }
        });
    }


    class MAdapter extends BaseQuickAdapter<MS_Publish, BaseViewHolder> {

        public MAdapter(int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, MS_Publish item) {

            // The tag is how the decoration finds this cell's post.
            helper.itemView.setTag(item);
            // Deleting the post from the detail screen reloads from page 1; the change callback
            // does nothing here.
            helper.itemView.setOnClickListener(v -> MS_Blog_Detail_Activity.show(context,item.identifier,new MS_Blog_Detail_Activity.OnDataChangeListener() {
                @Override
                public void onDataChanged(MS_Publish data) {

                }

                @Override
                public void onDataDelete(MS_Publish data) {
                    down_load_datas(true);
                }
            }));

            RoundImageView imageView = helper.getView(R.id.trip_item_image);
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            // Square image sized from item_width. Example: 340 px gives a 340 × 340 image and a
            // (int) (340 * 0.7) = 238 px text tile.
            p.width = item_width;
            p.height = item_width;
            imageView.setLayoutParams(p);

            TextView indexText = helper.getView(R.id.item_text);
            p = (RelativeLayout.LayoutParams) indexText.getLayoutParams();
            p.width = (int) (item_width * 0.7);
            p.height = (int) (item_width * 0.7);
            indexText.setLayoutParams(p);

            // Three cases: an audio post with no previews shows a fixed voice icon; any other post
            // with no previews shows the first character of remark, or "N" when remark is empty; a
            // post with previews loads its first preview.
            if (item.previews == null || item.previews.size() == 0) {
                if (item.file_type != null && item.file_type.equals("audio")){
                    imageView.setVisibility(View.VISIBLE);
                    indexText.setVisibility(View.GONE);
                    // Cancels any image load left on this recycled view so it cannot replace the
                    // icon.
                    Glide.with(mContext).clear(imageView);
                    imageView.setImageResource(R.mipmap.personal_button_myvoice_def);
                } else {
                    imageView.setVisibility(View.GONE);
                    indexText.setVisibility(View.VISIBLE);
                    if (item.remark != null && item.remark.length() > 0){
                        indexText.setText("" + item.remark.charAt(0));
                    } else {
                        indexText.setText("N");
                    }

                }

            } else {
                imageView.setVisibility(View.VISIBLE);
                indexText.setVisibility(View.GONE);

                // The preview path is appended to the fixed host and center-cropped into the
                // square.
                Glide.with(mContext)
                        .load("https://www.travel-app.example" + item.previews.get(0).p_url)
                        .apply(new RequestOptions().centerCrop())
                        .into(imageView);
            }
        }
    }
}
