/*
 * Settings screen for another user, opened with the identifier and user_name extras, with options
 * to block or report that user. The block switch shows whether identifier is in the current user's
 * shield_list. unlook asks the server to toggle the block, replaces shield_list with the list it
 * returns, then updates the switch and shows a toast. Reporting reuses one complaint dialog.
 */
package cn.cyvinex.mappy.page_user.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.page_create.create_dialog.MS_Complaint_Dialog;
import cn.cyvinex.mappy.utils.ToastUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Other_Setting_Activity extends MS_BaseActivity {

    private MS_TitleBar titleBar;
    private ImageView swit;
    private String identifier, user_name;
    private MS_Complaint_Dialog complaint_dialog;

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        identifier = getIntent().getStringExtra("identifier");
        user_name = getIntent().getStringExtra("user_name");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_other_user_setting_activity);
        titleBar = new MS_TitleBar(this).hiden_right_btn();
        swit = $(R.id.ms_other_user_setting_swit);
        // The switch is selected when identifier is present in shield_list.
        swit.setSelected(MS_User.currend_user.shield_list.indexOf(identifier) >= 0 ? true : false);
        TextView name = $(R.id.ms_other_user_setting_username);
        // A missing user_name shows as an empty name.
        name.setText(user_name == null ? "" : user_name);
        ((TextView) $(R.id.ms_other_user_setting_share_text)).setText("分享" + user_name + "的主页");
        // 屏蔽
        $(v -> unlook(), R.id.ms_other_user_setting_pingbi_btn);
        // 举报
        $(v -> complaint(), R.id.ms_other_user_setting_jubao_btn);
    }


    /** 举报 */
    private void complaint() {
        // Created on first use and kept, so later taps reuse the same dialog. It is shown only
        // when it is not already showing.
        if (complaint_dialog == null) {
            complaint_dialog = new MS_Complaint_Dialog(this, MS_Complaint_Dialog.TAG_Type.USER, identifier);
        }
        if (!complaint_dialog.isShowing()) {
            complaint_dialog.show();
        }
    }

    /** 屏蔽 */
    private void unlook() {
        MS_Server.ser.not_look_change(MS_User.mstoken(), identifier).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)) {
                    JsonObject object = response.body();
                    // ms_content holds the whole updated shield list, and it replaces the current
                    // user's copy instead of being merged into it.
                    MS_User.currend_user.shield_list = new Gson().fromJson(object.get("ms_content"), new TypeToken<List<String>>() {}.getType());
                    swit.setSelected(MS_User.currend_user.shield_list.indexOf(identifier) >= 0 ? true : false);
                    // Whether identifier is still in the new list picks the toast: absent means
                    // the user was unblocked, present means blocked.
                    if (MS_User.currend_user.shield_list.indexOf(identifier) < 0) {
                        ToastUtil.showShort(context, "已取消屏蔽");
                    } else {
                        ToastUtil.showShort(context, "已屏蔽" + user_name);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Only a network failure shows a toast here; a rejected response changes nothing.
                ToastUtil.showShort(context, "请求失败");
            }
        });

    }


}
