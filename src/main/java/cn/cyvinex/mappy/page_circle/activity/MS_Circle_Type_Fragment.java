/*
 * Shows the circles of a single type as a paged list with pull-to-refresh and a join button on
 * each row. The type comes from the constructor and is also saved in the fragment arguments so
 * that initView can recover it. initView then builds the adapter and loads page 1. down_load_datas
 * replaces the rows on reList and appends them otherwise, and reload_data scrolls to the top and
 * refetches. Joining a circle and a RESULT_OK from the detail screen both notify the static
 * OnCircleContentChangeListener.
 */
package cn.cyvinex.mappy.page_circle.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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

public class MS_Circle_Type_Fragment extends MS_BaseFragment {

    /**
     * Called when circle membership or content may have changed, so that another screen can react.
     */
    public interface OnCircleContentChangeListener {
        void circle_content_changed();
    }

    MAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The next page to request. It resets to 1 when a reList succeeds and advances only after a
     * non-empty page.
     */
    private int page_number = 1;
    private String request_type;
    private final static int CIRCLE_TYPE_COTNENT = 3076;
    /**
     * Static, so one listener is shared by every instance; it stays null until something assigns
     * it.
     */
    public static OnCircleContentChangeListener onCircleContentChangeListener;

    /**
     * If bundle is null here, initView reads request_type from the arguments.
     */
    public MS_Circle_Type_Fragment() {
        if (bundle != null)
            request_type = bundle.getString("request_type");
    }
    /**
     * The type is also kept in the arguments, which lets a fragment recreated through the no-arg
     * constructor read it back in initView.
     */
    public MS_Circle_Type_Fragment(String type) {
        request_type = type;
        bundle = new Bundle();
        bundle.putString("request_type", type);
        setArguments(bundle);
    }

    @Override
    protected int setRootView() {
        return R.layout.ms_faver_fragment;
    }

