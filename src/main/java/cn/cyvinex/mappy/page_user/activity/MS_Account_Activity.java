/*
 * Shows a paged list of account records from the server, with a month header drawn above the first
 * row of each month. The "_type" intent extra chooses both the row adapter and the endpoint.
 * `down_load_datas` fetches one page and merges it into `accounts`, then marks where each month
 * starts by setting `date_hand` on the shared `MS_Account` objects. Each adapter's `convert` tags
 * its row view with its item, and the item decoration reads that tag to reserve space and draw the
 * month text. Refresh fetches page 1, load-more fetches `page_number`, and only a successful
 * response moves `page_number`.
 */
package cn.cyvinex.mappy.page_user.activity;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Account;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.utils.ScreenUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Account_Activity extends MS_BaseActivity {

    /**
     * Next page for load-more to request. After a successful page it is one past that page, so
     * after a refresh that returns rows it holds 2.
     */
    private int page_number = 1;
    /**
     * Set in `setData` to `MAdapter` or `CAdapter` depending on `type`.
     */
    private BaseQuickAdapter adapter;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Bold 16sp paint for the month header text drawn by the item decoration.
     */
    private TextPaint textPaint;
    /**
     * Lighter 12sp paint for the month total drawn to the right of the header.
     */
    private TextPaint subPaint;

    /**
     * Every record loaded so far across pages, in arrival order. Its objects are the same ones
     * handed to the adapter, so `date_hand` values set here are what the decoration sees through
     * the view tags.
     */
    private List<MS_Account> accounts = new ArrayList<>();

    /**
     * Value of the "_type" extra. "account" selects `MAdapter` and `get_account`, and "detail"
     * selects `CAdapter`. In `down_load_datas`, any value other than "account" calls
     * `get_gain_accounts`.
     */
    private String type;

    @Override
    protected void initView(Bundle savedInstanceState) {

        setContentView(R.layout.ms_title_recycler_load_layout);

        new MS_TitleBar(this).set_title_text("账单").hiden_right_btn();

        swipeRefreshLayout = $(R.id.ms_title_recycler_swip_refresh_layout);
        recyclerView = $(R.id.ms_title_recycler_view);

        textPaint = new TextPaint();
        textPaint.setTextSize(Utils.sp2px(context, 16));
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        subPaint = new TextPaint();
        subPaint.setTextSize(Utils.sp2px(context, 12));
        subPaint.setColor(Color.parseColor("#BCC5D3"));

        type = getIntent().getStringExtra("_type");

    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);

        // Relies on `type`, the paints and the views that `initView` sets up.
        if (type.equals("account")) {
            adapter = new MAdapter(R.layout.ms_account_item_layout);
        }else if (type.equals("detail")){
            adapter = new CAdapter(R.layout.ms_account_item_layout);
        }

        // Supplies the ids of the loading, failed and end states inside the custom load-more
        // footer layout.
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

        // Load-more always appends the page in page_number. Refresh passes true so page 1 is
        // asked for, and page_number restarts at 1 once it succeeds.
        adapter.setOnLoadMoreListener(() -> down_load_datas(false), recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Both methods depend on the `MS_Account` tag that `convert` puts on each row. Views
        // without a tag, such as the load-more footer, get no space and no drawing.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.onDraw(c, parent, state);

                // Draws only on visible children. The header baseline sits 25px above the row top,
                // inside the 150px gap that `getItemOffsets` reserves. The month total starts
                // 300px left of the screen's right edge and appears only when `moonth_sum` is set.
                for (int i = 0; i < parent.getChildCount(); i++){
                    View view = parent.getChildAt(i);
                    MS_Account account = (MS_Account) view.getTag();
                    if (account == null){continue;}
                    if (account.date_hand != null) {
                        c.drawText(account.date_hand, 25, view.getY() - 25, textPaint);
                        if (account.moonth_sum != null){
                            c.drawText("收入 ￥" + account.moonth_sum, ScreenUtil.getScreenWidth(context) - 300, view.getY() - 25, subPaint);
                        }
                    }
                }
            }

            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                MS_Account account = (MS_Account) view.getTag();
                if (account == null) {return;}
                // A row that starts a month gets 150px above it for the header. Every tagged row
                // gets 20px below it.
                if (account.date_hand != null) {
                    outRect.set(0, 150, 0, 20);
                }else{
                    outRect.set(0, 0, 0, 20);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        // Pull-to-refresh reloads from page 1 and replaces the list.
        swipeRefreshLayout.setOnRefreshListener(() -> down_load_datas(true));

        // The first load behaves as a refresh, which is why `accounts` starts empty.
        down_load_datas(true);

    }

    private void down_load_datas(boolean refresh){

        // A refresh always asks for page 1 whatever `page_number` holds. A load-more asks for the
        // stored `page_number`.
        int page = refresh ? 1 : page_number;

        Call<JsonObject> http;
        if (type.equals("account")) {
            http = MS_Server.ser.get_account(MS_User.mstoken(), page);
        }else {
            // Converts the raw zone offset from milliseconds to seconds, e.g. UTC+8 gives
            // 28,800,000 / 1000 = 28800. The raw offset leaves out daylight saving.
            int offset = TimeZone.getDefault().getRawOffset() / 1000;
            http = MS_Server.ser.get_gain_accounts(MS_User.mstoken(), page, offset);
        }

        http.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)){
                    // Set before the empty check, so an empty page leaves `page_number` at the
                    // page that was asked for.
                    page_number = page;
                    JsonObject json =  response.body();
                    Type listType = new TypeToken<ArrayList<MS_Account>>(){}.getType();
                    List<MS_Account> ds = new Gson().fromJson(json.get("ms_content").getAsJsonArray(), listType);
                    // An empty page ends load-more so scrolling stops requesting. On a refresh it
                    // also clears both the list and the adapter.
                    if (ds.size() == 0){
                        if (refresh) {
                            accounts.clear();
                            adapter.setNewData(new ArrayList<MS_Account>());
                        }
                        adapter.loadMoreEnd();
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }else{
                        if (refresh) {
                            accounts.clear();
                        }
                        accounts.addAll(ds);

                        // Walks the whole list, so headers stay correct across page boundaries.
                        // For months March, March, February, the first and third records get a
                        // header and the second gets null. A page that continues the previous
                        // page's month adds no new header.
                        String last = "";
                        for (int i = 0; i < accounts.size(); i++) {
                            String current = (new SimpleDateFormat("yyyy年MM月")).format(accounts.get(i).created_at);
                            if (last.equals(current)){
                                accounts.get(i).date_hand = null;
                            }else {
                                last = current;
                                accounts.get(i).date_hand = current;
                            }
                        }

                        // A refresh replaces the adapter data with this page, and load-more
                        // appends it. The refresh also stops the pull spinner.
                        if (refresh) {
                            adapter.setNewData(ds);
                            adapter.loadMoreComplete();
                            swipeRefreshLayout.setRefreshing(false);
                        } else {
                            adapter.addData(ds);
                            adapter.loadMoreComplete();
                        }
                        // Example: a successful page 2 leaves `page_number` at 3 for the next
                        // load-more.
                        page_number++;

                        // Rebinds every row after 200ms so the decoration re-reads `date_hand` for
                        // rows already on screen, including rows whose header changed.
                        new Handler().postDelayed(() -> adapter.notifyDataSetChanged(), 200);
                    }
                }else{
                    // On a server error `page_number` is unchanged, so the next load-more retries
                    // the same page.
                    adapter.loadMoreFail();
                    swipeRefreshLayout.setRefreshing(false);
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure is handled the same way as a server error.
                adapter.loadMoreFail();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

    }



    /**
     * Row binding for the "account" type: shows the title, subtitle, relative time, and a coin
     * amount styled by action.
     */
    class MAdapter extends BaseQuickAdapter<MS_Account, BaseViewHolder>{

        public MAdapter(int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, MS_Account item) {
            // This tag is the only link between a row view and its record for the item decoration.
            helper.itemView.setTag(item);

            RoundedImageView iconImg = helper.itemView.findViewById(R.id.ms_account_item_icon);
            TextView titleTv = helper.itemView.findViewById(R.id.ms_account_item_title);
            TextView subTitleTv = helper.itemView.findViewById(R.id.ms_account_item_subtitle);
            TextView timeTv = helper.itemView.findViewById(R.id.ms_account_item_time);
            TextView labelTv = helper.itemView.findViewById(R.id.ms_account_item_label);

            titleTv.setText(item.title);
            subTitleTv.setText(item.sub_title);

            java.util.Date nowDate = new java.util.Date();
            // Under 1 hour shows "刚刚". Under 24 hours shows whole hours, so 90 minutes gives
            // 5400000 / 3600000 = 1 "小时前". Under 48 hours shows "昨天" with the clock time. Anything
            // older shows the full date and time.
            timeTv.setText(   nowDate.getTime() < item.created_at.getTime() + 3600 * 1000 ? "刚刚"
                    : nowDate.getTime() < item.created_at.getTime() + 3600 * 1000 * 24 ? (nowDate.getTime() - item.created_at.getTime()) / (3600 * 1000) + "小时前"
                    : nowDate.getTime() < item.created_at.getTime() + 3600 * 1000 * 24 * 2 ? "昨天 "  + (new SimpleDateFormat("HH:mm")).format(item.created_at)
                    : (new SimpleDateFormat("yyyy-MM-dd HH:mm")).format(item.created_at));

            // "support" spends coins: it shows the recipient's avatar and an orange minus amount.
            // "recharge" and "checkin" add coins and use a local icon with a blue plus amount.
            // Other action values set no icon or label here.
            if (item.action.equals("support")) {
                // The avatar field is a path appended to the media host.
                Glide.with(context).load("https://media.example"+item.to.avatar).into(iconImg);
                labelTv.setText("-"+item.currency+"金币");
                labelTv.setTextColor(Color.parseColor("#D55400"));

            }else if (item.action.equals("recharge")) {
                iconImg.setImageResource(R.mipmap.wallet_icon_golds_def);
                labelTv.setText("+"+item.currency+"金币");
                labelTv.setTextColor(Color.parseColor("#396AD5"));
            }else if (item.action.equals("checkin")) {
                iconImg.setImageResource(R.mipmap.wallet_icons_checkin_sel);
                labelTv.setText("+"+item.currency+"金币");
                labelTv.setTextColor(Color.parseColor("#396AD5"));
            }

        }
    }

    /**
     * Row binding for the "detail" type. Every row shows the sender's avatar and a cash amount
     * instead of coins.
     */
    class CAdapter extends BaseQuickAdapter<MS_Account, BaseViewHolder>{

        public CAdapter(int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, MS_Account item) {
            helper.itemView.setTag(item);

            RoundedImageView iconImg = helper.itemView.findViewById(R.id.ms_account_item_icon);
            TextView titleTv = helper.itemView.findViewById(R.id.ms_account_item_title);
            TextView subTitleTv = helper.itemView.findViewById(R.id.ms_account_item_subtitle);
            TextView timeTv = helper.itemView.findViewById(R.id.ms_account_item_time);
            TextView labelTv = helper.itemView.findViewById(R.id.ms_account_item_label);

            Glide.with(context).load("https://media.example"+item.from.avatar).into(iconImg);
            // Formats with two decimals, e.g. `cash` 12.5 becomes "￥ 12.50".
            labelTv.setText(String.format("￥ %.2f", item.cash));
            labelTv.setTextColor(Color.parseColor("#396AD5"));
            titleTv.setText(item.title);
            subTitleTv.setText(item.sub_title);

            java.util.Date nowDate = new java.util.Date();
            timeTv.setText(   nowDate.getTime() < item.created_at.getTime() + 3600 * 1000 ? "刚刚"
                    : nowDate.getTime() < item.created_at.getTime() + 3600 * 1000 * 24 ? (nowDate.getTime() - item.created_at.getTime()) / (3600 * 1000) + "小时前"
                    : nowDate.getTime() < item.created_at.getTime() + 3600 * 1000 * 24 * 2 ? "昨天 "  + (new SimpleDateFormat("HH:mm")).format(item.created_at)
                    : (new SimpleDateFormat("yyyy-MM-dd HH:mm")).format(item.created_at));

        }
    }

}
