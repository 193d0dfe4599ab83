/*
 * Lists circles for the signed-in user in one of two modes, chosen from the tab title. When is_my
 * is true it pages through get_my_circles with load-more; otherwise it loads get_mine_circles in
 * one request and shows a create button. get_content runs on start, on pull-to-refresh, on
 * load-more, and after a create or detail screen returns RESULT_OK. Each of its callbacks fills
 * MAdapter and stops the refresh spinner. page_number is shared between the load-more path and the
 * callbacks that advance it.
 */
package cn.cyvinex.mappy.page_circle.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseFragment;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Circle;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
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

public class MS_My_Cricles_Fragment extends MS_BaseFragment{

    private MAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * Next page to request. It starts at 1, is reset when a refresh succeeds, and only moves on
     * after a non-empty page arrives.
     */
    private int page_number = 1;
    private View add_btn;
    /**
     * True for the titles[0] tab; it picks the endpoint, whether paging is on, and whether the add
     * button shows.
     */
    private boolean is_my;

    /**
     * Order matters: index 0 selects the paged mode, and the host pager uses the array length as
     * its page count.
     */
    public static String[] titles = new String[]{"我加入的", "我管理的"};
    /**
     * Request code shared by the create and detail screens, so RESULT_OK from either one triggers
     * a refresh.
     */
    private static final int MY_CIRCLE = 3045;

    /**
     * Used when the system recreates the fragment; is_my stays false here until initView reads it
     * back.
     */
    public MS_My_Cricles_Fragment() {
    }

    /**
     * is_my is also stored in the arguments, so it survives when Android recreates the fragment
     * through the no-argument constructor.
     */
    public MS_My_Cricles_Fragment(String title) {
        super();
        // A title that matches neither entry is handled like titles[1].
        is_my = title.equals(titles[0]);
        bundle = new Bundle();
        bundle.putBoolean("is_my", is_my);
        setArguments(bundle);
    }

