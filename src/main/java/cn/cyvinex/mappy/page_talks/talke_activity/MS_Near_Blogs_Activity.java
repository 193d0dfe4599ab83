/*
 * Shows the blogs posted around one place in a two-column staggered grid, with that place's
 * building and address in a header. The place's identifier, coordinates, building and address come
 * from the starting intent. initData reads the extras and initView binds the views. setData then
 * fills the header, builds the adapter and starts the first load, so down_load_datas runs only
 * once the coordinates and adapter exist. Pages come from get_blogs_with_position: pull-to-refresh
 * asks for page 1 and replaces the list, and scrolling to the end asks for page_number and
 * appends. A generation counter shared by all requests lets a refresh discard replies to older
 * requests.
 */
package cn.cyvinex.mappy.page_talks.talke_activity;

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
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Near_Blogs_Activity extends MS_BaseActivity {
    private MS_TitleBar   titleBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView       recyclerView;
    private MAdapter           adapter;
    /**
     * Next page a load-more asks for. It is set to the requested page and then moved one past it
     * only after a successful, non-empty reply.
     */
    private int                page_number = 1;
    /**
     * Raised by each refresh. Every request captures it, and a reply whose captured value differs
     * is ignored.
     */
    private int                load_generation;

    private String             identifier;
    private double             lon;
    private double             lat;
    private String             build;
    private String             address;

    private TextView           build_text;
    private TextView           address_text;

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        identifier = getIntent().getStringExtra("identifier");
        // Missing coordinates default to 0, which makes down_load_datas skip every request.
        lon        = getIntent().getDoubleExtra("lon",0);
        lat        = getIntent().getDoubleExtra("lat",0);
        build      = getIntent().getStringExtra("build");
        address    = getIntent().getStringExtra("address");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_near_blogs_activity);
        this.titleBar = new MS_TitleBar(this).set_title_text("附近").hiden_right_btn();
        this.swipeRefreshLayout = $(R.id.ms_title_recycler_swip_refresh_layout);
        this.recyclerView       = $(R.id.ms_title_recycler_view);
        this.build_text         = $(R.id.ms_near_blogs_build_text);
        this.address_text       = $(R.id.ms_near_blogs_address_text);
    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);

        build_text.setText(this.build);
        address_text.setText(this.address);

        this.adapter = new MAdapter(context,R.layout.ms_blog_card_m_layout);
        this.adapter.setLoadMoreView(new LoadMoreView() {
            @Override
            public int getLayoutId() { return R.layout.ms_recycler_load_more; }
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
        // Called by the adapter when the grid nears its end; it appends the page held in
        // page_number.
        this.adapter.setOnLoadMoreListener(() -> {
            down_load_datas(false);
        }, recyclerView);

        this.adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The null check means a click with no matching item opens nothing; otherwise the
                // clicked card view and its post go to MS_Browser_Blog.
                MS_Publish blog = (MS_Publish) adapter.getItem(position);
                if(blog != null){
                    MS_Browser_Blog.instance(MS_Near_Blogs_Activity.this,view,blog)
                            .setOnScrollOutListener(null)
                            .show(0);
                }
            }
        });

        this.recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        this.recyclerView.setAdapter(this.adapter);

        this.swipeRefreshLayout.setOnRefreshListener(() -> {
            down_load_datas(true);
        });

        // The first load runs as a refresh, so it asks for page 1 and sets the whole list.
        this.down_load_datas(true);
    }

    private void down_load_datas(boolean refresh){
        // skip loading while no position is known
        double dis = lon * lon + lat * lat;
        // Example: lon 0.2 and lat 0.2 give 0.08, which is below 0.1, so nothing is requested; lon
        // 120 and lat 30 give 15300 and the load goes on.
        if(dis < 0.1) return;
        // page_number only advances after a non-empty successful page, so a failed or empty page
        // is asked for again on the next load. A refresh asks for page 1 and sets page_number to
        // 1 only when it succeeds.
        final int page = refresh ? 1 : page_number;
        // A refresh makes replies to earlier requests stale, so they are dropped.
        if(refresh) load_generation++;
        final int generation = load_generation;
        Call<JsonObject> call = MS_Server.ser.get_blogs_with_position(MS_User.mstoken(),identifier,lon,lat,page);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Example: a load-more for page 3 is still in flight when the user pulls to
                // refresh. The refresh raises load_generation, so the page-3 reply arrives holding
                // the old value and is ignored, and only the page-1 reply touches the list.
                if(generation != load_generation) return;
                if(Utils.success(response)){
                    page_number = page;
                    List<MS_Publish> models = new Gson().fromJson(response.body().get("ms_content"),new TypeToken<List<MS_Publish>>(){}.getType());
                    // An empty page shows the end-of-list footer and stops the refresh spinner
                    // without touching page_number further.
                    if(models.size() == 0){
                        adapter.loadMoreEnd();
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }
                    if(refresh){
                        adapter.setNewData(models);
                        adapter.loadMoreComplete();
                        swipeRefreshLayout.setRefreshing(false);
                    }else {
                        adapter.addData(models);
                        adapter.loadMoreComplete();
                    }
                    // Example: a refresh sets page_number to 1 and then 2, so the next load-more
                    // asks for page 2; an empty page 2 later leaves page_number at 2.
                    page_number ++;

                    // Retrofit on Android runs onResponse on the main thread, so this Handler
                    // posts there and redraws every item 200 ms after the data change.
                    new Handler().postDelayed(() -> {
                        adapter.notifyDataSetChanged();
                    }, 200);
                }else{
                    // A reply that Utils.success rejects is handled like a network failure: the
                    // footer shows the fail view and the spinner stops.
                    adapter.loadMoreFail();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if(generation != load_generation) return;
                adapter.loadMoreFail();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Binds each MS_Publish to a card whose width comes from half the screen width, measured once
     * when the adapter is built.
     */
    class MAdapter extends BaseQuickAdapter<MS_Publish, BaseViewHolder> {
        private Context   context;
        private int       item_width;

        public MAdapter(Context context,int layout_id){
            super(layout_id);
            this.context = context;
            this.item_width = ScreenUtil.getScreenWidth(context) / 2;
        }

        @Override
        protected void convert(BaseViewHolder helper, final MS_Publish item) {
            helper.itemView.setTag(item);

            View backview           = helper.itemView.findViewById(R.id.ms_blog_carc_m_backview);
            ImageView image_view    = helper.itemView.findViewById(R.id.ms_blog_carc_m_image);
            TextView  first_text    = helper.itemView.findViewById(R.id.ms_blog_carc_m_first_text);
            TextView  remark_text   = helper.itemView.findViewById(R.id.ms_blog_carc_m_remark);
            TextView  build_text    = helper.itemView.findViewById(R.id.ms_blog_carc_m_build);
            ImageView avatar_view   = helper.itemView.findViewById(R.id.ms_blog_carc_m_avatar);
            TextView  username_text = helper.itemView.findViewById(R.id.ms_blog_carc_m_username);
            ImageView faver_view    = helper.itemView.findViewById(R.id.ms_blog_carc_m_faver);

            // Example: with item_width 540 and Utils.dip2px returning 48 for 16, now_width is 540
            // - 48 + 1 = 493, and both the back view and the image take that width.
            int now_width = item_width - Utils.dip2px(context,16) + 1;

            backview.getLayoutParams().width   = now_width;
            image_view.getLayoutParams().width = now_width;

            // A first preview whose width plus height is positive is drawn as an image. Otherwise
            // the card shows either an audio icon or the remark's first character and text.
            if(item.previews != null && item.previews.size() > 0 && (item.previews.get(0).width + item.previews.get(0).height) > 0){
                first_text.setVisibility(View.GONE);
                remark_text.setVisibility(View.GONE);
                image_view.setVisibility(View.VISIBLE);
                // Example with now_width 493: a 400×600 preview gets 493 × 1.5 = 739 px. A
                // 400×1000 preview is more than twice as tall as wide, so it is capped at 986. A
                // zero width with a positive height also reaches the cap.
                if(item.previews.get(0).height > item.previews.get(0).width){
                    image_view.getLayoutParams().height = (int) (now_width * ((item.previews.get(0).height * 1.0f) / item.previews.get(0).width));
                    if(item.previews.get(0).height > item.previews.get(0).width * 2){
                        image_view.getLayoutParams().height = 2 * now_width;
                    }
                    image_view.setScaleType(ImageView.ScaleType.FIT_START);
                }else {
                    // Wide or square previews get a square frame, cropped to fill it.
                    image_view.getLayoutParams().height = now_width;
                    image_view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                Glide.with(mContext).load("https://www.media-host.example" + item.previews.get(0).p_url).into(image_view);
            }else {
                image_view.getLayoutParams().height = now_width;
                image_view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // An audio post without a usable preview shows a fixed icon, scaled to fit inside
                // the square frame set just above.
                if(item.file_type != null && item.file_type.equals("audio")){
                    image_view.setVisibility(View.VISIBLE);
                    first_text.setVisibility(View.GONE);
                    remark_text.setVisibility(View.GONE);
                    image_view.setImageResource(R.mipmap.personal_button_myvoice_def);
                    image_view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }else{
                    image_view.setVisibility(View.GONE);
                    first_text.setVisibility(View.VISIBLE);
                    remark_text.setVisibility(View.VISIBLE);
                    if(item.remark != null && item.remark.length() > 0){
                        // The remark's first character serves as a one-letter headline. A null or
                        // empty remark shows "N" and a blank remark line.
                        first_text.setText(item.remark.charAt(0) + "");
                        remark_text.setText(item.remark);
                    }else{
                        first_text.setText("N");
                        remark_text.setText("");
                    }
                }
            }

            build_text.setText(item.build == null ? "" : item.build);
            username_text.setText(item.user.name != null ? item.user.name : "");

            Glide.with(context)
                    .load("https://www.media-host.example" + item.user.avatar)
                    .apply(new RequestOptions().centerCrop())
                    .into(avatar_view);

            // The heart is selected when the current user's identifier appears in item.favorites.
            faver_view.setSelected(item.favorites.indexOf(MS_User.currend_user.identifier) >= 0);

            // Each tap sends put_favorites for this post. On success the server's favorites list
            // replaces item.favorites and the whole adapter redraws, so the heart follows the
            // server's list rather than a local flip. A failed request leaves the card unchanged.
            faver_view.setOnClickListener(v -> {
                Call<JsonObject> call = MS_Server.ser.put_favorites(MS_User.mstoken(),item.identifier);
                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if(Utils.success(response)){
                            JsonObject body = response.body();
                            item.favorites = new Gson().fromJson(body.get("ms_content").getAsJsonObject().get("favorites"), new TypeToken<List<String>>(){}.getType());
                            MAdapter.this.notifyDataSetChanged();
                        }
                    }
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                    }
                });
            });
        }
    }
}
