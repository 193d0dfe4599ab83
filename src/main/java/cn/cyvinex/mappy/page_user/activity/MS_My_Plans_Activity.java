/*
 * Shows the current user's travel plans as a paged list with pull-to-refresh and load-more, opens
 * a plan's detail screen on tap, deletes a plan after confirmation on long press, and opens the
 * add-plan dialog from a button. Every path that changes the data goes back through load_data. A
 * refresh asks for page 1 and replaces planList, and load-more asks for page_number and appends.
 * PlanAdapter renders planList as cards, and its item ids are list indices, which the click
 * handlers use to find plans again. loadCompleted stops the list's spinners after each request,
 * whatever its outcome.
 */
package cn.cyvinex.mappy.page_user.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Plan;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.page_plan.activity.MS_Plan_Detail_Activity;
import cn.cyvinex.mappy.page_plan.dialog.MS_Plan_Add_Dialog;
import cn.cyvinex.mappy.utils.ScreenUtil;
import cn.cyvinex.mappy.utils.Utils;
import cn.cyvinex.mappy.utils.XListView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 主要功能: 选择计划跳转到计划详情
 */
public class MS_My_Plans_Activity extends MS_BaseActivity{
    private MS_TitleBar titleBar;
    private XListView listView;

    /**
     * Backing list for PlanAdapter; only a successful refresh clears it, and every successful load
     * appends to it.
     */
    private List<MS_Plan> planList = new ArrayList<>();
    private PlanAdapter adapter;
    /**
     * The next page to request; it starts at 1 and is reset to 1 by every refresh that succeeds.
     */
    private int page_number = 1;
    /**
     * Empty-state view, toggled after each successful load according to whether planList is empty.
     */
    private View none;

    @Override
    protected void initView(Bundle savedInstanceState) {

        setContentView(R.layout.ms_my_plans_activity);

        titleBar = new MS_TitleBar(this).set_title_text("旅行计划").hiden_right_btn();

        $(v -> show_add_plan_dailog(),R.id.ms_add_new_plan_btn);

        listView = $(R.id.ms_my_plan_list_view);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                load_data(true);
            }

            @Override
            public void onLoadMore() {
                load_data(false);
            }
        });
        // id comes from PlanAdapter.getItemId, which returns the plan's index, so it indexes
        // planList directly.
        listView.setOnItemClickListener((parent, view, position, id) -> show_detail((int) id));
        // delete returns true, which consumes the long press so it is not also handled as a click.
        listView.setOnItemLongClickListener((parent, view, position, id) -> delete((int) id));
        adapter = new PlanAdapter();
        listView.setAdapter(adapter);

        none = $(R.id.ms_user_mine_frag_plan_none);

        load_data(true);
    }

    /**
     * Requests one page and merges it into planList. Example: after the first refresh page_number
     * is 2; a load-more requests page 2 and leaves page_number at 3; a later refresh requests page
     * 1 and resets it to 2. An unsuccessful or failed response leaves page_number and planList
     * unchanged.
     */
    final void load_data(final boolean isRefresh){
        int page = isRefresh ? 1 : page_number;
        MS_Server.ser.get_plan(MS_User.mstoken(),page).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)){
                    // Committing page before the increment below leaves page_number at page + 1
                    // for both refresh and load-more.
                    page_number = page;

                    JsonObject object = response.body();
                    Gson g = new Gson();
                    List<MS_Plan> plans = g.fromJson(response.body().get("ms_content"),new TypeToken<List<MS_Plan>>() {}.getType());

                    // A refresh replaces the list; load-more keeps the earlier pages.
                    if (isRefresh) planList.clear();
                    planList.addAll(plans);
                    adapter.notifyDataSetChanged();
                    none.setVisibility(planList.size() == 0 ? View.VISIBLE : View.GONE);
                    page_number += 1;
                }
                // Reached for unsuccessful responses too, so the spinners stop either way.
                loadCompleted();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                loadCompleted();

            }
        });
    }

    private void show_add_plan_dailog(){
        MS_Plan_Add_Dialog dialog = new MS_Plan_Add_Dialog(this);
        // Reloads from page 1 whenever the dialog closes, whether or not a plan was added.
        dialog.setOnDismissListener(dialog1 -> load_data(true));
        dialog.show();
    }

    private void show_detail(int position){
        startActivity(new Intent(this, MS_Plan_Detail_Activity.class)
                .putExtra("identifier",planList.get(position).identifier));
    }

    /**
     * Only shows the confirmation here. The server call runs when the positive button is pressed,
     * and on success the list is reloaded from page 1 instead of the entry being removed locally.
     */
    private boolean delete(final int position){

        new AlertDialog.Builder(this)
                .setTitle("删除计划")
                .setPositiveButton("确定", (dialog, which) -> MS_Server.ser.Delete_plan(MS_User.mstoken(),planList.get(position).identifier)
                        .enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                if (Utils.success(response)){
                                    showShotToast("删除成功");
                                    load_data(true);
                                }else {
                                    showShotToast("删除失败");
                                }

                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                showShotToast("删除失败");
                            }
                        }))
                .setNegativeButton("取消",null)
                .show();
        return true;
    }

    private void loadCompleted(){
        listView.stopLoadMore();
        listView.stopRefresh();
        // Sets the time shown in the pull header, formatted as month-day hour:minute.
        listView.setRefreshTime(new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date()));
        listView.refreshDrawableState();
    }

    class PlanAdapter extends BaseAdapter {

        /**
         * Image width is the screen width minus 24 dp. Example: a 1080 px screen where dip2px
         * gives 72 px yields 1008 px wide and (int) (1008 * 0.3988604) = 402 px high.
         */
        private int img_w = ScreenUtil.getScreenWidth(context) - Utils.dip2px(context, 24);
        private int img_h = (int) (img_w * 0.3988604F);

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            MS_Plan plan = planList.get(position);

            // A new card is inflated on every call, so nothing carries over from an earlier row.
            View contentView = View.inflate(context, R.layout.ms_plan_card, null);
            ImageView iconImg = contentView.findViewById(R.id.ms_plan_title_page);
            iconImg.getLayoutParams().width = img_w;
            iconImg.getLayoutParams().height = img_h;
            TextView titleText = contentView.findViewById(R.id.plan_title);
            TextView user_nameText = contentView.findViewById(R.id.plan_user_name);
            TextView nunText = contentView.findViewById(R.id.ms_plan_site_number);
            // The cover loads only for a non-empty title_page, appended to the fixed host.
            // Otherwise the card keeps the layout's default image.
            if (plan.title_page != null && plan.title_page.length() > 0) {
                Glide.with(context)
                        .load("https://www.travel-app.example" + plan.title_page)
                        .into(iconImg);
            }
            titleText.setText(plan.title);
            user_nameText.setText(plan.user.name);
            nunText.setText(plan.items_num+"");
            return contentView;
        }

        @Override
        public int getCount() {
            return planList.size();
        }

        @Override
        public Object getItem(int position) {
            return planList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; the click listeners rely on this to index planList.
            return position;
        }
    }
}
