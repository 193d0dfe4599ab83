/*
 * Shows one place's details (name, address, remark and a type icon) taken from the "poi_params"
 * bundle, and below them a two-column staggered list of blog posts that the server finds for the
 * place's coordinates, fetched page by page. initData reads the bundle, initView binds views from
 * the plan-item detail layout, and setData fills the header, builds the adapter and starts the
 * first load. down_load_datas serves the first load, pull-to-refresh and load-more, and shares
 * page_number between them. Tapping a post opens it in MS_Browser_Blog, and the add-blog button
 * opens the publishing screen with this place's identifier and location.
 */
package cn.cyvinex.mappy.page_circle.activity;

import android.content.Intent;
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
import cn.cyvinex.mappy.models.MS_Poi;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_Browser_Blog;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.page_create.create_activity.MS_Publish_Blogs_Activity;
import cn.cyvinex.mappy.page_map.map_dialog.MS_Navgetion_Dialog;
import cn.cyvinex.mappy.page_plan.activity.MS_Plan_Item_Detail_Activity;
import cn.cyvinex.mappy.utils.Utils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.donkingliang.consecutivescroller.ConsecutiveScrollerLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// poi 相关信息和 更多的 博客文章
public class MS_Poi_Detail_Activity extends MS_BaseActivity {
    private MS_TitleBar titleBar;

    private RecyclerView recyclerView;
    private  SwipeRefreshLayout swipeRefreshLayout;

    private ConsecutiveScrollerLayout scrollview;

    /**
     * Card adapter borrowed from the plan-item detail screen; it is created in setData and used by
     * every response callback.
     */
    private  MS_Plan_Item_Detail_Activity.MAdapter adapter;

    private TextView build_text;
    private TextView address_text;
    private TextView remark_text;

    private TextView add_blog;

    private ImageView icon_image;
    private RoundedImageView icon_btn;


    private  String identifier;
    private String build;

    private  String address;
    private  String remark;

    private double lon;
    private  double lat;

    private  String quote;

    private int icon_rid;
    private  String icon_key;

    /**
     * Next page that load-more will request; it starts at 1 and is updated only by successful
     * responses.
     */
    private  int page_number = 1;


    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // Without this bundle every field keeps its default: null strings and 0 coordinates, which
        // makes down_load_datas return at once.
        Bundle params = getIntent().getBundleExtra("poi_params");
        if( params != null){
            identifier = params.getString("identifier");
            build = params.getString("build");
            remark = params.getString("remark");
            address = params.getString("address");
            lon = params.getDouble("lon",0);
            lat = params.getDouble("lat",0);
            icon_key = params.getString("icon_key");

            quote = params.getString("quote");
            // The presence of the "quote" key, even with a null value, picks the plan-item icon
            // mapping; otherwise icon_key is read as a place type. Either way icon_rid comes from
            // icon_key.
            if( params.keySet().contains("quote") ){
                MS_PlanItem item = new MS_PlanItem();
                item.icon_id = icon_key;
                icon_rid = item.get_icon_def();
            }else{
                MS_Poi poi = new MS_Poi();
                poi.p_type = icon_key;
                icon_rid = poi.get_vie();
            }
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // The layout is shared with the plan-item detail screen, which is why the view ids start
        // with ms_plan_item.
        this.setContentView(R.layout.ms_plan_item_detail_activity);
        titleBar = new MS_TitleBar(this).hiden_right_btn();

        swipeRefreshLayout = $(R.id.ms_title_recycler_swip_refresh_layout);
        recyclerView = $(R.id.ms_title_recycler_view);

        build_text = $(R.id.ms_plan_item_build_text);
        address_text = $(R.id.ms_plan_item_address_text);

        icon_image = $(R.id.ms_plan_item_icon_img);

        remark_text = $(R.id.ms_plan_item_remark);

        scrollview = $(R.id.ms_plan_item_scrollview);

        icon_btn = $(v->{
                    new MS_Navgetion_Dialog(MS_Poi_Detail_Activity.this,lon,lat,build).show();
                }
        ,R.id.ms_plan_item_build_icon);

        add_blog = $(v ->{
            add_blog();
        }, R.id.ms_circle_poi_item_add_blog);

        add_blog.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);

