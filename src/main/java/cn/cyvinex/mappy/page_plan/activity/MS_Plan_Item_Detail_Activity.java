/*
 * Shows one plan item: its location, building, address, remark, quote and icon come from the
 * launching intent and fill a header, and below it a two-column staggered grid lists publications
 * the server returns for that location, page by page. initData fills the fields and initView binds
 * the views, and setData needs both done first because it copies the fields into the views, wires
 * the adapter, pull-to-refresh and load-more, then starts the first load. down_load_datas serves
 * both refresh and paging, sharing page_number between them. The nested adapter sizes each card
 * from the screen width and the preview's aspect ratio, and updates favorites through the server.
 */
package cn.cyvinex.mappy.page_plan.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_PlanItem;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_Browser_Blog;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.utils.ScreenUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.donkingliang.consecutivescroller.ConsecutiveScrollerLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Plan_Item_Detail_Activity extends MS_BaseActivity {

    public static final int ITEM_DETAIL_BACK = 0X0ffa;

    private MAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;

    /**
     * Next page to request when paging; it is advanced only after a successful non-empty page.
     */
    private int page_number = 1;
    private MS_TitleBar titleBar;

    /**
     * lon and lat default to 0.0 when absent, and coordinates near zero make down_load_datas skip
     * loading.
     */
    private double lon;
    private double lat;
    private String build;
    /**
     * Passed to the server query unchanged and may be null.
     */
    private  String quote;
    private String address;
    /**
     * Drawable resource id derived from the bundle's string icon id; it stays 0 when the intent
     * carries no bundle.
     */
    private int icon_id;
    private String remark;

    private TextView build_text;
    private TextView address_text;

    private ImageView icon_image;

    private TextView remark_text;

    private ConsecutiveScrollerLayout scrollview;

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // All values sit in a nested bundle under "item_params"; without it, every string stays
        // null and both coordinates stay 0.
        Bundle bundle =  getIntent().getBundleExtra("item_params");
        if (null != bundle) {
            lon = bundle.getDouble("lon", 0.0);
            lat = bundle.getDouble("lat", 0.0);
            build = bundle.getString("build");
            address = bundle.getString("address");
            remark = bundle.getString("remark");

            quote = bundle.getString("quote");

            // A throwaway MS_PlanItem is built only to reuse its get_icon_def mapping from the
            // string icon id to a resource id.
            MS_PlanItem tmp_item = new MS_PlanItem();
            tmp_item.icon_id = bundle.getString("icon_id");
            icon_id = tmp_item.get_icon_def();
        }

    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_plan_item_detail_activity);
        titleBar = new MS_TitleBar(this).hiden_right_btn();
        swipeRefreshLayout = $(R.id.ms_title_recycler_swip_refresh_layout);
        recyclerView = $(R.id.ms_title_recycler_view);
        build_text = $(R.id.ms_plan_item_build_text);
        address_text = $(R.id.ms_plan_item_address_text);
        icon_image = $(R.id.ms_plan_item_icon_img);
        remark_text = $(R.id.ms_plan_item_remark);
        scrollview = $(R.id.ms_plan_item_scrollview);
    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);

        // Missing strings are shown as empty text rather than passing null to the views.
        build_text.setText(build == null?"" : build);
        address_text.setText(address == null?"":address);
        remark_text.setText(remark == null?"":remark);
        icon_image.setImageResource(icon_id);

        adapter = new MAdapter(this, R.layout.ms_blog_card_m_layout);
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
        // Load-more passes false, so the next page is appended instead of replacing the list.
        adapter.setOnLoadMoreListener(() -> {
            down_load_datas(false);
        }, recyclerView);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The null check skips positions for which the adapter returns no item.
                MS_Publish publish = (MS_Publish) adapter.getItem(position);
                if (null != publish) {
                    MS_Browser_Blog.instance(MS_Plan_Item_Detail_Activity.this, view, publish)
                            .setOnScrollOutListener(null)
                            .show(0);
                }
            }
        });
        // Two columns, matching the adapter, which sizes each card to half the screen width.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));

        recyclerView.setAdapter(adapter);

        swipeRefreshLayout.setOnRefreshListener(() -> down_load_datas(true));
        // The first load runs as a refresh, so it asks for page 1 and replaces any data.
        down_load_datas(true);

    }

    /**
     * With has_refresh true it requests page 1 and replaces the list; with false it requests
     * page_number and appends. Every path ends by stopping the refresh spinner or setting the
     * load-more footer state.
     */
    private void down_load_datas(boolean has_refresh) {
        // No location given: nothing to load
        if (lon * lon + lat * lat < 0.01) {
            // The test skips any point within 0.1 of (0,0): lon 0.05 and lat 0.05 give 0.0025 +
            // 0.0025 = 0.005, below 0.01. The spinner is stopped here because a pull gesture may
            // already have started it.
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        // Captured as a local so the callback sees the page that was actually requested.
        int page = has_refresh ? 1 : page_number;

        MS_Server.ser.plan_item_detail_and_more(MS_User.mstoken(), lon, lat, page, quote).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)) {
                    // On success page_number first becomes the requested page. For example, after
                    // a refresh from page 5 it becomes 1, then 2 after the increment below. An
                    // empty page leaves it equal to the requested page.
                    page_number = page;
                    JsonObject data = response.body();
                    Gson gson = new Gson();
                    // The publications are the JSON array under "ms_content".
                    List<MS_Publish> list = gson.fromJson(data.get("ms_content"), new TypeToken<List<MS_Publish>>() {
                    }.getType());
                    // An empty page shows the end footer and returns without changing the items
                    // already shown.
                    if (list.size() == 0) {
                        adapter.loadMoreEnd();
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }
                    if (has_refresh) {
                        adapter.setNewData(list);
                        adapter.loadMoreComplete();
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        adapter.addData(list);
                        adapter.loadMoreComplete();
                    }
                    // The page number advances only after a non-empty page arrives. A refresh
                    // sets it back to 1 only when it succeeds, so a failed request retries the
                    // same page.
                    page_number++;
                    // Rebinds every card 200 ms later through a Handler on the current thread's
                    // looper.
                    new Handler().postDelayed(() -> adapter.notifyDataSetChanged(), 200);
                } else {
                    // A non-success response shows the fail footer and leaves page_number
                    // unchanged, so a retry asks for the same page.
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


    /**
     * Binds each MS_Publish to a card showing a preview image, a default audio icon, or a text
     * block, together with building, author, avatar and a favorite toggle.
     */
    public static class MAdapter extends BaseQuickAdapter<MS_Publish, BaseViewHolder>{

        private int item_width;
        private Context context;

        public MAdapter(Context context, int layoutId) {
            super(layoutId);
            this.context = context;
            // Half the screen width, computed once when the adapter is built.
            item_width = (ScreenUtil.getScreenWidth(context)/2);
        }

        @Override
        protected void convert(BaseViewHolder helper, MS_Publish item) {
            helper.itemView.setTag(item);
            View backView = helper.itemView.findViewById(R.id.ms_blog_carc_m_backview);
            ImageView imageView = helper.itemView.findViewById(R.id.ms_blog_carc_m_image);
            TextView firstText = helper.itemView.findViewById(R.id.ms_blog_carc_m_first_text);
            TextView remarkText = helper.itemView.findViewById(R.id.ms_blog_carc_m_remark);

            TextView buildText = helper.itemView.findViewById(R.id.ms_blog_carc_m_build);
            ImageView avater = helper.itemView.findViewById(R.id.ms_blog_carc_m_avatar);
            TextView userNameText = helper.itemView.findViewById(R.id.ms_blog_carc_m_username);
            ImageView faverImg = helper.itemView.findViewById(R.id.ms_blog_carc_m_faver);

            // Card width is half the screen minus 16 dp plus one pixel. For example, on a 1080 px
            // screen where 16 dp is 48 px, this gives 540 - 48 + 1 = 493.
            int width = item_width - Utils.dip2px(context, 16.0f) + 1;
            backView.getLayoutParams().width = width;
            imageView.getLayoutParams().width = width;
            // Treated as having no preview when the list is null or empty, or when the first
            // preview's width plus height is not positive, and the image area is then made square.
            if ((null == item.previews )
                    || (item.previews.size() <=0)
                    || (item.previews.get(0).width + item.previews.get(0).height <= 0)) {
                imageView.getLayoutParams().height = width;
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                if (null != item.file_type && item.file_type.equals("audio")) {
                    imageView.setVisibility(View.VISIBLE);
                    firstText.setVisibility(View.GONE);
                    remarkText.setVisibility(View.GONE);

                    // The pending Glide request is cleared so a recycled view cannot later receive
                    // an earlier card's image over the audio icon.
                    Glide.with(mContext).clear(imageView);
                    imageView.setImageResource(R.mipmap.personal_button_myvoice_def);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                } else {
                    imageView.setVisibility(View.GONE);
                    firstText.setVisibility(View.VISIBLE);
                    remarkText.setVisibility(View.VISIBLE);

                    // Text cards show the remark's first character as a large letter, or "N" when
                    // there is no remark.
                    if (null != item.remark && item.remark.length() > 0) {
                        firstText.setText("" + item.remark.charAt(0));
                        remarkText.setText(item.remark);
                    } else {
                        firstText.setText("N");
                        remarkText.setText("");
                    }
                }
            } else {
                firstText.setVisibility(View.GONE);
                remarkText.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                // Portrait previews keep their aspect ratio up to twice the width. For example, a
                // 600x1500 preview at width 493 gives 1232, but 1500 > 1200, so the height is
                // capped at 986. Other previews use a square crop.
                if (item.previews.get(0).height > item.previews.get(0).width) {
                    imageView.getLayoutParams().height = (int) ((item.previews.get(0).height * 1.0f / item.previews.get(0).width) * width);
                    if (item.previews.get(0).height > item.previews.get(0).width * 2) {
                        imageView.getLayoutParams().height = width * 2;
                    }
                    imageView.setScaleType(ImageView.ScaleType.FIT_START);
                } else {
                    imageView.getLayoutParams().height = width;
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                // The preview's p_url is a path appended to the server host.
                Glide.with(mContext)
                        .load("https://www.server.example" + item.previews.get(0).p_url)
                        .into(imageView);
            }

            buildText.setText(item.build == null?"":item.build);
            userNameText.setText(item.user.name != null? item.user.name:"");

            Glide.with(context).load("https://www.server.example" + item.user.avatar)
                    .apply(new RequestOptions().centerCrop())
                    .into(avater);

            // The star is selected when the current user's identifier appears in the item's
            // favorites list.
            faverImg.setSelected(item.favorites.indexOf(MS_User.currend_user.identifier) >= 0);

            faverImg.setOnClickListener(v -> {
                put_favorites(item);
            });
        }

        /**
         * Sends the favorites request for this publication. On success, it replaces
         * publish.favorites with the list under ms_content.favorites and rebinds every card so the
         * star reflects the server's state. On failure or a non-success response, the list is left
         * as it was.
         */
        private void put_favorites(MS_Publish publish) {
            MS_Server.ser.put_favorites(MS_User.mstoken(), publish.identifier).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (Utils.success(response)) {
                        JsonObject data = response.body();
                        Gson gson = new Gson();
                        publish.favorites = gson.fromJson(data.get("ms_content").getAsJsonObject().get("favorites"), new TypeToken<List<String>>(){}.getType());
                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {

                }
            });
        }

    }

}
