/*
 * Shows the signed-in user's posts in a three-column grid grouped under month labels, so they can
 * be picked for a travel. get_my_blogs fetches pages from the server, appends them to blogs and
 * marks each post's month header and column span, and the adapter binds them. Tapping a card adds
 * it to or removes it from travel.blogs. Selection order is stored in each post's hot_value and
 * shown as a number badge. The item decoration draws the month labels and sizes the cells.
 */
package cn.cyvinex.mappy.page_create.create_dialog;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_User;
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

/**
 * Dialog that lists posts for selection next to a map; it relies on the base class for travel,
 * rootView, activity, inti_map and update_map.
 */
public class MS_Travel_item_Dialog extends MS_Travel_Creator_Base_Dialog {
    private View no_item;
    private RecyclerView recyclerView;
    private MAdapter adapter;
    /**
     * Next page to request for load-more; it is 2 after a successful refresh and goes up by one
     * after each non-empty page.
     */
    private int page_number;
    /**
     * Cell width in pixels, set by the item decoration during layout and read in convert; it stays
     * 0 until the first layout pass.
     */
    private int item_width;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Card adapter that binds a post to a square preview, a text fallback or an audio icon, with a
     * badge giving its selection order.
     */
    class MAdapter extends BaseQuickAdapter<MS_Publish, BaseViewHolder> {

        public MAdapter(int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, MS_Publish item) {

            // The decoration reads this tag to find each child's month label and header spacing.
            helper.itemView.setTag(item);

            RoundImageView iv = helper.getView(R.id.trip_item_image);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
            lp.width = item_width;
            lp.height = item_width;
            iv.setLayoutParams(lp);
            TextView tv = helper.getView(R.id.item_text);
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) tv.getLayoutParams();
            lp1.width = (int) (item_width * 0.7);
            lp1.height = (int) (item_width * 0.7);
            tv.setLayoutParams(lp1);
            TextView tv1 = helper.getView(R.id.item_image_chx);
            // Posts with no preview show an audio icon if their file type is audio, and otherwise
            // the first character of their remark.
            if (item.previews == null || item.previews.size() == 0) {
                if (item.file_type != null && item.file_type.equals("audio")) {
                    tv.setVisibility(View.GONE);
                    iv.setVisibility(View.VISIBLE);
                    // Clearing Glide first stops a pending image load on this recycled view from
                    // replacing the static icon.
                    Glide.with(mContext).clear(iv);
                    iv.setImageResource(R.mipmap.personal_button_myvoice_def);
                } else {
                    iv.setVisibility(View.GONE);
                    tv.setVisibility(View.VISIBLE);
                    // An empty or null remark falls back to the letter N.
                    if (item.remark != null && item.remark.length() > 0) {
                        tv.setText(item.remark.charAt(0) + "");
                    } else {
                        tv.setText("N");
                    }
                }
            } else {
                iv.setVisibility(View.VISIBLE);
                tv.setVisibility(View.GONE);
                Glide.with(mContext).load("https://www.sample-host.example" + item.previews.get(0).p_url)
                        .apply(new RequestOptions().centerCrop())
                        .into(iv);
            }

            // hot_value holds a 1-based position in travel.blogs, or 0 when the post is not
            // selected, so only selected cards show a number.
            if (item.hot_value > 0) {
                tv1.setVisibility(View.VISIBLE);
                tv1.setText((int) item.hot_value + "");
            } else {
                tv1.setVisibility(View.INVISIBLE);
                tv1.setText("");
            }