    @Override
    protected void initView(View fragment_layout, Bundle savedInstanceState) {
        if (request_type == null && getArguments() != null)
            request_type = getArguments().getString("request_type");
        swipeRefreshLayout = $(R.id.ms_title_recycler_swip_refresh_layout);
        recyclerView = $(R.id.ms_title_recycler_view);
        adapter = new MAdapter(R.layout.ms_circle_item_layout);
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
        // Load-more appends the page held in page_number; reList stays false so the existing rows
        // are kept.
        adapter.setOnLoadMoreListener(()-> down_load_datas(false), recyclerView);
        adapter.setOnItemClickListener((adapter, view, position) -> {
            // Opens the detail screen for the tapped circle; the request code lets
            // onActivityResult recognise its result.
            startActivityForResult(new Intent(activity, MS_Circle_Detail_Activity.class).putExtra("identifier", ((MS_Circle) adapter.getItem(position)).identifier), CIRCLE_TYPE_COTNENT);
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout.setOnRefreshListener(()-> down_load_datas(true));

        down_load_datas(true);
    }

    private void down_load_datas(boolean reList) {
        // Without a type, nothing is requested.
        if(request_type == null) return;
        // page_number starts at 1 and becomes 2 after the first non-empty page, while a reList
        // always asks for page 1. There is no request counter here, so responses are applied in
        // the order they arrive.
        int page = reList ? 1 : page_number;
        MS_Server.ser.get_circle_by_type(MS_User.mstoken(), page, request_type).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(Utils.success(response)) {
                    page_number = page;
                    JsonObject content = response.body();
                    List<MS_Circle> circle_array = new Gson().fromJson(content.get("ms_content"), new TypeToken<List<MS_Circle>>(){}.getType());
                    // An empty page ends load-more without advancing page_number; on a reList the
                    // rows are also replaced by the empty list.
                    if(circle_array.size() == 0) {
                        if(reList)
                            adapter.setNewData(circle_array);
                        adapter.loadMoreEnd();
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }
                    if(reList) {
                        adapter.setNewData(circle_array);
                        adapter.loadMoreComplete();
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        adapter.addData(circle_array);
                        adapter.loadMoreComplete();
                    }
                    // Advances only after a non-empty page, so the next load-more asks for the
                    // following page.
                    page_number++;
                    new Handler().postDelayed(()-> adapter.notifyDataSetChanged(),200);
                } else {
                    // A server-side failure shows the load-more retry state and stops the refresh
                    // spinner.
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

    @Override
    public void reload_data() {
        super.reload_data();
        // Runs only after initView has created the views; before that, only the base class call
        // takes effect.
        if(recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
            down_load_datas(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the detail screen opened above fires the listener; this fragment
        // does not reload itself here.
        if(resultCode == Activity.RESULT_OK && requestCode == CIRCLE_TYPE_COTNENT) {
            if(onCircleContentChangeListener != null)
                onCircleContentChangeListener.circle_content_changed();
        }
    }

    class MAdapter extends BaseQuickAdapter<MS_Circle, BaseViewHolder> {
        public MAdapter(int layoutResId) {
            super(layoutResId);
        }
        @Override
        protected void convert(BaseViewHolder helper, MS_Circle item) {
            ImageView imgView = helper.itemView.findViewById(R.id.ms_circle_item_img);
            TextView titleView = helper.itemView.findViewById(R.id.ms_circle_item_title);
            TextView subTitleView = helper.itemView.findViewById(R.id.ms_circle_item_sub_title);
            TextView joinBtn = helper.itemView.findViewById(R.id.ms_circle_item_join_btn);
            if (item.title_page != null && item.title_page.length() > 0)
                Glide.with(activity).load("https://www.circles.example" + item.title_page).into(imgView);
            titleView.setText(item.name);
            subTitleView.setText(item.member_list.size() + "人已加入 · " + item.content_num + "篇内容");
            // A row counts as joined when the current user's identifier is in its member_list.
            if(item.member_list.indexOf(MS_User.currend_user.identifier) < 0) {
                joinBtn.setText("加入");
                // setCompoundDrawables draws with the drawable's own bounds, so the icon is given
                // a square of 20 sp converted to pixels.
                Drawable img = getResources().getDrawable(R.mipmap.nav_icons_add_def);
                int s = Utils.sp2px(activity, 20);
                img.setBounds(0, 0, s, s);
                joinBtn.setCompoundDrawables(img, null, null, null);
                joinBtn.setTextColor(0xff78849e);
                // Tapping sends a join request for this circle; the row itself changes only
                // through member_list and the redraw below.
                joinBtn.setOnClickListener(v -> {
                    MS_Server.ser.join_circle(MS_User.mstoken(), item.identifier).enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            if(Utils.success(response)) {
                                MS_Circle cir = new Gson().fromJson(response.body().get("ms_content"), MS_Circle.class);
                                // approve 0: joined directly, 1: request sent to the circle owner
                                switch (cir.approve) {
                                    case 0:
                                        // Adding the user locally makes the next redraw show the
                                        // row as joined without a refetch.
                                        item.member_list.add(MS_User.currend_user.identifier);
                                        showToast("加入成功");
                                        break;
                                    case 1:
                                        // An approval request leaves member_list unchanged, so the
                                        // row keeps its join button.
                                        new AlertDialog.Builder(activity).setTitle("已向圈主提出加入申请").setPositiveButton("知道了", null).show();
                                        break;
                                }
                                // Every successful response redraws the list and notifies the
                                // listener, including approve values not handled above.
                                adapter.notifyDataSetChanged();
                                if(onCircleContentChangeListener != null)
                                    onCircleContentChangeListener.circle_content_changed();
                            } else {
                                // The failure text comes from the response body's ms_message, or the HTTP status code when there is no body.
                                showToast("加入失败：" + (response.body() != null ? response.body().get("ms_message").getAsString() : String.valueOf(response.code())));
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            // A transport failure only shows a toast; the row stays unjoined.
                            showToast("请求失败");
                        }
                    });
                });
            } else {
                joinBtn.setText("已加入");
                joinBtn.setCompoundDrawables(null, null, null, null);
                // Alpha 0x88 dims the joined label to about half opacity.
                joinBtn.setTextColor(0x8878849e);
                // Rows are reused, so any join listener left from another circle has to be removed
                // here.
                joinBtn.setOnClickListener(null);
            }
        }
    }
}
