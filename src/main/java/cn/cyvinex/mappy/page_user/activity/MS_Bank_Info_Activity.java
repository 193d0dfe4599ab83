/*
 * Lets the user enter a payee name, bank name and account number, then send them to the server
 * with `post_payee`. Each field has its own watcher that calls `check_btn` after every edit, and
 * `check_btn` enables the submit button only when all three inputs pass their checks. On success
 * the screen shows a toast and closes. On failure it stays open so the user can retry.
 */
package cn.cyvinex.mappy.page_user.activity;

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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Bank_Info_Activity extends MS_BaseActivity {

    private EditText name;
    private EditText bank;
    private EditText account;

    /**
     * Kept as a field so `check_btn` can switch it between its enabled and disabled styles. Until
     * the first edit it keeps the state from its layout.
     */
    private TextView bangding_btn;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_bankinfo_activity_layout);
        new MS_TitleBar(this).set_title_text("绑定银行卡").hiden_right_btn();
        name = $(R.id.ms_bankinfo_name);
        bank = $(R.id.ms_bankinfo_bankname);
        account = $(R.id.ms_bankinfo_account);

        // Each field gets a separate watcher instance, but all of them run the same check.
        name.addTextChangedListener(get_watcher());
        this.bank.addTextChangedListener(get_watcher());
        this.account.addTextChangedListener(get_watcher());
        bangding_btn = $(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sends the three texts exactly as typed.
                MS_Server.ser.post_payee(MS_User.mstoken(), name.getText().toString(), MS_Bank_Info_Activity.this.bank.getText().toString(), account.getText().toString()).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (!Utils.success(response)) {
                            ToastUtil.showLong(MS_Bank_Info_Activity.this, "绑定失败");
                            return;
                        }
                        ToastUtil.showLong(MS_Bank_Info_Activity.this, "绑定成功");
                        // Closing returns to the screen that opened this one.
                        finish();
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        ToastUtil.showLong(MS_Bank_Info_Activity.this, "绑定失败");

                    }
                });

            }
        }, R.id.ms_bunding_btn);
    }

    private TextWatcher get_watcher(){
        return new TextWatcher() {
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
        };
    }

    private void check_btn(){
        int name_len = name.length();
        // Not a length but the position of "银行" in the bank name. It is positive only when that
        // word appears after at least one other character: "工商银行" gives 2 and passes, while "银行"
        // gives 0 and fails.
        int bank_len = bank.getText().toString().indexOf("银行");
        int account_len = account.length();
        // Requires a name of at least 2 characters and an account of at least 16 characters, e.g.
        // a 15-digit account keeps the button disabled.
        if (name_len > 1 && bank_len > 0 && account_len > 15){
            bangding_btn.setTextColor(Color.parseColor("#353A50"));
            bangding_btn.setBackgroundResource(R.drawable.ms_message_btn_back);
            bangding_btn.setEnabled(true);
        }else{
            bangding_btn.setTextColor(Color.parseColor("#CDCDCD"));
            bangding_btn.setBackgroundResource(R.drawable.ms_user_level_list_back);
            bangding_btn.setEnabled(false);
        }
    }

}
