/*
 * Lists the posts for the topic passed in the "topic" extra, in a vertical list under a title bar
 * showing that topic. Everything is wired in initView, which ends by loading page 1.
 * Pull-to-refresh reloads page 1 and replaces the list, and reaching the end appends the page held
 * in page_number. Pages come from search_blog_with_topic. Each request captures load_generation,
 * so replies sent before the latest refresh are dropped.
 */
package cn.cyvinex.mappy.page_talks.talke_activity;

import android.os.Bundle;
import android.os.Handler;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.page_talks.talke_adapter.MS_Publish_Adapter;
import cn.cyvinex.mappy.utils.Utils;

import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Talks_Search_topics_activity extends MS_BaseActivity {
    private RecyclerView                recyclerView;
    private SwipeRefreshLayout          swipeRefreshLayout;

    private MS_Publish_Adapter          adapter;
    /**
     * Next page a load-more asks for; it advances only after a successful, non-empty reply.
     */
    private int                         page_number = 1;
    /**
     * Raised by each refresh; a reply whose captured value differs is ignored.
     */
    private int                         load_generation;

    private String topics;

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        topics = getIntent().getStringExtra("topic");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_title_recycler_load_layout);
        // A null topic gives an empty title, while the request still sends topics as it is.
        new MS_TitleBar(this).set_title_text(topics == null ? "" : topics).hiden_right_btn();
        this.swipeRefreshLayout = $(R.id.ms_title_recycler_swip_refresh_layout);
        this.recyclerView       = $(R.id.ms_title_recycler_view);
        this.adapter = new MS_Publish_Adapter(null);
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
        // Called by the adapter when the list nears its end; it appends the page in page_number.
        this.adapter.setOnLoadMoreListener(() -> {
            down_load_datas(false);
        }, recyclerView);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        this.recyclerView.setAdapter(this.adapter);
        this.swipeRefreshLayout.setOnRefreshListener(() -> {
            down_load_datas(true);
        });
        this.down_load_datas(true);
    }

    private void down_load_datas(boolean refresh){
        // page_number only advances after a non-empty successful page, so a failed or empty page
        // is asked for again. A refresh asks for page 1 and sets page_number to 1 only when it
        // succeeds.
        final int page = refresh ? 1 : page_number;
        // A refresh makes replies to earlier requests stale, so they are dropped.
        if(refresh) load_generation++;
        final int generation = load_generation;
        Call<JsonObject> call = MS_Server.ser.search_blog_with_topic(MS_User.mstoken(),topics,page);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Example: if a refresh starts while a load-more for page 4 is in flight, the
                // page-4 reply carries the old generation and is ignored, so only page 1 reaches
                // the list.
                if(generation != load_generation) return;
                if(Utils.success(response)){
                    page_number = page;
                    JsonObject body = response.body();
                    List<MS_Publish> models = new Gson().fromJson(body.get("ms_content"),new TypeToken<List<MS_Publish>>(){}.getType());
                    // An empty page shows the end-of-list footer and stops the spinner, leaving
                    // page_number at the page just asked for.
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
                    // Example: a refresh leaves page_number at 2, so the next load-more asks for
                    // page 2, and its success moves it to 3.
                    page_number ++;

                    // Redraws every row 200 ms after the data change, posted to the main thread on
                    // which Retrofit delivers onResponse on Android.
                    new Handler().postDelayed(() -> {
                        adapter.notifyDataSetChanged();
                    }, 200);
                }else{
                    // A reply that Utils.success rejects is handled like a network failure: the
                    // fail footer shows and the spinner stops.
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
}
