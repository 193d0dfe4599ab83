/*
 * Shows one circle's contents for editing, in one of two modes chosen by type in initView. In POI
 * mode it loads the circle's POIs in a single list: a tap opens the edit screen and a long press
 * deletes the POI after confirmation. In plan mode it pages through plans from get_plan and marks
 * those already in the circle by matching identifiers against selects, which holds the circle's
 * plans as last returned by the server. Tapping a plan adds it to or removes it from the circle on
 * the server, and every successful change sets bit 1 of result_code and reports it through
 * activity.setResult.
 */
package cn.cyvinex.mappy.page_circle.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.ArraySet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseFragment;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Plan;
import cn.cyvinex.mappy.models.MS_Poi;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.utils.RoundImageView;
import cn.cyvinex.mappy.utils.ToastUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Circle_Manager_Fragment extends MS_BaseFragment {


    /**
     * Circle identifier sent with every server call here; set by the constructor or read back from
     * the arguments bundle in initView.
     */
    private String identifier;
    /**
     * The value "信息" selects POI mode and any other value selects plan mode; it must be non-null
     * by the time initView compares it.
     */
    private String type;
    private SwipeRefreshLayout swipeRefreshLayout;


    /**
     * Android needs a public no-argument constructor to recreate a fragment; in that case
     * identifier and type stay null until initView reads them from bundle.
     */
    public MS_Circle_Manager_Fragment() {
    }

    /**
     * Writes both values into the arguments as well as the fields, so a recreated instance can
     * restore them in initView.
     */
    public MS_Circle_Manager_Fragment(String identifier, String type) {
        this.identifier = identifier;
        this.type = type;
        bundle = new Bundle();
        bundle.putString("identifier", identifier);
        bundle.putString("type", type);
        setArguments(bundle);
    }

    private RecyclerView recyclerView;
    private Manager_Plan_MAdapter plan_adapter;
    /**
     * Next page to request on load-more; down_load_my_plans sets and advances it only when a
     * request succeeds.
     */
    private int page_num = 1;
    /**
     * Bit flags handed to the hosting activity as its result; bit 1 means the circle's plan
     * membership changed at least once.
     */
    private int result_code;
    /**
     * Plans the server reports as belonging to the circle; check_select reads only their
     * identifiers.
     */
    private List<MS_Plan> selects = new ArrayList<>();

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        // A null type means the no-argument constructor was used, so identifier and type come from
        // the arguments bundle instead.
        if (type == null && bundle != null) {
            identifier = bundle.getString("identifier");
            type = bundle.getString("type");
        }
        swipeRefreshLayout = $(R.id.ms_title_recycler_swip_refresh_layout);
        recyclerView = $(R.id.ms_title_recycler_view);
         if (type.equals("信息")){
             poi_adapter = new Manager_Poi_MAdapter(R.layout.ms_poi_item_layout);
             // Points the adapter's load-more footer at the shared layout and its loading, failed
             // and ended view ids.
             poi_adapter.setLoadMoreView(new LoadMoreView() {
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
             poi_adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                 @Override
                 public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                     MS_Poi ms_poi = (MS_Poi) adapter.getItem(position);
                     // The tapped MS_Poi is passed whole as the "poi" extra, so MS_Poi must be
                     // storable in an Intent.
                     startActivity(new Intent(activity, MS_Poi_Edit_Activity.class).putExtra("poi",ms_poi));
                 }
             });
             poi_adapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
                 @Override
                 public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                     MS_Poi poi = (MS_Poi) adapter.getItem(position);
                     // The item is only removed from the list after the server reports success, so
                     // a failed delete leaves the row in place; onFailure does nothing, so a
                     // network error gives no toast.
                     new AlertDialog.Builder(activity)
                             .setTitle("确认删除" + poi.title+"?")
                             .setPositiveButton("确定", (dialog, which) -> {
                                 //删除Poi
                                     MS_Server.ser.delete_circle_poi(MS_User.mstoken(), poi.identifier).enqueue(new Callback<JsonObject>() {
                                         @Override
                                         public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                             if (Utils.success(response)){
                                                 // Removes this exact object from the adapter's
                                                 // backing list, then redraws everything because no
                                                 // position is tracked.
                                                 adapter.getData().remove(poi);
                                                 poi_adapter.notifyDataSetChanged();
                                             }
                                             else {
                                                 showToast("删除失败");
                                             }
                                         }

                                         @Override
                                         public void onFailure(Call<JsonObject> call, Throwable t) {

                                         }
                                     });
                             })
                             .setNegativeButton("取消", null)
                             .show();

                     // Returning true consumes the long press so it is not also handled as a
                     // normal tap.
                     return true;
                 }
             });


             // The POI list gets no load-more listener, and each fetch replaces the whole list.
             recyclerView.setLayoutManager(new LinearLayoutManager(activity,RecyclerView.VERTICAL,false));
             recyclerView.setAdapter(poi_adapter);
             swipeRefreshLayout.setOnRefreshListener(() -> {
                 down_load_pois();
             });
             down_load_pois();
        }
         else {
            plan_adapter = new Manager_Plan_MAdapter(R.layout.ms_circle_manager_plan_item_layout);
            plan_adapter.setLoadMoreView(new LoadMoreView() {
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
            plan_adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    MS_Plan plan = (MS_Plan) adapter.getItem(position);
                    // checked is set only by check_select and means the plan is in the circle, so
                    // a tap toggles membership: a checked plan is removed and an unchecked one is
                    // added.
                    if (plan.checked){
                        MS_Server.ser.delete_circle_plan(MS_User.mstoken(), identifier,plan.identifier).enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                if (Utils.success(response)){
                                    // Re-fetches the circle's plans, which replaces selects and
                                    // calls check_select when it returns; the notifyDataSetChanged
                                    // just below runs before that, so it still shows the old
                                    // marks.
                                    down_load_circle_plans();
                                    plan_adapter.notifyDataSetChanged();
                                    // OR-ing keeps the flag at 1 no matter how many changes
                                    // succeed, and any other bits are kept.
                                    result_code = result_code |1;
                                    activity.setResult(result_code);
                                }
                                else {
                                    ToastUtil.showShort(activity,"移除失败");
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {

                            }
                        });
                    }
                    else {
                        MS_Server.ser.put_circle_plans(MS_User.mstoken(), identifier,plan.identifier).enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                if (Utils.success(response)){
                                    // The add response already carries the circle's updated plan
                                    // list in ms_content, so selects is replaced from it with no
                                    // second request.
                                    selects = new Gson().fromJson(response.body().get("ms_content"), new TypeToken<List<MS_Plan>>(){}.getType());
                                    check_select();
                                    result_code = result_code |1;
                                    activity.setResult(result_code);
                                }
                                else {
                                    ToastUtil.showShort(activity,"更新失败");
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {

                            }
                        });
                    }

                }
            });

            // Load-more appends the page numbered page_num; the library calls this when the list
            // scrolls to its end.
            plan_adapter.setOnLoadMoreListener(() -> {
                down_load_my_plans(false);
            },recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity,RecyclerView.VERTICAL,false));
            recyclerView.setAdapter(plan_adapter);
            swipeRefreshLayout.setOnRefreshListener(() -> {
                down_load_my_plans(true);
            });
            // The two requests run at once and may finish in either order: check_select runs when
            // the circle plans arrive and again after each page of plans, so the marks end up
            // right either way.
            down_load_circle_plans();
            down_load_my_plans(true);
        }

    }

    /**
     * On success replaces selects and remarks the current list; on failure or an unsuccessful
     * response selects and the marks stay as they were.
     */
    private void down_load_circle_plans() {
        // 下载圈子内容
        MS_Server.ser.get_circle_plans(MS_User.mstoken(),identifier).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)){
                    List<MS_Plan> reslut = new Gson().fromJson(response.body().get("ms_content"), new TypeToken<List<MS_Plan>>(){}.getType());
                    selects = reslut;
                    check_select();
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * new_data asks for page 1 and, when it succeeds, restarts page_num at 1 and replaces the
     * list. false appends the next page.
     */
    private void down_load_my_plans(boolean new_data) {
        // A refresh always asks for page 1; load-more asks for page_num, which a prior success has
        // advanced.
        int page = new_data ? 1 : page_num;

        MS_Server.ser.get_plan(MS_User.mstoken(),page).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)){
                    // page_num is only written on success, so a failed load-more retries the same
                    // page. Example: a refresh that returns items sets page_num to 1 and then 2,
                    // and the next load-more asks for page 2 and leaves page_num at 3.
                    page_num = page;
                    List<MS_Plan> reslut = new Gson().fromJson(response.body().get("ms_content"), new TypeToken<List<MS_Plan>>(){}.getType());
                    // An empty page marks the end of loading without advancing page_num; on a
                    // refresh it also leaves the current list on screen instead of clearing it.
                    if (reslut.size() == 0){
                        plan_adapter.loadMoreEnd();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    else {
                        if (new_data){
                            // setNewData replaces the list on refresh, while addData below appends
                            // for load-more; only the refresh path has a spinner to stop.
                            plan_adapter.setNewData(reslut);
                            plan_adapter.loadMoreComplete();
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        else {
                            plan_adapter.addData(reslut);
                            plan_adapter.loadMoreComplete();
                        }
                        page_num++;
                        //下载数据完成
                        new Handler().postDelayed(() -> {
                            check_select();
                        },200);

                    }
                }
                else {
                    // Both failure paths put the footer into its failed state and stop the refresh
                    // spinner, leaving page_num unchanged.
                    plan_adapter.loadMoreFail();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                plan_adapter.loadMoreFail();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

    }

    /**
     * Builds a set of circle plan identifiers, then sets checked on every loaded plan by
     * membership in that set, so the cost grows with the sum of the two list sizes rather than
     * their product. Duplicate identifiers collapse to one entry, and plans no longer in selects
     * are unchecked.
     */
    private void check_select() {
        Set<String> set = new ArraySet<>();
        for (MS_Plan post: selects){
            set.add(post.identifier);
        }
        for (MS_Plan post: plan_adapter.getData()){
            post.checked = set.contains(post.identifier);
        }
        plan_adapter.notifyDataSetChanged();
    }

    /**
     * Only created in POI mode; in plan mode it stays null and is not used.
     */
    Manager_Poi_MAdapter poi_adapter;
    private void down_load_pois() {
        MS_Server.ser.get_circle_pois(MS_User.mstoken(),identifier).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)){
                    List<MS_Poi> reslut = new Gson().fromJson(response.body().get("ms_content"), new TypeToken<List<MS_Poi>>(){}.getType());
                    // An empty result ends loading and keeps whatever list is already shown; a
                    // non-empty one replaces the whole list, since POIs are never paged here.
                    if (reslut.size() == 0){
                        poi_adapter.loadMoreEnd();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    else {
                        poi_adapter.setNewData(reslut);
                        poi_adapter.loadMoreComplete();
                        swipeRefreshLayout.setRefreshing(false);

                    }
                }
                else {
                    poi_adapter.loadMoreFail();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                poi_adapter.loadMoreFail();
                swipeRefreshLayout.setRefreshing(false);

            }
        });

    }

    /**
     * Binds one plan row: the check icon reflects checked, and the cover image comes from
     * title_page when it is present.
     */
    class Manager_Plan_MAdapter extends BaseQuickAdapter<MS_Plan, BaseViewHolder> {

        public Manager_Plan_MAdapter(int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, MS_Plan item) {
            RoundImageView image = helper.itemView.findViewById(R.id.ms_circle_manager_plan_item_img);
            TextView title = helper.itemView.findViewById(R.id.ms_circle_manager_plan_item_title);
            ImageView check = helper.itemView.findViewById(R.id.ms_circle_manager_plan_item_check_btn);
            // INVISIBLE rather than GONE keeps the icon's space, so rows keep the same layout
            // whether a plan is checked or not.
            check.setVisibility(item.checked?View.VISIBLE:View.INVISIBLE);
            // title_page is appended to a fixed image host, so it is a relative path; a null or
            // empty value falls back to the bundled placeholder image.
            if (item.title_page != null && item.title_page.length() > 0){
                Glide.with(activity)
                        .load("https://www.images.example"+item.title_page)
                        .into(image);
            }else {
                Glide.with(activity)
                        .load(R.mipmap.travel_plan_placehold)
                        .into(image);
            }
            title.setText(item.title);

        }
    }

    /**
     * Binds one POI row from its title and remark; the icon comes from the POI's own resource id.
     */
    class Manager_Poi_MAdapter extends BaseQuickAdapter<MS_Poi, BaseViewHolder> {
        public Manager_Poi_MAdapter(int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, MS_Poi item) {
            ImageView image = helper.itemView.findViewById(R.id.ms_poi_item_image);
            TextView title = helper.itemView.findViewById(R.id.ms_poi_item_title);
            TextView sub_title = helper.itemView.findViewById(R.id.ms_poi_item_sub_title);
            // get_vie returns a drawable resource id, because setImageResource takes only an id.
            image.setImageResource(item.get_vie());
            title.setText(item.title);
            sub_title.setText(item.remark);
        }
    }


    /**
     * The root layout must contain the swipe-refresh layout and recycler view whose ids initView
     * looks up.
     */
    @Override
    protected int setRootView() {
        return R.layout.ms_faver_fragment;
    }
}
