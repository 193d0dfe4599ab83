/*
 * Shows the current user's shielded users in a pull-to-refresh list, loaded from
 * MS_Server.get_shield_list with the session token. After each successful load,
 * MS_User.currend_user.shield_list is rebuilt from the identifiers of every user the adapter
 * holds. The row binder reads that shared list to label each row's toggle button. Tapping a button
 * calls not_look_change, replaces the shared list with the server's reply and rebinds all rows;
 * tapping a row opens a profile screen. setData relies on the views that initView looks up.
 */
package cn.cyvinex.mappy.page_user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Application;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_CircleMember;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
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

public class MS_Shield_List_Activity extends MS_BaseActivity
{

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    MAdapter adapter;
    private MS_TitleBar titleBar;
    /**
     * Reset to 1 on every refresh and advanced by one after each successful load.
     */
    private int page_number = 1;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_title_recycler_load_layout);
        titleBar = new MS_TitleBar(this).hiden_right_btn().set_title_text("屏蔽列表");
        swipeRefreshLayout = $(R.id.ms_title_recycler_swip_refresh_layout);
        recyclerView = $(R.id.ms_title_recycler_view);
    }

    @Override
    protected void setData(Bundle savedInstanceState)
    {
        super.setData(savedInstanceState);
        // Rows use the circle-member item layout; the load-more footer maps its loading, failed
        // and ended states to views in ms_recycler_load_more.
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
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                MS_User member = (MS_User) adapter.getItem(position);
                // The current user's own row opens MS_UserInfo_Activity and any other row opens
                // MS_Person_Activity, both receiving the identifier as the "id" extra.
                Class activity_class = member.identifier.equals(MS_User.currend_user.identifier)? MS_UserInfo_Activity.class : MS_Person_Activity.class;
                MS_Shield_List_Activity.this.context.startActivity(new Intent(MS_Shield_List_Activity.this.context,activity_class).putExtra("id",member.identifier));
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

        recyclerView.setAdapter(adapter);

        // Both pull-down and first display run a full refresh, which resets page_number and
        // replaces the adapter data instead of appending.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            get_shield_data(true);
        });
        get_shield_data(true);
    }


    class MAdapter extends BaseQuickAdapter<MS_User,BaseViewHolder>
    {
        public MAdapter(int layoutResId)
        {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder holder, MS_User item)
        {
            RoundedImageView avatar = holder.itemView.findViewById(R.id.ms_circle_member_item_avatar);
            TextView name = holder.itemView.findViewById(R.id.ms_circle_member_item_name);
            TextView focus_btn = holder.itemView.findViewById(R.id.ms_circle_member_item_focus_btn);

            avatar.setBorderColor(16777215);
            Glide.with(MS_Application.getContext()).load("https://www.app-host.example"+item.avatar).into(avatar);
            name.setText(item.name);
            // shield_list holds identifiers, so a missing id (index below zero) gets the shield
            // label and a present one gets the unshield label. After a load, every listed user
            // starts with the unshield label.
            focus_btn.setText(MS_User.currend_user.shield_list.indexOf(item.identifier) < 0?"屏蔽":"取消屏蔽");
            // Hides the toggle on the current user's own row so they cannot shield themselves.
            focus_btn.setVisibility(item.identifier.equals(MS_User.currend_user.identifier)?View.GONE:View.VISIBLE);
            // A new listener is set on every bind, so a recycled holder always acts on the item it
            // currently shows.
            focus_btn.setOnClickListener(v -> {
                MS_Server.ser.not_look_change(MS_User.mstoken(), item.identifier).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (Utils.success(response)){
                            JsonObject j = response.body();
                            // Replaces the shared list with the server's ms_content list, which
                            // the toast check and the rebind below then read.
                            MS_User.currend_user.shield_list = new Gson().fromJson(j.get("ms_content"),new TypeToken<List<String>>(){}.getType());
                        }
                        // The toast is chosen from shield_list as it stands after the reply. On a
                        // non-success reply the list is unchanged, so the message reflects the
                        // earlier state.
                        if (MS_User.currend_user.shield_list.indexOf(item.identifier) < 0)
                        {
                            ToastUtil.showShort(MS_Shield_List_Activity.this.context,"取消屏蔽"+item.name);
                        }else
                        {
                            ToastUtil.showShort(MS_Shield_List_Activity.this.context,"已蔽"+item.name);
                        }
                        // Rebinding all rows lets each label pick up the new list; an unshielded
                        // user stays in the list with a changed label.
                        MS_Shield_List_Activity.this.adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        ToastUtil.showShort(MS_Shield_List_Activity.this.context,"操作失败");
                        // Redraws rows without touching data, so labels still match the unchanged
                        // shield_list.
                        MS_Shield_List_Activity.this.adapter.notifyDataSetChanged();
                    }
                });
            });
        }
    }

    private void get_shield_data(boolean is_refresh)
    {
        if (is_refresh) page_number = 1;
        MS_Server.ser.get_shield_list(MS_User.mstoken()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)) {
                    JsonObject jsonObject = response.body();
                    List<MS_User> user_list = new Gson().fromJson(jsonObject.get("ms_content"),new TypeToken<List<MS_User>>(){}.getType());
                    // A refresh replaces the data and stops the spinner; otherwise the parsed
                    // users are appended.
                    if (is_refresh) {
                        adapter.setNewData(user_list);
                        adapter.loadMoreComplete();
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        adapter.addData(user_list);
                        adapter.loadMoreComplete();
                    }
                    page_number++;
                    // rebuild the shield list from all loaded users
                    MS_User.currend_user.shield_list.clear();
                    // Example: with users A and B loaded, shield_list becomes exactly [A, B]
                    // whatever it held before, so an id not in the loaded data is dropped.
                    for (MS_User old : adapter.getData())
                    {
                        MS_User.currend_user.shield_list.add(old.identifier);
                    }
                    // 延时通知adapter
                    new Handler().postDelayed(() -> adapter.notifyDataSetChanged(), 200);
                } else {
                    // A non-success reply marks the footer as failed and stops the spinner,
                    // leaving the data and shield_list as they were.
                    adapter.loadMoreFail();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network or parse failure is handled the same way as a non-success reply.
                adapter.loadMoreFail();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

}