            // The tap toggles membership, so a second tap on a selected card deselects it.
            helper.itemView.setOnClickListener(v -> {
                if (travel.blogs.indexOf(item) < 0) travel.blogs.add(item);
                else travel.blogs.remove(item);

                // Every loaded post is renumbered, so removing the 2nd of three selections turns
                // the old 3rd into 2.
                for (MS_Publish blog : blogs) blog.hot_value = travel.blogs.indexOf(blog) + 1;
                update_map();

                // A full rebind is needed because one tap can change the badge on many cards.
                notifyDataSetChanged();
            });
        }

    }

    /**
     * Month key used for grouping; posts whose created_at formats to the same year and month share
     * a header.
     */
    private SimpleDateFormat fm = new SimpleDateFormat("yyyy年MM月");
    private List<MS_Publish> blogs = new ArrayList<>();
    /**
     * Bold black 16sp paint used to draw the month labels in the decoration.
     */
    private TextPaint textPaint = new TextPaint();

    public MS_Travel_item_Dialog(Activity activity, MS_Publish travel, boolean leader) {
        super(activity, travel, leader);
        textPaint.setTextSize(Utils.sp2px(activity, 16));
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutInflater.from(activity).inflate(R.layout.dialog_trip_item, null));

        recyclerView = rootView.findViewById(R.id.ms_travel_select_blog_dialog_recycler_view);
        swipeRefreshLayout = rootView.findViewById(R.id.ms_travel_select_blog_dialog_swipe_refresh_layout);

        setViewLocation();
        no_item = rootView.findViewById(R.id.ms_travel_select_blog_dialog_no_item);

        adapter = new MAdapter(R.layout.ms_blog_card_s_layout);
        adapter.setLoadMoreView(new LoadMoreView() {
            @Override
            public int getLayoutId() {
                return R.layout.ms_recycler_load_more;
            }

            protected int getLoadingViewId() {
                return R.id.load_more_loading_view;
            }

            protected int getLoadFailViewId() {
                return R.id.load_more_load_fail_view;
            }

            protected int getLoadEndViewId() {
                return R.id.load_more_load_end_view;
            }
        });
        // Load-more requests the stored page_number rather than restarting from page 1.
        adapter.setOnLoadMoreListener(() -> get_my_blogs(false), recyclerView);
        adapter.setSpanSizeLookup(new BaseQuickAdapter.SpanSizeLookup() {
            @Override
            public int getSpanSize(GridLayoutManager gridLayoutManager, int position) {
                // comments_num holds a layout span here, computed in get_my_blogs, and not a
                // comment count.
                return adapter.getItem(position).comments_num;
            }
        });

        recyclerView.setLayoutManager(new GridLayoutManager(activity, 3));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            /**
             * 绘制月份标题
             */
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state){
                super.onDraw(c, parent, state);
                // Draws a month label 25px above any visible card whose type is non-null, inside
                // the 100px top offset set below.
                for(int i = 0; i < parent.getChildCount(); i++){
                    View view = parent.getChildAt(i);
                    MS_Publish tag = (MS_Publish) view.getTag();
                    if (tag != null && tag.type != null) c.drawText(tag.type, 25, view.getY() - 25, textPaint);
                }
            }

            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Cell width is a third of the grid after 20dp is taken off, e.g. (1080 - 60) / 3
                // = 340px at 3x density.
                item_width = (parent.getWidth() - Utils.dip2px(activity, 20)) / 3;

                MS_Publish item = (MS_Publish) view.getTag();
                if (item == null) return;
                // A non-null type covers the month's first card and the next two cards, so the
                // whole first row gets header space. Only the first card's non-empty label is
                // drawn; the others get an empty label.
                if (item.type != null) outRect.set(0, 100, 0, 20);
                else outRect.set(0, 0, 0,
                        20);
            }
        });
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout.setOnRefreshListener(() -> get_my_blogs(true));

        rootView.findViewById(R.id.ms_travel_select_blog_dialog_goback).setOnClickListener(v -> dismiss());

        inti_map(rootView.findViewById(R.id.ms_travel_select_blog_dialog_map), savedInstanceState);

        // Loads the first page once the views and map are set up.
        get_my_blogs(true);
    }

    private void get_my_blogs(boolean is_refresh) {
        // A refresh always asks for page 1; on success the stored page_number is reset from it.
        int page = is_refresh ? 1 : page_number;

        MS_Server.ser.get_blogs_for_create_travel(MS_User.mstoken(), page).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)) {
                    // Recorded before the empty check, so an empty page leaves page_number at the
                    // page just asked for.
                    page_number = page;
                    JsonObject r = response.body();
                    Gson gson = new Gson();
                    List<MS_Publish> datas = gson.fromJson(r.get("ms_content").getAsJsonArray(), new TypeToken<List<MS_Publish>>(){}.getType());

                    // An empty page ends load-more. The empty view appears only if the adapter has
                    // no data at all.
                    if (datas.size() == 0) {
                        adapter.loadMoreEnd();
                        swipeRefreshLayout.setRefreshing(false);
                        // adapter.getData() is read here rather than blogs to decide whether
                        // anything is shown.
                        no_item.setVisibility(adapter.getData().size() == 0 ? View.VISIBLE : View.GONE);
                        return;
                    }
                    // The layout pass below runs over all of blogs, not just the new page, so
                    // spans and headers stay right across page boundaries.
                    if (is_refresh) blogs.clear();
                    blogs.addAll(datas);

                    String current_time = "";
                    int next_save_space = 0;
                    int number_in_line = 1;
                    for (int i = 0; i < blogs.size(); i++) {
                        MS_Publish blog = blogs.get(i);
                        // Each card spans one column by default; only the last card of a month may
                        // get a wider span.
                        blog.comments_num = 1;

                        String time = fm.format(blog.created_at);
                        // A new month starts a new row. With 3 columns, if the previous month
                        // ended with 5 cards, 5 % 3 = 2 and its last card gets span 4 - 2 = 2,
                        // which fills the row. With 4 cards, 4 % 3 = 1 gives span 3. With 6 cards,
                        // 6 % 3 = 0 and nothing changes.
                        if (!time.equals(current_time)) {
                            blog.type = current_time = time;
                            if (i > 0) {
                                int last_num = number_in_line % 3;
                                if (last_num > 0) blogs.get(i - 1).comments_num = (4 - last_num);
                            }
                            number_in_line = 1;
                            next_save_space = 2;
                        } else {
                            // The two cards after a month's first card get an empty label, so they
                            // share its header offset in the same row. Later cards get null and no
                            // header space.
                            if (next_save_space > 0) {
                                blog.type = "";
                                next_save_space--;
                            } else blog.type = null;
                            number_in_line++;
                        }
                        // Restores each post's selection order from travel.blogs.
                        blog.hot_value = travel.blogs.indexOf(blog) + 1;
                    }
                    update_map();
                    no_item.setVisibility(View.GONE);

                    // The adapter is given only the new page. The shared MS_Publish objects carry
                    // the spans and labels set above.
                    if (is_refresh) {
                        adapter.setNewData(datas);
                        adapter.loadMoreComplete();
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        adapter.addData(datas);
                        adapter.loadMoreComplete();
                    }
                    // After a refresh this gives 2, so the next load-more asks for page 2.
                    page_number++;

                    // The delayed rebind lets convert pick up the item_width that getItemOffsets
                    // computed during the layout pass.
                    new Handler().postDelayed(() -> adapter.notifyDataSetChanged(), 200L);
                } else {
                    // Failure keeps the loaded data and page_number, so a retry asks for the same
                    // page again.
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
}
