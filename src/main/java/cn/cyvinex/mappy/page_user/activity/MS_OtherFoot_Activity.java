/*
 * Lists another user's travel posts in a RecyclerView with swipe-to-refresh and automatic
 * load-more; the user comes from the identifier and name Intent extras. down_load_datas is the
 * single fetch path. A refresh asks for page 1 and replaces the adapter data, while a load-more
 * asks for page_number and appends, and page_number advances after each non-empty page. Each row
 * binds a user title bar, an action bar for like, comment and share, and a travel card. Liking
 * updates the item's likers from the server, and the detail screen redraws the list when it
 * reports a change.
 */
package cn.cyvinex.mappy.page_user.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_ActionBar;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.ms_views.MS_Travel_Card_View;
import cn.cyvinex.mappy.ms_views.MS_User_TitleBar;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Travel_Detail_Activity;
import cn.cyvinex.mappy.page_talks.tallke_dialog.MS_Share_dialog;
import cn.cyvinex.mappy.utils.Utils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_OtherFoot_Activity extends MS_BaseActivity {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private MAdapter adapter;
    private String identifier, name;
    /**
     * Next page a load-more asks for. After a non-empty refresh it is 2, because page 1 sets it to
     * 1 and the success path then adds 1.
     */
    private int page_number = 1;

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // Both extras are read here, before initView puts name in the title and the first fetch
        // sends identifier.
        identifier = getIntent().getStringExtra("identifier");
        name = getIntent().getStringExtra("name");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_title_recycler_load_layout);

        new MS_TitleBar(this).set_title_text(name + "的旅迹").hiden_right_btn();

        swipeRefreshLayout = $(R.id.ms_title_recycler_swip_refresh_layout);
        recyclerView = $(R.id.ms_title_recycler_view);
        adapter = new MAdapter(R.layout.ms_travel_item_layout);
        // Custom load-more footer. The three ids choose which child of ms_recycler_load_more shows
        // for the loading, failed and end states.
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
        // Passing recyclerView lets the adapter call down_load_datas(false) when the user scrolls
        // to the end of the list.
        adapter.setOnLoadMoreListener(() -> down_load_datas(false), recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(() -> down_load_datas(true));
        // The first load runs as a refresh and asks for page 1.
        down_load_datas(true);
    }

    /**
     * A refresh fetches page 1 and replaces the adapter data; page_number goes back to 1 only when
     * it succeeds. Otherwise the current page_number is fetched and appended.
     */
    private void down_load_datas(boolean is_refresh) {
        // Kept in a local so the callback stores the page that was actually requested.
        int page = is_refresh ? 1 : page_number;
        MS_Server.ser.get_TripList(MS_User.mstoken(), identifier, page).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)) {
                    // Records the requested page. A non-empty result adds 1 below; for example, a
                    // load-more of page 3 leaves page_number at 4.
                    page_number = page;
                    JsonObject object = response.body();
                    JsonArray travels_json = object.get("ms_content").getAsJsonObject().get("travel_content").getAsJsonArray();
                    List<MS_Publish> travels = new Gson().fromJson(travels_json, new TypeToken<List<MS_Publish>>() {}.getType());

                    // An empty page shows the load-end view and stops the spinner. page_number
                    // stays unchanged; on a refresh, the rows already shown are cleared.
                    if (travels.size() == 0) {
                        // loadMoreEnd shows the end footer.
                        if (is_refresh) adapter.setNewData(travels);
                        adapter.loadMoreEnd();
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }

                    if (is_refresh) {
                        adapter.setNewData(travels);
                        // loadMoreComplete resets the footer so reaching the end can trigger
                        // another load.
                        adapter.loadMoreComplete();
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        adapter.addData(travels);
                        adapter.loadMoreComplete();
                    }
                    page_number += 1;
                    // A second full redraw is posted 200 ms later on the thread running this
                    // callback.
                    new Handler().postDelayed(() -> adapter.notifyDataSetChanged(), 200);
                } else {
                    // A rejected response and a network failure act the same way: the fail footer
                    // shows, the spinner stops and page_number is kept, so a retry asks for the
                    // same page.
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


        public MAdapter(@LayoutRes int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, MS_Publish item) {
            // The title bar and action bar are rebuilt over the row's existing views on each bind,
            // so their listeners refer to the item now shown.
            new MS_User_TitleBar(mContext, helper.itemView.findViewById(R.id.ms_user_title_bar))
                    .set_avatar(item.user.avatar)
                    .set_name(item.user.name)
                    .set_time_label(item.created_at)
                    .set_btn_image(R.mipmap.post_icons_dots_def)
                    .set_goto_click_lisener(v -> show_item_detail(helper, item));

            new MS_ActionBar(mContext, helper.itemView.findViewById(R.id.ms_action_bar))
                    .set_to_comment_visibal(View.GONE)
                    .set_like(item.likers)
                    .set_comment_text(item.comments_num + "")
                    .set_faver_visibale(false)
                    .set_like_lisener(v -> MS_Server.ser.put_Like(MS_User.mstoken(), item.identifier).enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            if (Utils.success(response)) {
                                JsonObject object = response.body();
                                item.likers = new Gson().fromJson(object.get("ms_content").getAsJsonObject().get("likers"), new TypeToken<List<String>>() {}.getType());

                                notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                        }
                    }))
                    .set_comment_lisener(v -> show_item_detail(helper, item))
                    .set_share_lisener(v -> new MS_Share_dialog(mContext, item).show());
            ((MS_Travel_Card_View) helper.itemView.findViewById(R.id.ms_travel_card)).set_data(item);

            helper.itemView.setOnClickListener(v -> show_item_detail(helper, item));
        }

        /**
         * The detail screen gets the item itself, and any change it reports redraws the whole
         * list.
         */
        private void show_item_detail(BaseViewHolder helper, MS_Publish item) {
            MS_Travel_Detail_Activity.show(mContext, item, new MS_Travel_Detail_Activity.OnDataChangeListener() {
                @Override
                public void onDataChanged(MS_Publish item) {
                    notifyDataSetChanged();
                }
            });
        }
    }

}
