/*
 * Shows a paged, pull-to-refresh list of publications for one content type code passed in through
 * the fragment arguments. down_load_datas serves both refresh and load-more requests. A refresh
 * asks for page 1 and bumps a generation counter, so responses to requests started before that
 * refresh are dropped. page_number tracks the next page to request and advances only on a
 * successful non-empty page. For type code 3, the user's location is added to the request when it
 * is known.
 */
package cn.cyvinex.mappy.page_talks.talke_fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseFragment;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.page_talks.talke_adapter.MS_Publish_Adapter;
import cn.cyvinex.mappy.utils.Utils;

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

public class MS_Talks_List_Fragment extends MS_BaseFragment {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MS_Publish_Adapter adapter;

    /**
     * page_number is the next page a load-more will ask for; it starts at 1.
     */
    private int request_code,page_number = 1;
    /**
     * load_generation is incremented by every refresh and compared in callbacks to discard stale
     * responses.
     */
    private int load_generation;

    public static MS_Talks_List_Fragment getInstance(int code) {
        MS_Talks_List_Fragment sf = new MS_Talks_List_Fragment();
        Bundle b = new Bundle();
        // This key must match the one read in initView, or the type code falls back to 0.
        b.putInt("requiest_code", code);
        sf.setArguments(b);
        return sf;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        swipeRefreshLayout = $(R.id.ms_title_recycler_swip_refresh_layout);
        recyclerView = $(R.id.ms_title_recycler_view);

        // Requires arguments set through getInstance; getArguments() is dereferenced directly.
        request_code = getArguments().getInt("requiest_code");

        // Starts with no data; the first refresh fills the list.
        adapter = new MS_Publish_Adapter(null);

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
        // Scrolling to the end asks for the next page without a refresh.
        adapter.setOnLoadMoreListener(()-> down_load_datas(false),recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL,false));
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(()-> down_load_datas(true));

        // The first load is treated as a refresh, so it requests page 1.
        down_load_datas(true);

    }

    private void down_load_datas(boolean is_refresh) {

        // Pages are 1-based; a refresh asks for page 1 and resets the counter only when it
        // succeeds.
        if (is_refresh) { load_generation++; }
        final int generation = load_generation;
        // Trace: a refresh sends page 1 and on success sets page_number to 1 and then to 2. The
        // next load-more sends page 2 and leaves page_number at 3.
        final int page = is_refresh ? 1 : page_number;

        Map<String, Object> map = new HashMap<>();
        map.put("pages",page);
        map.put("content_type",request_code);

        // Coordinates are sent only for type code 3 and only when a location has been recorded.
        if (request_code == 3 && MS_User.myLocation != null){
            map.put("lon",MS_User.myLocation.getLongitude());
            map.put("lat",MS_User.myLocation.getLatitude());
        }
        MS_Server.ser.get_publish(MS_User.mstoken(),map).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A load-more started before a refresh still holds the old generation, so its late
                // response is ignored and cannot append to the refreshed list.
                if (generation != load_generation) return;
                if (Utils.success(response)){
                    // page_number is set to the requested page before it is advanced. If the page
                    // comes back empty, the next load-more therefore asks for the same page again.
                    page_number = page;

                    JsonObject load = response.body();
                    List<MS_Publish> travels = new Gson().
                            fromJson(load.get("ms_content"),
                                    new TypeToken<List<MS_Publish>>(){}.getType());
                    // An empty page marks the end of the list and stops the refresh spinner,
                    // without changing the current data.
                    if (travels.size() == 0){
                        adapter.loadMoreEnd();
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }
                    // A refresh replaces the adapter's data and stops the spinner, while a
                    // load-more appends the new items.
                    if (is_refresh){
                        adapter.setNewData(travels);
                        adapter.loadMoreComplete();
                        swipeRefreshLayout.setRefreshing(false);
                    }else {
                        adapter.addData(travels);
                        adapter.loadMoreComplete();
                    }
                    page_number++;
                    // A full redraw is posted on the current thread's looper 200 ms after the data
                    // change.
                    new Handler().postDelayed(()-> adapter.notifyDataSetChanged(),200);

                }else{
                    // On a rejected or failed request page_number is left unchanged, so a retry
                    // asks for the same page.
                    adapter.loadMoreFail();
                    swipeRefreshLayout.setRefreshing(false);
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (generation != load_generation) return;
                adapter.loadMoreFail();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void reload_data() {
        super.reload_data();
        recyclerView.smoothScrollToPosition(0);
        down_load_datas(true);
    }

    @Override
    protected int setRootView() {
        return R.layout.ms_title_recycler_load_layout;
    }
}
