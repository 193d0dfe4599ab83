/*
 * A bottom-sheet menu of user settings entries that turns each tap into navigation and then closes
 * itself. onCreate sets the content and window placement, then registers this dialog as the click
 * listener for six entries. onClick routes by view id to an activity, or for customer service
 * calls chat, which asks the server for the service account and opens a chat with it. Because
 * dismiss runs right after the switch, chat's callback arrives after the dialog has closed, which
 * is why it uses the stored Activity.
 */
package cn.cyvinex.mappy.page_user.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cn.torrazo.msmi.MSMI_Session;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Person;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.page_chat.MS_Chat_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_AboutApp_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_Uesr_Setting_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_Update_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_Wallet_Activity;
import cn.cyvinex.mappy.utils.Utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_User_Setting_Dialog extends Dialog implements View.OnClickListener {

    /**
     * An Activity rather than a Context is needed for startActivityForResult and getWindowManager.
     */
    private Activity activity;
    /**
     * All six get this dialog as their listener, but praiseus has no case in onClick, so tapping
     * it only dismisses.
     */
    private View info, wallet, universal, aboutus, praiseus, service;

    public MS_User_Setting_Dialog(@NonNull Activity activity) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.ms_user_setting_dialog_layout, null);
        // The content view is set first because setViewLocation reads and changes this dialog's
        // window attributes.
        this.setContentView(view);
        setViewLocation();

        info = view.findViewById(R.id.ms_user_setting_info);
        wallet = view.findViewById(R.id.ms_user_setting_wallet);
        universal = view.findViewById(R.id.ms_user_setting_universal);
        aboutus = view.findViewById(R.id.ms_user_setting_about_us);
        praiseus = view.findViewById(R.id.ms_user_setting_praise_us);
        service = view.findViewById(R.id.ms_user_setting_service);

        info.setOnClickListener(this);
        wallet.setOnClickListener(this);
        universal.setOnClickListener(this);
        aboutus.setOnClickListener(this);
        praiseus.setOnClickListener(this);
        service.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ms_user_setting_about_us://关于我们
                activity.startActivity(new Intent(activity, MS_AboutApp_Activity.class));
                break;
            case R.id.ms_user_setting_info://修改个人信息
                // Launched for a result with request code 17000, which is delivered to the host
                // activity rather than to this dialog.
                activity.startActivityForResult(new Intent(activity, MS_Update_Activity.class), 17000);
                break;
            case R.id.ms_user_setting_service://联系客服
                chat();
                break;
            case R.id.ms_user_setting_universal://通用设置
                activity.startActivity(new Intent(activity, MS_Uesr_Setting_Activity.class));
                break;
            case R.id.ms_user_setting_wallet://我的钱包
                activity.startActivity(new Intent(activity, MS_Wallet_Activity.class));
                break;
            default:
                break;
        }
        // Runs after every branch, including the default, so any tap closes the menu.
        dismiss();
    }

    private void chat() {
        // Sends only the session token. On a successful reply, the service account is read from
        // the "serivce" field of "ms_content".
        MS_Server.ser.get_service(MS_User.mstoken()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)) {
                    JsonObject jsonObject = response.body().get("ms_content").getAsJsonObject();
                    // Parsed as MS_User, which this assignment requires to be a subtype of
                    // MS_Person. Only its identifier, name and avatar are used.
                    MS_Person serivce = new Gson().fromJson(jsonObject.get("serivce"), MS_User.class);

                    // Builds a "single_chat" session with the service account and passes it to the
                    // chat activity as the "session" extra.
                    MSMI_Session session = new MSMI_Session("single_chat", serivce.identifier, serivce.name, serivce.avatar);
                    activity.startActivity(new Intent(activity, MS_Chat_Activity.class).putExtra("session", session));
                } else {
                    // Both an unsuccessful reply and a network failure show the same toast,
                    // 联系客服失败，请稍后重试 ("failed to contact support, please try again later").
                    Toast.makeText(activity, "联系客服失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(activity, "联系客服失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected void setViewLocation() {
        // Takes the screen height from the activity's default display instead of ScreenUtil.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics); //获取窗口的宽和高

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;
        // As in the other dialogs, y is set to the full screen height to place the sheet at the
        // bottom.
        lp.y = metrics.heightPixels;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;//宽度
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;//高度
        this.onWindowAttributesChanged(lp);
    }
}
