/*
 * Shows the signed-in user's own travel posts in a paged, pull-to-refresh list whose first row is
 * a header, with a drafts button in the title bar. setData wires the list listeners and starts the
 * first load. get_new_datas fetches one page from get_TripList and either replaces or appends to
 * travels, the list the adapter reads from. The header row links to the footprint screen and to a
 * dialog for picking single-day or multi-day creation, and shows an empty-state view when travels
 * is empty. A long press on a card asks for confirmation and deletes the post on the server before
 * removing it locally.
 */
package cn.cyvinex.mappy.page_user.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.ms_views.MS_Travel_Card_View;
import cn.cyvinex.mappy.page_create.create_activity.MS_Publish_Travel_Activity;
import cn.cyvinex.mappy.page_create.create_activity.MS_Publish_Travel_batch_Activity;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Travel_Detail_Activity;
import cn.cyvinex.mappy.utils.ScreenUtil;
import cn.cyvinex.mappy.utils.Utils;
import cn.cyvinex.mappy.utils.XListView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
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

public class MS_My_World_Activity extends MS_BaseActivity {

    private MS_TitleBar titleBar;
    /**
     * Holds this activity so the inner adapter and dialog can use it as a Context; it is set in
     * initData.
     */
    private MS_My_World_Activity activity;
    private XListView xListView;
    private My_World_Adapter adapter;
    /**
     * Backing list for My_World_Adapter, created in initData. List row i+1 shows travels.get(i).
     */
    private List<MS_Publish> travels;
    /**
     * Page number sent to get_TripList. Pages start at 1, and a refresh asks for page 1 and resets
     * it to 1 only when it succeeds.
     */
    private int page = 1;


    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        travels = new ArrayList<>();
        activity = this;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_title_xlistview_layout);
        // The title bar's right button opens the drafts screen through travel_draft.
        titleBar = new MS_TitleBar(this).set_title_text("我的旅迹").set_custom_right_btn("草稿", R.mipmap.nav_icon_drafts_def).set_commit_ntn_lisener(view -> travel_draft());
        xListView = $(R.id.ms_title_xlist_view);
    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);
        adapter = new My_World_Adapter();
        // Both pull directions are enabled. The listener below sends a pull-down to
        // get_new_datas(false) and a pull-up to get_new_datas(true).
        xListView.setPullLoadEnable(true);
        xListView.setPullRefreshEnable(true);
        xListView.setAdapter(adapter);
        xListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // A refresh asks for page 1, and its non-empty result replaces the list instead
                // of being appended.
                get_new_datas(false);
            }

            @Override
            public void onLoadMore() {
                // page is advanced before the request so get_new_datas sends it. For example, page
                // 3 becomes 4, and a failed load of page 4 steps it back to 3.
                page += 1;
                get_new_datas(true);
            }
        });
        // The first load goes through the refresh path, so page 1 replaces whatever travels holds.
        get_new_datas(false);
    }


    /**
     * 获取数据
     *
     * @param next_page 是新数据还是下一页
     */
    private void get_new_datas(boolean next_page) {
        // Kept in a local so the callback knows which page this request asked for, even if page
        // changes before the response arrives.
        int request_page = next_page ? page : 1;
        MS_Server.ser.get_TripList(MS_User.mstoken(), MS_User.currend_user.identifier, request_page).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)) {
                    // For a load-more this already equals page. For a refresh it resets page to 1,
                    // so the next load-more asks for page 2.
                    page = request_page;
                    JsonObject object = response.body();
                    // Posts are read from the travel_content array inside the ms_content object
                    // and parsed into MS_Publish items with Gson.
                    JsonElement travel_content_json = object.get("ms_content").getAsJsonObject().get("travel_content");
                    List<MS_Publish> temp_list = new Gson().fromJson(travel_content_json.getAsJsonArray(), new TypeToken<List<MS_Publish>>() {
                    }.getType());
                    // An empty load-more page leaves travels untouched; an empty refresh clears
                    // them, so the header's empty-state view shows.
                    if (temp_list.size() > 0) {
                        if (!next_page) {
                            travels.clear();
                        }
                        travels.addAll(temp_list);
                        adapter.notifyDataSetChanged();
                    } else if (!next_page) {
                        travels.clear();
                        adapter.notifyDataSetChanged();
                    }
                } else if (next_page) {
                    // A rejected load-more undoes the increment made in onLoadMore. A rejected
                    // refresh leaves page as it was.
                    page -= 1;
                }
                // Called on every outcome so both pull indicators stop and the last-refresh label
                // is updated.
                loadCompleted();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (next_page) {
                    page -= 1;
                }
                loadCompleted();
            }
        });
    }

    private void loadCompleted() {
        xListView.stopLoadMore();
        xListView.stopRefresh();
        // The label shows the completion time in the MM-dd HH:mm pattern.
        xListView.setRefreshTime(new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date()));
        xListView.refreshDrawableState();
    }

    private void travel_draft() {
        startActivity(new Intent(this, MS_Travel_Draft_Activity.class));
    }


    /**
     * 我的旅迹，第一项为头部
     */
    private class My_World_Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One extra row holds the header at position 0, so an empty travels still gives a
            // count of 1.
            return travels.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // The header has no backing item, so position 0 maps to null and any later position p
            // maps to travels.get(p - 1).
            if (position == 0) {
                return null;
            } else {
                return travels.get(position - 1);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                // The header is inflated again on each call instead of being recycled, so its
                // listeners and empty-state visibility follow the current travels.
                View head_view = LayoutInflater.from(activity).inflate(R.layout.ms_my_world_head_item, null);
                head_view.findViewById(R.id.my_wordle_trip).setOnClickListener(v -> my_world());
                head_view.findViewById(R.id.world_rel_ms_project_).setOnClickListener(v -> create_travel());
                View none_view = head_view.findViewById(R.id.ms_user_mine_frag_world_none);
                none_view.setOnClickListener(v -> create_travel());
                // getCount() is 1 only when travels is empty, so the empty-state view shows
                // exactly then.
                none_view.setVisibility(getCount() == 1 ? View.VISIBLE : View.GONE);
                return head_view;
            }
            // A recycled view is reused only when it carries a tag; otherwise a new card view is
            // built.
            if (convertView == null || convertView.getTag() == null) {
                convertView = new MS_Travel_Card_View(activity);
            }
            MS_Publish travel = travels.get(position - 1);
            ((MS_Travel_Card_View) convertView).set_data(travel);
            convertView.setOnClickListener(v -> travel_detail(travel));
            // The dialog method returns true, which marks the long press as consumed so the click
            // listener does not also fire.
            convertView.setOnLongClickListener(view -> show_delete_travel_dailog(travel));
            return convertView;
        }

        /** 我的足迹 */
        private void my_world() {
            startActivity(new Intent(activity, MS_My_Footprint_Activity.class));
        }

        /**
         * 选择创建旅迹的方式
         */
        private void create_travel() {
            new Create_Travel_Dailog(activity).show();
        }


        /**
         * 跳转去旅迹详情
         */
        private void travel_detail(MS_Publish travel) {
            MS_Travel_Detail_Activity.show(activity, travel.identifier);
        }


        /**
         * 长按删除旅迹
         */
        private boolean show_delete_travel_dailog(MS_Publish travel) {
            new AlertDialog.Builder(activity)
                    .setTitle("删除旅迹")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The post is deleted on the server first. travels changes only after
                            // a successful response, so a failed delete leaves the row in place.
                            MS_Server.ser.delete_publish_item(MS_User.mstoken(), travel.identifier).enqueue(new Callback<JsonObject>() {
                                @Override
                                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                    if (Utils.success(response)) {
                                        // List.remove(Object) drops the first element equal to
                                        // travel before the redraw. If that was the last post, the
                                        // header's empty-state view appears.
                                        travels.remove(travel);
                                        adapter.notifyDataSetChanged();
                                        showShotToast("删除成功");
                                    } else {
                                        showShotToast("删除失败");
                                    }
                                }

                                @Override
                                public void onFailure(Call<JsonObject> call, Throwable t) {
                                    showShotToast("删除失败");
                                }
                            });
                            adapter.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton("取消", null).show();
            return true;
        }
    }

    /**
     * 创建自己旅迹的弹窗，用于增加旅迹方式的选择
     * 1.创建 单点旅迹文章
     * 2.创建 多点旅迹文章
     */
    private class Create_Travel_Dailog extends Dialog {

        private View root;

        public Create_Travel_Dailog(Activity activity) {
            super(activity, R.style.ActionSheetDialogStyle);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            root = LayoutInflater.from(activity).inflate(R.layout.ms_create_travel_dailog, null);
            setContentView(root);

            // The blog option in the shared layout is hidden, leaving only the single-day and
            // multi-day choices.
            root.findViewById(R.id.ms_create_blog_dailog_single).setVisibility(View.GONE);
            root.findViewById(R.id.ms_create_travel_dailog_single).setOnClickListener(view -> show_single());
            root.findViewById(R.id.ms_create_travel_dailog_mutile).setOnClickListener(view -> show_mutile());

            // The window is made full screen width with content height. It is placed at x 0 and at
            // y equal to the screen height minus the root view's current height.
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.x = 0;// 新位置X坐标
            layoutParams.y = ScreenUtil.getScreenHeight(activity) - root.getHeight(); // 新位置Y坐标
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            onWindowAttributesChanged(layoutParams);
        }


        /**
         * 单日游
         */
        private void show_single() {
            startActivity(new Intent(activity, MS_Publish_Travel_Activity.class));
            // The dialog is dismissed after the create screen starts, so it is gone when the user
            // comes back.
            dismiss();
        }

        /**
         * 多日游
         */
        private void show_mutile() {
            startActivity(new Intent(activity, MS_Publish_Travel_batch_Activity.class));
            dismiss();
        }
    }

}
