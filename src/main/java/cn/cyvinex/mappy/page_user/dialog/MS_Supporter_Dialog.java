/*
 * A bottom-sheet dialog that ranks the supporters of one user, optionally narrowed by publish ids,
 * in a paged list with a header row for the current user's own standing. Every onStart refreshes
 * from page 1, as does swipe-to-refresh, while the adapter's load-more requests the next page.
 * Both paths go through request_data, which shares the page counter and the adapter, fills the
 * header from the reply's "self" entry, and drives the load-more and refresh indicators. Tapping a
 * row opens the current user's own profile screen or another person's profile, depending on whose
 * row it is.
 */
package cn.cyvinex.mappy.page_user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Supporter;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.page_user.activity.MS_Person_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_UserInfo_Activity;
import cn.cyvinex.mappy.utils.ScreenUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;

import java.lang.reflect.Type;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Supporter_Dialog extends Dialog {

    /**
     * These four views belong to the header row in the dialog layout, not to list items, and show
     * the current user's own place and total.
     */
    private RoundedImageView item_avatar;
    private TextView item_number;
    private TextView item_name;
    private TextView item_quanty;
    /**
     * Every show starts with a refresh that asks for page 1 and sets this to 1 when it succeeds.
     * It then advances only after a non-empty page, so load-more asks for the next unseen page.
     */
    private int page = 0;
    private Context context;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MAdapter adapter;

    /**
     * Passed unchanged to get_supporters on every request. With no extra constructor arguments it
     * is an empty array.
     */
    private String[] publish_id;
    /**
     * The user whose supporters are listed. When it equals the current user, the header row is
     * hidden.
     */
    private String user_id;

    public MS_Supporter_Dialog(@NonNull Context context, String user_id, String... publish_id) {
        super(context, R.style.ActionSheetDialogStyle);
        this.context = context;
        this.user_id = user_id;
        this.publish_id = publish_id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.ms_supporters_dialog_layout, null);

        swipeRefreshLayout = view.findViewById(R.id.ms_title_recycler_swip_refresh_layout);
        recyclerView = view.findViewById(R.id.ms_supporters_recycler);

        item_number = view.findViewById(R.id.ms_supporters_item_number);
        item_name = view.findViewById(R.id.ms_supporters_item_name);
        item_quanty = view.findViewById(R.id.ms_supporters_item_quanty);
        item_avatar = view.findViewById(R.id.ms_supporters_item_avatar);

        adapter = new MAdapter(R.layout.ms_supporters_dialog_item);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                MS_Supporter item = (MS_Supporter) adapter.getItem(position);

                // Compares identifiers: your own row opens MS_UserInfo_Activity and any other row
                // opens MS_Person_Activity, and both receive the row's identifier as "id".
                Class target_class = item.user.identifier.equals(MS_User.currend_user.identifier)? MS_UserInfo_Activity.class: MS_Person_Activity.class;
                context.startActivity(new Intent(context, target_class).putExtra("id", item.user.identifier));
            }
        });

        // Supplies the load-more footer layout and the ids of its loading, failed and ended
        // states, which loadMoreComplete, loadMoreFail and loadMoreEnd switch between.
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
        adapter.setOnLoadMoreListener(()->{
            // Load-more reuses the stored page instead of restarting at 1.
            request_data(false);
        }, recyclerView);

        swipeRefreshLayout.setOnRefreshListener(()-> {
            request_data(true);
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        ViewGroup parent = (ViewGroup)item_number.getParent();
        // Hides the whole header row when you are viewing your own supporters, since a "your
        // standing" line has no meaning there.
        parent.setVisibility(MS_User.currend_user.identifier.equals(user_id)? View.GONE: View.VISIBLE);

        this.setContentView(view);
        setViewLocation();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on each show, so a reopened dialog reloads from page 1 instead of keeping stale
        // rows.
        request_data(true);
    }

    class MAdapter extends BaseQuickAdapter<MS_Supporter, BaseViewHolder> {
        public MAdapter(int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, MS_Supporter item) {
            TextView item_number = helper.itemView.findViewById(R.id.ms_supporters_item_number);
            TextView item_name = helper.itemView.findViewById(R.id.ms_supporters_item_name);
            TextView item_quanty = helper.itemView.findViewById(R.id.ms_supporters_item_quanty);
            RoundedImageView item_avatar = helper.itemView.findViewById(R.id.ms_supporters_item_avatar);

            item_number.setText(item.place);
            item_name.setText(item.user.name);
            // The total is shown with the 金币 (gold coin) suffix, for example a sum of 50 shows
            // "50金币".
            item_quanty.setText(item.sum + "金币");

            // The avatar value is a path appended to the server's base address.
            Glide.with(context).load("https://app.example" + item.user.avatar).apply(new RequestOptions().centerCrop()).into(item_avatar);
        }
    }

    private void request_data(boolean isRefresh) {
        // Trace: a refresh asks for 1, sets page to 1, then increments it to 2 after non-empty
        // rows. Load-more then asks for 2, and so on. An empty page leaves page at the page just
        // requested.
        int request_page = isRefresh ? 1 : page;

        MS_Server.ser.get_supporters(MS_User.mstoken(), user_id, request_page ,publish_id).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)) {
                    page = request_page;
                    JsonObject jsonObject = response.body().get("ms_content").getAsJsonObject();

                    Type type = new  TypeToken<List<MS_Supporter>>(){}.getType();
                    List<MS_Supporter> supportlist = new Gson().fromJson(jsonObject.get("supporters"), type);

                    // "self" describes the current user's own place, name, avatar and sum.
                    MS_Supporter current = new Gson().fromJson(jsonObject.get("self"), MS_Supporter.class);

                    // A place of "0" means the user is not ranked. The header then shows a dash in
                    // grey and 尚未支持 ("not yet supported"); otherwise it shows the place in orange
                    // and the total.
                    if (current.place.equals("0")) {
                        item_number.setText("——");
                        item_number.setTextColor(Color.parseColor("#CDCDCD"));
                        item_quanty.setText("尚未支持");
                    } else {
                        item_number.setText(current.place);
                        item_number.setTextColor(Color.parseColor("#D55400"));
                        item_quanty.setText(current.sum + "金币");
                    }

                    item_name.setText(current.user.name);

                    Glide.with(context).load("https://app.example" + current.user.avatar).apply(new RequestOptions().centerCrop()).into(item_avatar);

                    // An empty page ends paging. On a refresh, the rows already shown are cleared.
                    if (supportlist.size() == 0) {
                        if (isRefresh) adapter.setNewData(supportlist);
                        adapter.loadMoreEnd();
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }

                    // A refresh replaces the rows and stops the spinner, while a load-more
                    // appends. Both re-enable load-more so the next page can be requested.
                    if (isRefresh) {
                        adapter.setNewData(supportlist);
                        adapter.loadMoreComplete();
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        adapter.addData(supportlist);
                        adapter.loadMoreComplete();
                    }
                    // Advances only after a page that had rows.
                    page ++;

                    // Redraws every row 200 ms later on the looper of the thread that handles the
                    // response.
                    new Handler().postDelayed(() -> adapter.notifyDataSetChanged() , 200);
                } else {
                    // An unsuccessful reply is treated like a network failure: load-more shows its
                    // failed state and the spinner stops, with page unchanged so a retry asks for
                    // the same page.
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
     * The same bottom placement as the recharge dialog: x 0, y equal to the screen height, full
     * width and content height.
     */
    private void setViewLocation() {
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        lp.x = 0;//新位置X坐标
        lp.y = ScreenUtil.getScreenHeight(context);//新位置Y坐标
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;//宽度
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;//高度

        this.onWindowAttributesChanged(lp);
    }
}
