/*
 * Settings screen that handles four rows: logout, about, shield list and account deactivation.
 * initView binds the views, and onClick dispatches on the clicked view's id; the shield-list row
 * gets its own lambda in initView instead of going through onClick. Logout and a confirmed
 * deactivation both stop the MSMI connection before opening the phone-number login screen.
 * Deactivation runs only after the notice dialog is confirmed and the server accepts the request.
 */
package cn.cyvinex.mappy.page_user.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.torrazo.msmi.MSMI;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.root.MS_Login_PhoneNumber_Activity;
import cn.cyvinex.mappy.utils.Utils;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 个人设置页面
 */

public class MS_Uesr_Setting_Activity extends MS_BaseActivity {
    private Button buLogout;
    private MS_TitleBar titleBar;
    private RelativeLayout rel_set_about;
    private RelativeLayout set_more;
    private View shield_btn;
    private Context context;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_set_activity);
        /*
         * 自定义标题栏
         */
        titleBar = new MS_TitleBar(this)
                .set_title_text("设置")
                .hiden_right_btn();
        buLogout = $(this, R.id.bu_logout);
        rel_set_about = $(this, R.id.rel_set_about);
        set_more = $(this, R.id.rel_set_more);
        shield_btn = $(v -> {
            startActivity(new Intent(this,MS_Shield_List_Activity.class));
        }, R.id.ms_setting_sheild_list);
    }

    @Override
    public void onClick(View view) {
        // Only the ids listed here react; any other id falls through the switch and does nothing.
        switch (view.getId()) {
            case R.id.bu_logout://退出登陆
                // The connection is stopped first, so the login screen starts without the previous
                // session connected; this screen does not call finish, so it stays beneath login
                // in the back stack.
                MSMI.stop_connect();
                startActivity(new Intent(this, MS_Login_PhoneNumber_Activity.class));
                break;
            case R.id.rel_set_about://关于
                startActivity(new Intent(this, MS_AboutApp_Activity.class));
                break;
            case R.id.rel_set_more:
                //更多注销
                TextView tv = new TextView(this);
                tv.setText("注销须知：\n在你提交注销申请之前，请先确认以下信息，以保证你的帐号、财产安全：\n" +
                        "1、帐号处于安全状态，帐号为正常使用中，且未发生过被盗、被封禁的限制。\n" +
                        "2、会员服务是否到期服务已到期或未开通可直接注销，如开通未到期则剩余天数将作废。\n" +
                        "3、自动订阅服务和自动续费，自动订阅服务需手动关闭。\n" +
                        "点击“确定”按钮，即表示你已阅读并同意《重要提醒》。");
                tv.setPadding(30, 20, 30, 20);
                tv.setBackgroundColor(0xFFCCCCCC);
                // Button roles are swapped relative to their labels: the positive button carries
                // the cancel text with a null listener, which only dismisses, while the negative
                // button carries the confirm text and starts deactivation.
                new AlertDialog
                        .Builder(this)
                        .setTitle("重要提醒")
                        .setView(tv)
                        .setPositiveButton("取消", null)
                        .setNegativeButton("确定", (dialog, which) -> {
                            // Deactivation uses the current token; only a response accepted by
                            // Utils.success disconnects and goes to login, while network failures
                            // show a notice and rejected responses show nothing.
                            MS_Server.ser.destroyed_user(MS_User.mstoken())
                                    .enqueue(new Callback<JsonObject>() {
                                        @Override
                                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                            if (Utils.success(response)) {
                                                MSMI.stop_connect();
                                                startActivity(new Intent(MS_Uesr_Setting_Activity.this, MS_Login_PhoneNumber_Activity.class));
                                                showLongToast("已标注销");
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<JsonObject> call, Throwable t) {
                                            showLongToast("注销失败，请检查网络后重试");
                                        }
                                    });
                        })
                        .show();
                break;
        }
    }
}
