/*
 * Lets the user pick one of their favorited posts and returns that post's location fields to the
 * activity that started it. Favorites are fetched page by page into a three-column grid.
 * Pull-to-refresh reloads from page 1, and scrolling to the end fetches the next page. Tapping an
 * item's select icon stores it in the shared blog field, enables the commit button and redraws the
 * grid, so only that item shows the selected icon. Commit then returns RESULT_OK with the post's
 * fields, while a separate button opens another screen and reloads the list from page 1 when it
 * returns.
 */
package cn.cyvinex.mappy.page_plan.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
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

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Faver_Selector_Activity extends MS_BaseActivity {

    private MS_TitleBar titleBar;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private ImageView goto_world;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_plan_faver_select_activity);
        // The commit button starts disabled. Only the select-icon listener enables it, and it sets
        // blog first. A refresh that returns no items disables the button again and clears blog,
        // so the commit listener never reads a null blog.
        titleBar = new MS_TitleBar(this).hiden_right_btn().set_left_cancel_btn().set_commit_text("确定")
                .set_commit_btn_enabled(false)
                .set_left_btn_lisener(view -> {setResult(RESULT_CANCELED); finish();}).set_commit_ntn_lisener(view -> {
                    // "preview" carries the first preview's p_url exactly as received, without the
                    // host prefix that convert adds when loading images. It is null when the post
                    // has no previews.
                    setResult(RESULT_OK,new Intent().putExtra("lon",blog.lon).putExtra("lat",blog.lat)
                            .putExtra("build",blog.build).putExtra("address",blog.address).putExtra("quote",blog.identifier)
                            .putExtra("preview",(blog.previews != null && blog.previews.size() != 0) ? blog.previews.get(0).p_url : null));
                    finish();
        });
        swipeRefreshLayout = $(R.id.ms_title_recycler_swip_refresh_layout);
        recyclerView = $(R.id.ms_title_recycler_view);
        // Clicking this view calls goto_world(), which opens another screen with request code
        // 4090.
        goto_world = $(v -> goto_world(),R.id.ms_plan_faver_gotu_world);
    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);
        // The adapter is created here, after initView has assigned recyclerView,
        // swipeRefreshLayout and titleBar, because the listeners below and the adapter's select
        // handler use them.
        adapter = new MAdapter(R.layout.ms_plan_faver_item);
        // Maps the library's loading, failed and ended footer states to the views in
        // ms_recycler_load_more.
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
        adapter.setOnLoadMoreListener(()->down_load_datas(false),recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this,3));
        // The decoration keeps the default offsets and only records item_width for convert to size
        // each cell. For example, a 1080px list where 20dp is 60px gives (1080 - 60) / 3 = 340px.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration(){
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // width of one of the three columns, minus 20dp of spacing
                item_width = (parent.getWidth() - Utils.dip2px(context,20))/3;
            }
        });
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(()->down_load_datas(true));
        // Initial load of page 1.
        down_load_datas(true);
    }

    /**
     * Next page that load-more will request; starts at 1.
     */
    private int page_number = 1;
    private MAdapter adapter;


    /**
     * page_number is the next page to fetch: a refresh asks for page 1 and restarts it at 1 only
     * when it succeeds, and it advances only after a non-empty page, so an empty or failed page is
     * asked for again on the next load.
     */
    private void down_load_datas(boolean refresh){
        int page = refresh ? 1 : page_number;
        // The page is held in a final local, so the callback records the page that was actually
        // requested, not whatever page_number is by then.
        MS_Server.ser.get_my_favorites(MS_User.mstoken(),page).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(Utils.success(response)){
                    // This runs before the emptiness check, so even an empty successful refresh
                    // resets paging to page 1.
                    page_number = page;
                    JsonObject body = response.body();
                    Gson gson = new Gson();
                    java.lang.reflect.Type listType = new TypeToken<List<MS_Publish>>() {}.getType();
                    List<MS_Publish> list = gson.fromJson(body.get("ms_content"), listType);
                    // On a refresh an empty page clears the items shown and the selection;
                    // load-more is marked ended either way.
                    if(list.size() == 0){
                        if(refresh){
                            adapter.setNewData(list);
                            blog = null;
                            titleBar.set_commit_btn_enabled(false);
                        }
                        adapter.loadMoreEnd();
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }
                    // A refresh replaces the data and stops the pull spinner, while load-more
                    // appends and leaves the spinner alone.
                    if(refresh){
                        adapter.setNewData(list);
                        adapter.loadMoreComplete();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    else{
                        adapter.addData(list);
                        adapter.loadMoreComplete();
                    }
                    // For example, once page 1 comes back with items, the next load-more asks for
                    // page 2.
                    page_number++ ;
                    // new Handler() binds to the calling thread's looper, which is the main thread
                    // for Retrofit callbacks on Android. All rows are then redrawn 200 ms later.
                    new Handler().postDelayed(()-> adapter.notifyDataSetChanged(),200);
                }else{
                    // A failed or unsuccessful response leaves page_number unchanged, so tapping
                    // the failed footer retries the same page.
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
     * Cell width in pixels, written by the item decoration and read by convert. It stays 0 until
     * the first offset pass.
     */
    private int item_width ;
    /**
     * Currently selected favorite, shared by the select listener, the commit listener and the
     * empty-refresh reset; null means nothing is selected.
     */
    private MS_Publish blog;
    /**
     * Binds each favorite into a square cell with a poster or a text fallback, a select icon, and
     * two click targets.
     */
    public class MAdapter extends BaseQuickAdapter<MS_Publish, BaseViewHolder>{



        public MAdapter(int layoutResId) {
            super(layoutResId);
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void convert(BaseViewHolder helper, MS_Publish item) {
            helper.itemView.setTag(item);
            View face = helper.itemView.findViewById(R.id.ms_blog_card_back_view);
            // The cell is an item_width square, and the fallback text square is 70% of it, e.g.
            // 340px gives 238px.
            face.getLayoutParams().width = item_width;
            face.getLayoutParams().height = item_width;
            TextView item_text = helper.getView(R.id.item_text);
            item_text.getLayoutParams().width = (int) (0.7*item_width);
            item_text.getLayoutParams().height = (int) (0.7 * item_width);
            RoundImageView poster = helper.getView(R.id.trip_item_image);
            TextView faver_text = helper.itemView.findViewById(R.id.ms_faver_text);
            faver_text.setText(item.build);

            ImageView select_identifier = helper.itemView.findViewById(R.id.ms_blog_faver_img);

            // Because the comparison uses equals against blog, every item shows the default icon
            // while blog is null.
            if(item.equals(blog)){
                select_identifier.setImageResource(R.mipmap.momebts_icons_select_sel);
            }else{
                select_identifier.setImageResource(R.mipmap.momebts_icons_select_def);
            }

            // The three cases are tried in order. First, a post with previews loads its first
            // preview with centerCrop. Next, an audio post shows a fixed icon after clearing
            // Glide, so a pending load for the recycled view cannot overwrite it. Otherwise the
            // poster is hidden and the first character of remark is shown, or "N" when remark is
            // null or empty.
            if(item.previews != null && item.previews.size() != 0){
                poster.setVisibility(View.VISIBLE);
                item_text.setVisibility(View.GONE);
                Glide.with(mContext).load("https://app.example"+item.previews.get(0).p_url)
                        .apply(new RequestOptions().centerCrop()).into(poster);
            }else if(item.file_type != null && item.file_type.equals("audio")){
                poster.setVisibility(View.VISIBLE);
                item_text.setVisibility(View.GONE);
                Glide.with(mContext).clear(poster);
                poster.setImageResource(R.mipmap.personal_button_myvoice_def);
            }else {
                poster.setVisibility(View.GONE);
                item_text.setVisibility(View.VISIBLE);
                if(item.remark != null && item.remark.length() > 0){
                    char c = item.remark.charAt(0);
                    item_text.setText(c + "");
                }else item_text.setText("N");


            }
            // Tapping the cell opens the post's detail screen; only the select icon changes the
            // selection.
            helper.itemView.setOnClickListener(v -> MS_Blog_Detail_Activity.show(context,item,null));
            // Every row is redrawn so the previously selected item's icon returns to the default.
            select_identifier.setOnClickListener(v -> {blog = item;titleBar.set_commit_btn_enabled(true);notifyDataSetChanged();});
        }
    }

    /**
     * If the launching intent carried an "item_params" bundle, it is forwarded to
     * MS_Plan_Item_Detail_Activity; otherwise MS_Plan_Add_More_Faver_activity opens. Both use
     * request code 4090.
     */
    private void goto_world(){
        Bundle item_params = getIntent().getBundleExtra("item_params");
        if(item_params != null){
            startActivityForResult(new Intent(context,MS_Plan_Item_Detail_Activity.class).putExtra("item_params",item_params),4090);
        }else
            startActivityForResult(new Intent(context,MS_Plan_Add_More_Faver_activity.class),4090);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return for request 4090 reloads the favorites from page 1, whatever the result code
        // or data.
        if(requestCode == 4090){
            down_load_datas(true);
        }
    }
}