        // Null fields are shown as empty text.
        build_text.setText(build == null ? "" : build);
        address_text.setText(address == null ? "" : address);
        remark_text.setText(remark == null ? "" : remark);
        icon_image.setImageResource(icon_rid);

        adapter = new MS_Plan_Item_Detail_Activity.MAdapter(MS_Poi_Detail_Activity.this,R.layout.ms_blog_card_m_layout);
        // Maps the adapter's loading, failed and end footer states to the views in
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

        // Load-more passes false, so it continues from page_number instead of restarting at page
        // 1.
        adapter.setOnLoadMoreListener(()-> down_load_datas(false),recyclerView);

        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                MS_Publish blog = (MS_Publish) adapter.getItem(position);
                // The guard skips a position for which getItem returns no post.
                if( blog != null )
                    MS_Browser_Blog.instance(MS_Poi_Detail_Activity.this,view,blog).setOnScrollOutListener(null).show(0);
            }
        });
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout.setOnRefreshListener(()->{
            down_load_datas(true);
        });
        // The first load goes through the refresh path, so it requests page 1 and replaces the
        // list.
        down_load_datas(true);
    }

    private  void  down_load_datas(final  boolean isRefresh){

        // Squared distance from (0,0); for example lon 0.05 and lat 0.05 give 0.005, which is
        // below 0.01, so no request is sent.
        double len = lon *lon + lat *lat;
        if( len < 0.01 ){
            return;
        }
        // A refresh always asks for page 1 and resets page_number only when it succeeds. Load-more
        // continues from the page after the last non-empty one.
        int page = isRefresh ? 1 : page_number;

        MS_Server.ser.plan_item_detail_and_more(MS_User.mstoken(),lon,lat,page,null).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if( Utils.success(response) ){
                    // page_number only moves once the server answers. For example, a refresh that
                    // returns 10 posts leaves page_number at 2, so the next load-more asks for
                    // page 2. If page 2 is empty, page_number stays at 2 and the footer shows the
                    // end state.
                    page_number = page;
                    JsonObject jsonObject = response.body();
                    List<MS_Publish> items = new Gson().fromJson(jsonObject.get("ms_content"),new TypeToken<List<MS_Publish>>(){}.getType());
                    // An empty page ends load-more, and the list is left as it was, even on a
                    // refresh.
                    if( items.size() == 0 ){
                        adapter.loadMoreEnd();
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }
                    if(isRefresh){
                        // setNewData replaces the whole list, while addData below appends a page
                        // to it.
                        adapter.setNewData(items);
                        adapter.loadMoreComplete();
                        swipeRefreshLayout.setRefreshing(false);
                    }else{
                        adapter.addData(items);
                        adapter.loadMoreComplete();
                    }
                    page_number ++;
                    // Redraws every card 200 ms later on the thread that runs this callback.
                    new Handler().postDelayed(()->{

                        adapter.notifyDataSetChanged();
                    },200);
                }
                else{
                    // Server errors and network failures (below) are handled the same way: the
                    // footer shows the failed state and the refresh spinner stops.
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

    private  void  add_blog(){
                // The post is tied to this place by passing its identifier as circle_identifier,
                // together with its coordinates, building and address.
                Intent intent = new Intent(MS_Poi_Detail_Activity.this, MS_Publish_Blogs_Activity.class);
                intent.putExtra("circle_identifier",identifier)
                                .putExtra("lon",lon)
                                .putExtra("lat",lat)
                                .putExtra("build",build)
                                .putExtra("address",address);
                startActivity(intent);
    }
}
