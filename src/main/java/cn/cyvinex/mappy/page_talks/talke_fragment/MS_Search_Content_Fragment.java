/*
 * Shows one kind of search result for the text in MS_Search_Activity's shared search box, with
 * request_param choosing posts, circles, topics, place tips or users. setData picks the adapter,
 * its click action and the Gson list type c_type for that kind, then connects pull-to-refresh and
 * load-more to search. will_show and reload_data each start a fresh search. search asks the app
 * server for a page of results, except for kind 5, which asks the AMap input-tips service for one
 * unpaged batch. load_generation lets a server reply that arrives after a newer refresh be
 * dropped, and page_num carries the next page between calls; initView must run before setData,
 * which needs request_param and both views.
 */
package cn.cyvinex.mappy.page_talks.talke_fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseFragment;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Circle;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_Topics;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.page_circle.activity.MS_Circle_Detail_Activity;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Search_Activity;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Talks_Search_topics_activity;
import cn.cyvinex.mappy.page_talks.talke_adapter.MS_Publish_Adapter;
import cn.cyvinex.mappy.page_user.activity.MS_Person_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_UserInfo_Activity;
import cn.cyvinex.mappy.root.MainActivity;
import cn.cyvinex.mappy.utils.Utils;

import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/***
 * 搜索内容的fragment页面
 */
public class MS_Search_Content_Fragment extends MS_BaseFragment {

    private int page_num = 1;
    /**
     * Incremented by each refresh; a server callback whose captured value no longer equals it
     * returns without touching the list, the indicators or page_num.
     */
    private int load_generation;
    private int request_param;

    private BaseQuickAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Gson target type for the "ms_content" array, set in setData to match the adapter's item
     * class; search passes it to fromJson, so the parsed elements are the class the adapter's
     * convert expects.
     */
    private Type c_type;

    /**
     * Used when Android recreates the fragment. initView reads back the value the other
     * constructor stored under "request_param" in the arguments.
     */
    public MS_Search_Content_Fragment(){
    }

    /**
     * request_param picks the result kind: 1 or 2 posts, 3 circles, 4 topics, 5 place tips, 6
     * users. It is also put into the arguments under "request_param" so initView can read it back
     * after a re-creation.
     */
    public MS_Search_Content_Fragment(int request_param){
        this.request_param = request_param;
        // If the inherited bundle is still null, a new one is made so the kind can be stored and
        // handed to setArguments.
        if (bundle == null){
            bundle = new Bundle();
        }
        bundle.putInt("request_param" , request_param);
        setArguments(bundle);
    }


    @Override
    protected int setRootView() {
        return R.layout.ms_title_recycler_load_layout;
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState) {
        // Read from bundle rather than kept from the constructor, so a fragment rebuilt through
        // the no-argument constructor gets its kind back.
        this.request_param = bundle.getInt("request_param");
        this.swipeRefreshLayout = $(R.id.ms_title_recycler_swip_refresh_layout);
        recyclerView = $(R.id.ms_title_recycler_view);
    }

