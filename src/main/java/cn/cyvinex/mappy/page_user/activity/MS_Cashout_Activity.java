/*
 * Lets the user request a cash withdrawal from their balance. Each `onStart` reloads the payee
 * details, balance, minimum amount and availability flag with `put_cashout`. These values feed
 * `check_btn`, which enables the submit button only when payee info is present, withdrawal is
 * available, and the typed amount is greater than zero, no higher than the balance and at least
 * the minimum. Tapping submit disables the button, posts the amount, and either closes the screen
 * or runs the check again.
 */
package cn.cyvinex.mappy.page_user.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.utils.ToastUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.google.gson.JsonObject;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Cashout_Activity extends MS_BaseActivity {

    private EditText editText;
    private TextView account;
    private TextView bankname;

    private TextView totip;
    private TextView bank_totip;
    private TextView remark;

    /**
     * Withdrawable amount from the last successful load. It is 0 until then, so no positive amount
     * passes the check.
     */
    private float balance;

    private TextView cashout_btn;

    /**
     * Starts very large so no amount can pass before the server supplies the real minimum.
     */
    private float min_amount = 10000000000f;

    /**
     * False until the server reports otherwise, which keeps the button disabled on first display.
     */
    private boolean is_avai;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_cashout_activity_layout);
        new MS_TitleBar(this).set_title_text("提现").hiden_right_btn();
        // Opens the bank info form. Because `onStart` reloads on return, new payee details show up
        // when the user comes back.
        $(v -> {
            Intent intent = new Intent(MS_Cashout_Activity.this, MS_Bank_Info_Activity.class);
            startActivity(intent);
        }, R.id.ms_cashout_select_id);
        // Fills in the whole balance with a dot as the decimal mark so `parseFloat` accepts it,
        // e.g. 123.456 becomes "123.46". Setting the text also runs the watcher.
        $(v -> editText.setText(String.format(Locale.US, "%.2f", balance)),  R.id.ms_cashout_allin);
        editText = $(R.id.ms_cashout_input);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                check_btn();
            }
        });
        account = $(R.id.ms_cashout_account);
        bankname = $(R.id.ms_cashout_bank_name);
        totip = $(R.id.ms_cashout_totip);
        bank_totip = $(R.id.ms_cashout_bank_totip);
        remark = $(R.id.ms_cashout_remark);
        cashout_btn = $(v -> {
            // Disabled first so repeated taps cannot send more requests while one is in flight.
            cashout_btn.setEnabled(false);
            MS_Server.ser.post_cashout(MS_User.mstoken(), editText.getText().toString()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)) {
                    ToastUtil.showLong(MS_Cashout_Activity.this, "提现审请发送成功");
                    finish();
                }else{
                    ToastUtil.showLong(MS_Cashout_Activity.this, "提现审请发送失败");
                    // Re-enables the button only if the input still passes the check.
                    check_btn();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                ToastUtil.showLong(MS_Cashout_Activity.this, "提现审请发送失败");
                check_btn();
            }
        });
        }, R.id.ms_cashout_btn);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Applies the current field values at once, before the reload finishes.
        check_btn();
        MS_Server.ser.put_cashout(MS_User.mstoken()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)) {
                    JsonObject json = response.body().get("ms_content").getAsJsonObject();
                    int acc_len = json.get("bank_account").getAsString().length();
                    int bank_len = json.get("bank_name").getAsString().length();
                    int payee_len = json.get("payee_name").getAsString().length();

                    is_avai = json.get("available").getAsBoolean();

                    // The hint about missing bank details shows if any one of the three strings is
                    // empty.
                    if (acc_len > 0 && bank_len > 0 && payee_len > 0){
                        bank_totip.setVisibility(View.GONE);
                    }else{
                        bank_totip.setVisibility(View.VISIBLE);
                    }
                    account.setText(json.get("bank_account").getAsString());
                    // If both the bank name and payee name are empty this text is a single space,
                    // which is why `check_btn` trims it.
                    bankname.setText(json.get("bank_name").getAsString() + " " + json.get("payee_name").getAsString());
                    balance = json.get("balance").getAsFloat();
                    totip.setText("可供提现金额"+balance+"元");
                    remark.setText(json.get("description").getAsString());
                    // The check runs again once the minimum and availability have changed.
                    min_amount = json.get("min_amount").getAsFloat();
                    check_btn();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });

    }

    private void check_btn(){

        String balance_str = editText.getText().toString();
        // Any empty input, missing account, missing bank or payee text, or unavailable state
        // disables the button before the amount is parsed.
        if (balance_str.equals("") ||
                account.getText().toString().equals("") ||
                bankname.getText().toString().trim().equals("") ||
                !is_avai) {
            cashout_btn.setTextColor(Color.parseColor("#CDCDCD"));
            cashout_btn.setBackgroundResource(R.drawable.ms_user_level_list_back);
            cashout_btn.setEnabled(false);
            return;
        }

        float balance_flo;
        try {
            balance_flo = Float.parseFloat(balance_str);
        } catch (NumberFormatException e) {
            // partial input such as "." is not a valid amount yet
            balance_flo = 0;
        }
        // With balance 50 and minimum 10: "5" is below the minimum, "60" exceeds the balance, "."
        // parses to 0, and "20" enables the button.
        if (balance_flo > balance || balance_flo == 0 || balance_flo < min_amount){
            cashout_btn.setTextColor(Color.parseColor("#CDCDCD"));
            cashout_btn.setBackgroundResource(R.drawable.ms_user_level_list_back);
            cashout_btn.setEnabled(false);
            return;
        }

        cashout_btn.setTextColor(Color.parseColor("#353A50"));
        cashout_btn.setBackgroundResource(R.drawable.ms_message_btn_back);
        cashout_btn.setEnabled(true);

    }

}
