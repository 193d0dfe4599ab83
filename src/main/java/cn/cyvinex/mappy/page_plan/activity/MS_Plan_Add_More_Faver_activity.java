/*
 * Shows a two-column staggered feed of publications fetched page by page with content_type 0.
 * Tapping an item opens it in an MS_Browser_Blog view. Binding is delegated to the MAdapter nested
 * in MS_Plan_Item_Detail_Activity, built with this activity and the ms_blog_card_m_layout item
 * layout. Pull-to-refresh is disabled, so the only refresh is the initial page-1 load in setData.
 * Later pages come from the adapter's load-more callback, which shares page_number with that load.
 */
package cn.cyvinex.mappy.page_plan.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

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
import cn.cyvinex.mappy.utils.Utils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Plan_Add_More_Faver_activity extends MS_BaseActivity {

    private MS_TitleBar titleBar ;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private MS_Plan_Item_Detail_Activity.MAdapter adapter;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_title_recycler_load_layout);
        // Only a title is set here, and the right button is hidden.
        titleBar = new MS_TitleBar(this).hiden_right_btn().set_title_text("热门");
        swipeRefreshLayout = $(R.id.ms_title_recycler_swip_refresh_layout);
        recyclerView = $(R.id.ms_title_recycler_view);
    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);
        adapter = new MS_Plan_Item_Detail_Activity.MAdapter(this,R.layout.ms_blog_card_m_layout);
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

        // Reaching the end of the list triggers down_load_datas(false), which requests the current
        // page_number.
        adapter.setOnLoadMoreListener(()->down_load_datas(false),recyclerView);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                MS_Publish item = (MS_Publish) adapter.getItem(position);
                // The null check skips positions that have no item.
                if(item != null){
                    MS_Browser_Blog.instance(MS_Plan_Add_More_Faver_activity.this,view,item).setOnScrollOutListener(null).show(0);
                }
            }
        });
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);
        // Disabling the layout turns off the pull gesture, so no user-started refresh can run.
        swipeRefreshLayout.setEnabled(false);
        down_load_datas(true);

    }

    /**
     * Next page to request. It is reset to 1 when a refresh starts, before the request is sent,
     * and advanced only after a successful non-empty page.
     */
    private int page_number = 1;
    private void down_load_datas(boolean refresh){
        if(refresh)page_number = 1;
        Map<String,Object> params = new HashMap<>();
        // The page and content type are sent as a parameter map under the keys "pages" and
        // "content_type".
        params.put("pages",page_number);
        params.put("content_type",0);
        MS_Server.ser.get_publish(MS_User.mstoken(),params).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(Utils.success(response)){
                    JsonObject body = response.body();
                    Gson gson = new Gson();
                    java.lang.reflect.Type listType = new TypeToken<List<MS_Publish>>() {}.getType();
                    List<MS_Publish> list = gson.fromJson(body.get("ms_content"), listType);
                    // An empty page marks the footer as ended and leaves the shown data as it is,
                    // even on a refresh, and page_number is not advanced.
                    if(list.size() == 0){
                        adapter.loadMoreEnd();
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }
                    // A refresh replaces the data, while load-more appends to it.
                    if(refresh){
                        adapter.setNewData(list);
                        adapter.loadMoreComplete();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    else{
                        adapter.addData(list);
                        adapter.loadMoreComplete();
                    }
                    // For example, after page 3 arrives with items, the next load-more asks for
                    // page 4.
                    page_number++ ;
                    new Handler().postDelayed(()-> adapter.notifyDataSetChanged(),200);
                }else{
                    // On failure page_number stays unchanged, so tapping the failed footer
                    // requests the same page again.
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