    @Override
    protected void initView(View parentView, Bundle saveInstanceState) {
        // Reads the flag from bundle so a fragment built through the no-argument constructor still
        // gets its mode.
        is_my = bundle.getBoolean("is_my");
        add_btn = $(v -> startActivityForResult(new Intent(activity, MS_Circle_Create_Activity.class), MY_CIRCLE),
                    R.id.ms_my_circle_frag_add_btn);
        // The create button shows only in the titles[1] mode.
        add_btn.setVisibility(is_my ? View.GONE : View.VISIBLE);
        swipeRefreshLayout = $(R.id.ms_title_recycler_swip_refresh_layout);
        recyclerView = $(R.id.ms_title_recycler_view);

        adapter = new MAdapter(R.layout.ms_circle_item_layout);
        // Custom footer layout; the three ids tell the adapter which child to show while loading,
        // when no more data exists, and after a failure.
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
            protected int getLoadEndViewId() {
                return R.id.load_more_load_end_view;
            }

            @Override
            protected int getLoadFailViewId() {
                return R.id.load_more_load_fail_view;
            }
        });
        // Opens the tapped circle's detail screen and passes its identifier.
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                startActivityForResult(
                        new Intent(activity, MS_Circle_Detail_Activity.class)
                                .putExtra("identifier", ((MS_Circle)adapter.getItem(position)).identifier),
                        MY_CIRCLE);
            }
        });
        // 只有“我加入的”列表分页加载更多
        if(is_my)
            adapter.setOnLoadMoreListener(()->get_content(false), recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        // A pull always restarts from page 1 and replaces the items.
        swipeRefreshLayout.setOnRefreshListener(() -> get_content(true));

        // Sets the host activity's result to OK as soon as a list is shown, so a caller waiting on
        // that activity gets RESULT_OK when it closes.
        activity.setResult(Activity.RESULT_OK);
        get_content(true);
    }

    /**
     * Fetches one page in the paged mode or the whole list in the other mode, and updates the
     * adapter asynchronously; refresh requests page 1 and replaces the items instead of appending
     * them.
     */
    private void get_content(boolean refresh){
        if(is_my) {
            // Captured before the call so the callback knows which page it answered; for example,
            // a refresh while page_number is 4 still requests page 1.
            int page = refresh ? 1 : this.page_number;
            MS_Server.ser.get_my_circles(MS_User.mstoken(), page)
                    .enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            if (Utils.success(response)) {
                                // Worked case: a load-more with page_number 3 requests page 3, a
                                // non-empty reply sets 3 here, and the increment below leaves 4. A
                                // non-empty refresh ends at 2.
                                page_number = page;
                                JsonObject object = response.body();
                                List<MS_Circle> list = new Gson().fromJson(object.get("ms_content"),new TypeToken<List<MS_Circle>>(){}.getType());
                                // An empty result ends load-more and stops the spinner. On a
                                // refresh it also clears the old items, and page_number does not
                                // move.
                                if (list.size() == 0) {
                                    if (refresh) adapter.setNewData(list);
                                    adapter.loadMoreEnd();
                                    swipeRefreshLayout.setRefreshing(false);
                                    return;
                                }
                                // A refresh replaces the list and stops the spinner, while
                                // load-more appends to it.
                                if (refresh) {
                                    adapter.setNewData(list);
                                    adapter.loadMoreComplete();
                                    swipeRefreshLayout.setRefreshing(false);
                                }else {
                                    adapter.addData(list);
                                    adapter.loadMoreComplete();
                                }

                                page_number ++;
                                // Redraws every row once more after 200 ms, on the thread that ran
                                // this callback.
                                new Handler().postDelayed(() -> adapter.notifyDataSetChanged(), 200);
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
        }else {
            // This mode has no page parameter, so refresh makes no difference and every call
            // replaces the whole list.
            MS_Server.ser.get_mine_circles(MS_User.mstoken())
                    .enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            if (Utils.success(response)) {
                                JsonObject object = response.body();
                                List<MS_Circle> list = new Gson().fromJson(object.get("ms_content"),new TypeToken<List<MS_Circle>>(){}.getType());
                                // An empty reply still clears any items on screen before it ends
                                // load-more.
                                if (list.size() == 0) {
                                    adapter.setNewData(list);
                                    adapter.loadMoreEnd();
                                    swipeRefreshLayout.setRefreshing(false);
                                    return;
                                }
                                adapter.setNewData(list);
                                adapter.loadMoreComplete();
                                swipeRefreshLayout.setRefreshing(false);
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

    }

    /**
     * Receives results of startActivityForResult calls made by this fragment, from both the add
     * button and item taps.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == MY_CIRCLE && resultCode == Activity.RESULT_OK){
            get_content(true);
        }
    }

    @Override
    protected int setRootView() {
        return R.layout.ms_my_circle_fragment_layout;
    }

    // 圈子列表的数据适配器
    class MAdapter extends BaseQuickAdapter<MS_Circle, BaseViewHolder> {

        public MAdapter(int layoutResId) {
            super(layoutResId);
        }

        /**
         * Binds one circle row: the cover image loads only when title_page is non-empty, then the
         * name, member count and content count are set, and the join button is always hidden.
         */
        @Override
        protected void convert(BaseViewHolder helper, MS_Circle item) {
            ImageView image = helper.itemView.findViewById(R.id.ms_circle_item_img);
            TextView title = helper.itemView.findViewById(R.id.ms_circle_item_title);
            TextView sub_title = helper.itemView.findViewById(R.id.ms_circle_item_sub_title);
            TextView join_btn = helper.itemView.findViewById(R.id.ms_circle_item_join_btn);
            if(item.title_page != null && item.title_page.length() > 0)
                Glide.with(activity).load("https://www.circles.example" + item.title_page).into(image);
            title.setText(item.name);
            // member_list is read without a null check; for example, 12 members and 5 items render
            // as 12人已加入 · 5篇内容.
            sub_title.setText(item.member_list.size() + "人已加入 · " + item.content_num + "篇内容");
            join_btn.setVisibility(View.GONE);
        }
    }

}
