/*
 * Shows a paged, pull-to-refresh list of one circle's members, fetched from the server with the
 * circle identifier passed in the launching intent. get_members loads page 1 on refresh and
 * page_number on load-more, and MAdapter draws each row with an owner or "me" label and a follow
 * button. Tapping a row opens a profile screen. A long press lets the circle owner remove another
 * member after confirming. isCircle_creator is only assigned while rows are bound, so whether
 * removal is offered depends on the owner's row having been drawn.
 */
package cn.cyvinex.mappy.page_circle.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_CircleMember;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.page_user.activity.MS_Person_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_UserInfo_Activity;
import cn.cyvinex.mappy.utils.ToastUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Circle_Members_Activity extends MS_BaseActivity {
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    MAdapter adapter;
    /**
     * Circle identifier read from the intent extra "identifier"; when it is null, get_members
     * returns at once and the list stays empty.
     */
    private String identifier;
    /**
     * Page to request on the next load-more. After a successful non-empty fetch of page p it
     * becomes p + 1, so a refresh that loads page 1 leaves it at 2.
     */
    private int page_number = 1;
    /**
     * Becomes true only when MAdapter binds the row with manager 9 and that row's identifier
     * matches the current user; it gates the long-press removal dialog.
     */
    private boolean isCircle_creator;

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        identifier = getIntent().getStringExtra("identifier");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_title_recycler_load_layout);
        swipeRefreshLayout = $(R.id.ms_title_recycler_swip_refresh_layout);
        recyclerView = $(R.id.ms_title_recycler_view);
    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);

        MS_TitleBar titleBar = new MS_TitleBar(this);
        titleBar.set_title_text("圈成员").hiden_right_btn();

        adapter = new MAdapter(R.layout.ms_circle_member_item_layout);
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
        // Scrolling to the end fetches page_number and appends it to the existing rows.
        adapter.setOnLoadMoreListener(() -> get_members(false), recyclerView);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                MS_CircleMember member = (MS_CircleMember) adapter.getItem(position);

                Class c = MS_Person_Activity.class;
                // The current user's own row opens MS_UserInfo_Activity instead of the person
                // page; either screen receives the member identifier under "id".
                if (member.identifier.equals(MS_User.currend_user.identifier)) {
                    c = MS_UserInfo_Activity.class;
                }

                context.startActivity(new Intent(context, c).putExtra("id", member.identifier));
            }
        });
        adapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                MS_CircleMember member = (MS_CircleMember) adapter.getItem(position);
                // Removal is offered only to the owner and never for the owner's own row; true is
                // returned either way, so the long press is always consumed.
                if (isCircle_creator && ! member.identifier.equals(MS_User.currend_user.identifier)) {
                    new AlertDialog.Builder(context).setTitle("移除圈成员").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Sends the token, the circle identifier and the member identifier. On
                            // success the member is dropped from the local data instead of
                            // refetching, and RESULT_OK tells the calling screen that membership
                            // changed.
                            MS_Server.ser.put_circle_member_move_out(MS_User.mstoken(), identifier, member.identifier)
                                    .enqueue(new Callback<JsonObject>() {
                                        @Override
                                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                            if (Utils.success(response)) {
                                                showShotToast("已移除" + member.name);
                                                adapter.getData().remove(member);
                                                adapter.notifyDataSetChanged();
                                                setResult(RESULT_OK);
                                            } else {
                                                // Falls back to an empty string when there is no
                                                // body or no ms_message, so the toast then shows
                                                // only the failure text.
                                                String msg = (response.body() != null && response.body().get("ms_message") != null)
                                                        ? response.body().get("ms_message").getAsString() : "";
                                                showShotToast(member.name + "移除失败。" + msg);
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<JsonObject> call, Throwable t) {
                                            showShotToast("清求失败");
                                        }
                                    });
                        }
                    }).setNegativeButton("取消", null).show();
                }
                return true;
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout.setOnRefreshListener(() -> get_members(true));
        // The first load counts as a refresh, so page 1 replaces any data and stops the spinner.
        get_members(true);
    }

    private void get_members(boolean isRefresh) {
        if (identifier == null) {return;}

        // A refresh always asks for page 1 whatever has been loaded. For example, after pages 1 to
        // 3 page_number is 4, but pulling down still requests 1.
        int page = isRefresh ? 1 : page_number;
        MS_Server.ser.get_circle_members(MS_User.mstoken(), identifier, page)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (Utils.success(response)) {
                            // Reset to the page actually fetched before the increment below, so a
                            // refresh after three pages leaves page_number at 2 rather than 5.
                            page_number = page;
                            Gson gson = new Gson();
                            final List<MS_CircleMember> list = gson.fromJson(response.body().get("ms_content"), new TypeToken<List<MS_CircleMember>>() {}.getType());
                            // An empty page ends load-more and leaves page_number at this page. On
                            // a refresh the rows already shown are kept, because setNewData is not
                            // reached.
                            if (list.size() == 0) {
                                adapter.loadMoreEnd();
                                swipeRefreshLayout.setRefreshing(false);
                                return;
                            }

                            if (isRefresh) {
                                // A refresh replaces all rows, while load-more appends to them.
                                // Only the refresh path stops the swipe spinner, since load-more
                                // never starts it.
                                adapter.setNewData(list);
                                adapter.loadMoreComplete();
                                swipeRefreshLayout.setRefreshing(false);
                            } else {
                                adapter.addData(list);
                                adapter.loadMoreComplete();
                            }

                            page_number++;
                            // Rebinding every row 200 ms later runs convert again, which also
                            // re-evaluates isCircle_creator for the owner's row.
                            new Handler().postDelayed(() -> adapter.notifyDataSetChanged(), 200);
                        } else {
                            if (response.body() != null && response.body().get("ms_message") != null) {
                                showShotToast(response.body().get("ms_message").getAsString());
                            }

                            // Both the server-error path and the network-failure path mark
                            // load-more as failed and stop the refresh spinner, so the user can
                            // retry either way.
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
     * Binds each MS_CircleMember to the row layout. Owner, self and follow state are all read from
     * MS_User.currend_user at bind time.
     */
    class MAdapter extends BaseQuickAdapter<MS_CircleMember, BaseViewHolder> {

        public MAdapter(int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, MS_CircleMember item) {
            RoundedImageView avatar = helper.itemView.findViewById(R.id.ms_circle_member_item_avatar);
            TextView manager = helper.itemView.findViewById(R.id.ms_circle_member_item_manager);
            TextView name = helper.itemView.findViewById(R.id.ms_circle_member_item_name);
            TextView focus_btn = helper.itemView.findViewById(R.id.ms_circle_member_item_focus_btn);
            // item.avatar is used as a path appended to a fixed host prefix.
            Glide.with(context).load("https://www.app-host.example" + item.avatar).into(avatar);
            name.setText(item.name);

            // The button text follows whether the member's identifier is in the current user's
            // following list, and the button is hidden on the user's own row.
            focus_btn.setText(MS_User.currend_user.following.indexOf(item.identifier) < 0 ? "关注" : "已关注");
            focus_btn.setVisibility(item.identifier.equals(MS_User.currend_user.identifier) ? View.GONE : View.VISIBLE);
            focus_btn.setOnClickListener(v -> {
                // On success the server's ms_content replaces the whole local following list. The
                // toast is then chosen from that list, so it reports the resulting state; on an
                // unsuccessful response the old list decides it.
                MS_Server.ser.put_follow(MS_User.mstoken(), item.identifier).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (Utils.success(response)) {
                            JsonObject jsonObject = response.body();
                            MS_User.currend_user.following = new Gson().fromJson(jsonObject.get("ms_content"), new TypeToken<List<String>>(){}.getType());
                        }

                        if (MS_User.currend_user.following.indexOf(item.identifier) < 0) {
                            ToastUtil.showShort(context, "已不再关注" + item.name);
                        } else {
                            ToastUtil.showShort(context, "已关注" + item.name);
                        }

                        // Rebinds all rows so every follow button reflects the updated following
                        // list.
                        adapter.notifyDataSetChanged();
                    }

                    // On a network failure nothing changes and no message is shown.
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                    }
                });
            });

            // manager level 9 marks the circle owner
            if (item.manager == 9) {
                // The owner's row gets a red border and the owner label. This is also the only
                // place isCircle_creator is assigned.
                avatar.setBorderColor(0xffff0000);
                manager.setVisibility(View.VISIBLE);
                manager.setText("圈主");
                isCircle_creator = item.identifier.equals(MS_User.currend_user.identifier);
            } else {
                // A non-owner row belonging to the current user shows the "me" label. Any other
                // row hides the label and resets the border color, because rows are reused.
                if (item.identifier.equals(MS_User.currend_user.identifier)) {
                    manager.setVisibility(View.VISIBLE);
                    manager.setText("我");
                } else {
                    manager.setVisibility(View.GONE);
                    avatar.setBorderColor(0xffffff);
                }
            }
        }
    }
}
