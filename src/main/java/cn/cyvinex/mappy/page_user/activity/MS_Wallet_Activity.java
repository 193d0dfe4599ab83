/*
 * Shows the coin balance, the cash amount and a seven-day check-in streak. initView collects three
 * parallel seven-element view lists and wires the buttons: recharge opens a dialog, check-in posts
 * to the server, and the others open the bill, detail, cash-out and agreement screens. Each
 * onStart calls update_wallet, which sends two independent requests for the balance and the
 * check-in status. Both the check-in status and a check-in POST pass their first and count values
 * to update_checkin_status, which redraws the streak. The balance handlers also store the coin
 * count in MS_User.currend_user.golds, where other code can read it.
 */
package cn.cyvinex.mappy.page_user.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.page_user.dialog.MS_Recharge_Dialog;
import cn.cyvinex.mappy.root.MS_Agreement_Activity;
import cn.cyvinex.mappy.utils.Utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Wallet_Activity extends MS_BaseActivity {

    private ImageView mygold_info, checkin_img_1, checkin_img_2, checkin_img_3, checkin_img_4, checkin_img_5, checkin_img_6, checkin_img_7;
    private TextView recharge_btn, checkin_btn, detal_btn, cashout_btn, mygold_text, cash_text, checkin_days_text;
    private MS_Recharge_Dialog recharge_dialog;
    private MS_TitleBar titleBar;
    private View left, right;

    /**
     * The three lists are parallel: index i in each is day i+1 of the cycle, so the order of the
     * adds below must match the layout's order.
     */
    private List<TextView> get_count_list = new ArrayList<>();
    private List<ImageView> checkin_list = new ArrayList<>();
    private List<TextView> checkin_day_list = new ArrayList<>();

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_wallet_activity_layout);

        titleBar = new MS_TitleBar(this)
                .set_title_text("钱包")
                .set_commit_text("账单")
                .set_commit_ntn_lisener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The title-bar action and the detail button both open
                        // MS_Account_Activity. The only difference is the _type extra: "account"
                        // here and "detail" below.
                        startActivity(new Intent(MS_Wallet_Activity.this, MS_Account_Activity.class).putExtra("_type", "account"));
                    }
                });
        TextView account_btn = titleBar.get_commit_text();
        // Clearing the background removes the title bar's own commit-button background, leaving a
        // plain text action.
        account_btn.setBackground(null);
        account_btn.setTextColor(Color.parseColor("#78849E"));

        mygold_text = findViewById(R.id.ms_wallet_mygold);
        cash_text = findViewById(R.id.ms_wallet_cash);

        get_count_list.add((TextView) findViewById(R.id.ms_wellat_checkin_get_count_1));
        get_count_list.add((TextView) findViewById(R.id.ms_wellat_checkin_get_count_2));
        get_count_list.add((TextView) findViewById(R.id.ms_wellat_checkin_get_count_3));
        get_count_list.add((TextView) findViewById(R.id.ms_wellat_checkin_get_count_4));
        get_count_list.add((TextView) findViewById(R.id.ms_wellat_checkin_get_count_5));
        get_count_list.add((TextView) findViewById(R.id.ms_wellat_checkin_get_count_6));
        get_count_list.add((TextView) findViewById(R.id.ms_wellat_checkin_get_count_7));

        checkin_list.add((ImageView) findViewById(R.id.ms_wallet_checkin_img_1));
        checkin_list.add((ImageView) findViewById(R.id.ms_wallet_checkin_img_2));
        checkin_list.add((ImageView) findViewById(R.id.ms_wallet_checkin_img_3));
        checkin_list.add((ImageView) findViewById(R.id.ms_wallet_checkin_img_4));
        checkin_list.add((ImageView) findViewById(R.id.ms_wallet_checkin_img_5));
        checkin_list.add((ImageView) findViewById(R.id.ms_wallet_checkin_img_6));
        checkin_list.add((ImageView) findViewById(R.id.ms_wallet_checkin_img_7));

        checkin_days_text = findViewById(R.id.ms_wallet_checkin_days);
        left = findViewById(R.id.ms_wallet_checkin_line_left);
        right = findViewById(R.id.ms_wallet_checkin_line_right);

        checkin_day_list.add((TextView) findViewById(R.id.ms_wallet_checkin_text_1));
        checkin_day_list.add((TextView) findViewById(R.id.ms_wallet_checkin_text_2));
        checkin_day_list.add((TextView) findViewById(R.id.ms_wallet_checkin_text_3));
        checkin_day_list.add((TextView) findViewById(R.id.ms_wallet_checkin_text_4));
        checkin_day_list.add((TextView) findViewById(R.id.ms_wallet_checkin_text_5));
        checkin_day_list.add((TextView) findViewById(R.id.ms_wallet_checkin_text_6));
        checkin_day_list.add((TextView) findViewById(R.id.ms_wallet_checkin_text_7));

        mygold_info = $(v -> {
            startActivity(new Intent(this, MS_Agreement_Activity.class).putExtra("URL", "https://www.wallet-app.example/payment_agreement.html"));
        }, R.id.ms_wallet_mygold_info);

        recharge_btn = $(v -> {
            recharge();
        }, R.id.ms_wallet_recharge);

        checkin_btn = $(v -> {
            // Tapping sends the check-in request directly. The button is disabled after a check-in
            // today, so repeat taps are blocked once the response has been drawn.
            checkin_request();
        }, R.id.ms_wallet_checkin);

        detal_btn = $(v -> {
            startActivity(new Intent(this, MS_Account_Activity.class).putExtra("_type", "detail"));
        }, R.id.ms_wallet_detal);

        cashout_btn = $(v -> {
            startActivity(new Intent(this, MS_Cashout_Activity.class));
        }, R.id.ms_wallet_cashout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshing in onStart rather than initView reloads the balance and streak each time the
        // screen becomes visible again, for example after returning from cash-out.
        update_wallet();
    }

    private void update_wallet() {
        MS_Server.ser.get_my_wallet(MS_User.mstoken())
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (Utils.success(response)) {
                            JsonObject content = response.body().get("ms_content").getAsJsonObject();
                            // The balance is kept as a string, just as the server sent it.
                            MS_User.currend_user.golds = content.get("currency").getAsString();
                            mygold_text.setText(content.get("currency").getAsString());
                            cash_text.setText(content.get("cash").getAsString());
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                    }
                });
        // getRawOffset is in milliseconds and ignores daylight saving, so dividing by 1000 sends
        // the standard offset in seconds, for example UTC+8 gives 28800.
        MS_Server.ser.get_checkin_status(MS_User.mstoken(), TimeZone.getDefault().getRawOffset() / 1000)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (Utils.success(response)) {
                            JsonObject content = response.body().get("ms_content").getAsJsonObject();
                            JsonArray list = content.get("list").getAsJsonArray();
                            // The list must hold at least seven entries; each becomes a "+N"
                            // reward label for its day.
                            for (int i = 0; i < 7; i++) {
                                get_count_list.get(i).setText("+" + list.get(i).getAsString());
                            }
                            // first is in seconds since the epoch (multiplied by 1000 below), and
                            // 0 means there is no streak start.
                            long first = content.get("first").getAsLong();
                            int count = content.get("count").getAsInt();
                            update_checkin_status(first, count);
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                    }
                });
    }

    private void update_checkin_status(long first, int count) {
        Date date = null;
        // With no streak start the dates count from now.
        if (first == 0) {
            date = new Date();
        } else {
            date = new Date(first * 1000);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The last checked-in day is first + count - 1 days, and only DAY_OF_YEAR values are
        // compared with today. For example, a start of Mar 1 with count 3 ends on Mar 3, which
        // matches only if today is Mar 3. With first 0 and count 0 the result is yesterday, so the
        // user is not checked in.
        calendar.add(Calendar.DAY_OF_YEAR, count - 1);
        int start = calendar.get(Calendar.DAY_OF_YEAR);
        calendar.setTime(new Date());
        int end = calendar.get(Calendar.DAY_OF_YEAR);
        boolean checkedInToday = start == end;
        // A full week that did not end today starts a new cycle, so the streak shows 0 days and an
        // empty bar.
        if (count == 7 && !checkedInToday) count = 0;

        checkin_days_text.setText(count + "天");
        // The button stays enabled only when there has been no check-in today.
        checkin_btn.setEnabled(!checkedInToday);
        if (checkedInToday) {
            checkin_btn.setText("已签到");
            // -3289651 is opaque grey 0xFFCDCDCD.
            checkin_btn.setTextColor(-3289651);
            checkin_btn.setBackgroundResource(R.drawable.ms_wallet_checkin_back);
        } else {
            checkin_btn.setText("签到");
            checkin_btn.setTextColor(Color.BLACK);
            checkin_btn.setBackgroundResource(R.drawable.ms_wallet_btn_back);
        }

        // Each label is the streak start plus i days in the default locale and time zone, so a
        // start of Mar 1 labels the days 03.01 through 03.07.
        SimpleDateFormat sdf = new SimpleDateFormat("MM.dd");
        for (int i = 0; i < checkin_day_list.size(); i++) {
            Calendar day = Calendar.getInstance();
            day.setTime(date);
            day.add(Calendar.DAY_OF_YEAR, i);
            checkin_day_list.get(i).setText(sdf.format(day.getTime()));
        }

        // count must not exceed 7, or get(i) throws. The images are only made visible here, never
        // hidden. The line weights below split as 7 - count and count - 1 (never below 0); for
        // example, count 3 gives 4 and 2.
        for (int i = 0; i < count; i++) {
            checkin_list.get(i).setVisibility(View.VISIBLE);
        }
        ((LinearLayout.LayoutParams) left.getLayoutParams()).weight = 7 - count;
        ((LinearLayout.LayoutParams) right.getLayoutParams()).weight = Math.max(0, count - 1);
    }

    private void checkin_request() {
        // The POST sends the same offset in seconds as the status request. Its response carries
        // the new balance under my_currencies along with first and count, so one reply updates
        // both the balance and the streak.
        MS_Server.ser.post_checkin(MS_User.mstoken(), TimeZone.getDefault().getRawOffset() / 1000)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (Utils.success(response)) {
                            JsonObject content = response.body().get("ms_content").getAsJsonObject();
                            MS_User.currend_user.golds = content.get("my_currencies").getAsString();
                            mygold_text.setText(content.get("my_currencies").getAsString());
                            long first = content.get("first").getAsLong();
                            int count = content.get("count").getAsInt();
                            update_checkin_status(first, count);
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                    }
                });
    }

    private void recharge() {
        // The dialog is created on first use and then reused; the isShowing check keeps a quick
        // second tap from showing it twice.
        if (recharge_dialog == null) {
            recharge_dialog = new MS_Recharge_Dialog(this);
        }
        if (!recharge_dialog.isShowing()) recharge_dialog.show();
    }
}