    @Override
    protected void setData() {
        super.setData();

        // Kinds 1 and 2 share the post adapter and post list type; each other case pairs its own
        // adapter with the matching list type.
        switch (request_param){
            case 1:
            case 2:{
                adapter = new MS_Publish_Adapter(null);
                c_type = new TypeToken<List<MS_Publish>>(){}.getType();
            }break;

            case 3:{
                adapter = new CircleAdapter(R.layout.ms_circle_item_layout);
                adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                        // Opens the circle detail page, passing the clicked circle's identifier
                        // under "identifier".
                        startActivity(new Intent(activity , MS_Circle_Detail_Activity.class).putExtra("identifier" , ((MS_Circle)adapter.getItem(position)).identifier));
                    }
                });
                c_type = new TypeToken<List<MS_Circle>>(){}.getType();
            }break;

            case 4:{
                adapter = new TopicAdapter(R.layout.ms_search_topic_item);
                adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                        MS_Topics top = (MS_Topics) adapter.getItem(position);
                        // Opens the topic search page with the topic's name under "topic".
                        startActivity(new Intent(activity , MS_Talks_Search_topics_activity.class).putExtra("topic" , top.name));
                    }
                });
                c_type = new TypeToken<List<MS_Topics>>(){}.getType();
            }break;

            case 5:{
                c_type = new TypeToken<List<Tip>>(){}.getType();
                adapter = new LocationAdapter(R.layout.ms_search_topic_item);
                adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                        Tip tip = (Tip)adapter.getItem(position);
                        // MainActivity is started and then moved to the tip through its static
                        // locat_to_coord; the list only holds tips with a point, because search
                        // filters the others out.
                        startActivity(new Intent(activity , MainActivity.class));
                        MainActivity.locat_to_coord(tip);
                    }
                });
            }break;

            case 6:{
                adapter = new UserAdapter(R.layout.ms_chat_item_layout);
                adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                        MS_User user = (MS_User)adapter.getItem(position);
                        // A user whose identifier equals the current user's opens
                        // MS_UserInfo_Activity; any other user opens MS_Person_Activity. Both
                        // receive the identifier under "id".
                        Class cla = user.identifier.equals(MS_User.currend_user.identifier) ? MS_UserInfo_Activity.class : MS_Person_Activity.class;
                        startActivity(new Intent(activity , cla).putExtra("id" , user.identifier));
                    }
                });
                c_type = new TypeToken<List<MS_User>>(){}.getType();
            }break;
        }

        // Maps the loading, failed and ended states of the list footer to views in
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
        // Reaching the list end calls search(false) for page_num; the kind-5 branch of search
        // removes this listener, because tips come in a single batch.
        adapter.setOnLoadMoreListener(()-> search(false) , recyclerView);
        // Pulling down calls search(true), which asks for page 1 and replaces the list.
        swipeRefreshLayout.setOnRefreshListener(()-> search(true));


        recyclerView.setLayoutManager(new LinearLayoutManager(activity , LinearLayoutManager.VERTICAL , false));
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void will_show() {
        super.will_show();
        // Each time the page is shown it reloads from page 1 with whatever is in the search box at
        // that moment.
        search(true);
    }

    @Override
    public void reload_data() {
        super.reload_data();
        search(true);
    }

    /**
     * page_num is the next page to request. A refresh asks for page 1 and resets it to 1 only
     * when it succeeds. It advances only after a non-empty page, so an empty or failed page is
     * asked for again on the next load.
     */
    private void search(boolean isRefersh) {
        // A refresh bumps the generation before capturing it, so replies to every earlier request,
        // refresh or load-more, are ignored; a load-more keeps the current generation.
        if (isRefersh) { load_generation++; }
        final int generation = load_generation;
        // Example: with page_num 3, a load-more asks for page 3, while a refresh asks for page 1
        // and leaves page_num alone until its reply succeeds.
        final int page = isRefersh ? 1 : page_num;
        // The query is read from the static search box on every call, so refresh and load-more
        // both use the text currently typed.
        String content = MS_Search_Activity.search_editText.getText().toString();

        // Kind 5 skips the server entirely and ignores page and generation; each reply replaces
        // the whole list.
        if (request_param == 5) {
            //  地址
            InputtipsQuery inputquery = new InputtipsQuery(content, "北京");
            Inputtips inputTips = new Inputtips(activity, inputquery);
            inputTips.setInputtipsListener(new Inputtips.InputtipsListener() {
                @Override
                public void onGetInputtips(List<Tip> tipList, int rCode)  {
                    if (rCode == 1000) {// 正确返回
                        List<Tip> tipsWithPoint = new ArrayList<>();
                        for (Tip tip : tipList){
                            // Tips without a point are dropped, so the click handler can always
                            // move the map to coordinates.
                            if (tip.getPoint() != null)
                                tipsWithPoint.add(tip);
                        }
                        // Removing the load-more listener turns paging off; it stays off for this
                        // fragment until setData installs it again.
                        adapter.setOnLoadMoreListener(null , recyclerView);
                        adapter.setNewData(tipsWithPoint);
                        adapter.loadMoreComplete();
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        // On a non-1000 code the list is left as it was, the code is shown and
                        // the refresh indicator is stopped.
                        Toast.makeText(activity  , "错误码 :" + rCode, Toast.LENGTH_SHORT).show();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            });
            inputTips.requestInputtipsAsyn();
        } else {
            // Kinds 1 to 4 are sent unchanged and kind 6 is sent as type 5; kind 5 itself never
            // reaches this branch.
            int type = request_param >= 5 ? 5 : request_param;

            MS_Server.ser.get_search(MS_User.mstoken() , type , page , content).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // Stale reply from before the latest refresh: leave all state as it is.
                    if (generation != load_generation) return;
                    if (Utils.success(response)){
                        // page_num takes the page just fetched, so a successful refresh resets it
                        // to 1 before the size check.
                        page_num = page;
                        JsonObject root = response.body();
                        List data = new Gson().fromJson(root.get("ms_content") , c_type);

                        // An empty page clears the list only on refresh; in both cases loadMoreEnd
                        // shows the end footer and page_num is not advanced.
                        if (data.size() == 0){
                            if (isRefersh)
                                adapter.setNewData(null);
                            adapter.loadMoreEnd();
                            swipeRefreshLayout.setRefreshing(false);
                        } else {
                            if (isRefersh){
                                adapter.setNewData(data);
                                adapter.loadMoreComplete();
                                swipeRefreshLayout.setRefreshing(false);
                            } else {
                                // A load-more appends the page below the rows already shown.
                                adapter.addData(data);
                                adapter.loadMoreComplete();
                            }
                            // Example: a refresh that returns items sets page_num to 1 and then 2,
                            // so the next load-more asks for page 2.
                            page_num++;
                            // A full redraw is posted 200 ms later on a Handler created on the
                            // calling thread.
                            new Handler().postDelayed(()->adapter.notifyDataSetChanged(),200);
                        }
                    } else {
                        // On an unsuccessful response the footer shows the failure view; page_num
                        // is unchanged, so the next load asks for the same page.
                        adapter.loadMoreFail();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    // Network failure: same handling as an unsuccessful response, unless a newer
                    // refresh has already started.
                    if (generation != load_generation) return;
                    adapter.loadMoreFail();
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Binds a topic's name and a line giving its post count and view count.
     */
    class TopicAdapter extends BaseQuickAdapter<MS_Topics, BaseViewHolder> {
        public TopicAdapter(int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, MS_Topics item) {
            TextView title = helper.itemView.findViewById(R.id.ms_search_topic_title);
            TextView sub_title = helper.itemView.findViewById(R.id.ms_search_topic_sub_title);
            title.setText(item.name);
            sub_title.setText(item.blog_num + "篇内容 · " + item.search_times + "次浏览");
        }
    }

    /**
     * Binds a circle's cover, name and a line giving its member count and post count.
     */
    class CircleAdapter extends BaseQuickAdapter<MS_Circle , BaseViewHolder>{

        public CircleAdapter(int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, MS_Circle item) {
            ImageView img = helper.itemView.findViewById(R.id.ms_circle_item_img);
            TextView title = helper.itemView.findViewById(R.id.ms_circle_item_title);
            TextView sub_title = helper.itemView.findViewById(R.id.ms_circle_item_sub_title);
            TextView join_btn = helper.itemView.findViewById(R.id.ms_circle_item_join_btn);

            //  加载封面
            if (item.title_page != null && item.title_page.length() > 0) {
                // The cover is loaded only when title_page is non-empty, as a path appended to the
                // server address.
                Glide.with(activity).
                        load("https://www.app-server.example" + item.title_page)
                        .into(img);
            }
            title.setText(item.name);
            sub_title.setText(item.member_list.size() + "人已加入" + " · " + item.content_num + "篇内容");
            // The join button from the shared circle layout is always hidden in search results.
            join_btn.setVisibility(View.GONE);
        }
    }

    /**
     * Binds a user's avatar, name and follower count into the chat item layout.
     */
    class UserAdapter extends BaseQuickAdapter<MS_User, BaseViewHolder>{

        public UserAdapter(int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, MS_User item) {
            RoundedImageView icon = helper.itemView.findViewById(R.id.ms_msg_item_icon);
            TextView title = helper.itemView.findViewById(R.id.ms_msg_item_title);
            TextView subtitle = helper.itemView.findViewById(R.id.ms_msg_item_subtitle);
            // Unlike the circle cover, the avatar path is appended and loaded without checking for
            // an empty value.
            Glide.with(activity).load("https://www.app-server.example" + item.title_page).into(icon);
            title.setText(item.name);
            subtitle.setText(item.follower.size() + "关注");
        }
    }


    /**
     * Reuses the topic item layout for place tips: the icon text is hidden, the more arrow is
     * shown, and the tip's name and address fill the two text lines.
     */
    class LocationAdapter extends BaseQuickAdapter<Tip, BaseViewHolder>{

        public LocationAdapter(int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, Tip item) {
            TextView title = helper.itemView.findViewById(R.id.ms_search_topic_icon);
            TextView topic_title = helper.itemView.findViewById(R.id.ms_search_topic_title);
            TextView sub_title = helper.itemView.findViewById(R.id.ms_search_topic_sub_title);
            ImageView more = helper.itemView.findViewById(R.id.ms_search_topic_more);

            title.setVisibility(View.GONE);
            more.setVisibility(View.VISIBLE);

            topic_title.setText(item.getName());
            sub_title.setText(item.getAddress());
        }
    }
}
