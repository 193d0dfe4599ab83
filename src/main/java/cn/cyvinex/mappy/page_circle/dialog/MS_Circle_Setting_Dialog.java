/*
 * Bottom-sheet menu of actions on one circle, with the buttons shown depending on how the current
 * user relates to it: the master sees edit and disband, a member sees quit, a non-member sees
 * join, and every non-master sees report, with share always left as laid out. onCreate binds the
 * views, sets their visibility from the circle passed to the constructor, then wires each button.
 * Share, edit and report open another screen and close the sheet at once, while join, quit and
 * disband call the server asynchronously and close the sheet only in the Retrofit callback.
 * Results reach the host through OnDismissActionListener: need_refersh after a join, need_finish
 * after a quit or disband.
 */
package cn.cyvinex.mappy.page_circle.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Circle;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.page_circle.activity.MS_Circle_Edit_Activity;
import cn.cyvinex.mappy.page_create.create_dialog.MS_Complaint_Dialog;
import cn.cyvinex.mappy.page_talks.tallke_dialog.MS_Share_dialog;
import cn.cyvinex.mappy.utils.ScreenUtil;
import cn.cyvinex.mappy.utils.ToastUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Circle_Setting_Dialog extends BottomSheetDialog {

    /**
     * Used for the alert dialogs and the complaint dialog, which casts it to Activity, so report
     * throws a ClassCastException unless the constructor was given an Activity.
     */
    Context context;

    public MS_Circle_Setting_Dialog(Context context, MS_Circle circle) {
        super(context, R.style.ActionSheetDialogStyle);
        this.context = context;
        this.circle = circle;
    }

    private TextView share;
    private TextView in_btn;
    private TextView out_btn;
    private TextView edit;
    private TextView jubao;
    private TextView dismiss;
    private View cancel;

    /**
     * Replaced by the server's copy after a successful join, so later taps in the same sheet see
     * the updated fields.
     */
    MS_Circle circle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms_circle_setting_dialog);
        share = findViewById(R.id.ms_circle_setting_dialog_share_btn);
        in_btn = findViewById(R.id.ms_circle_setting_dialog_in_btn);
        out_btn = findViewById(R.id.ms_circle_setting_dialog_out_btn);
        edit = findViewById(R.id.ms_circle_setting_dialog_edit_btn);
        jubao = findViewById(R.id.ms_circle_setting_dialog_jubao_btn);
        dismiss = findViewById(R.id.ms_circle_setting_dialog_dismiss_btn);
        cancel = findViewById(R.id.ms_circle_setting_dialog_cancel_btn);

        // Ownership is decided by comparing the master's identifier with the signed-in user's; the
        // master gets edit and disband, while report, join and quit are hidden.
        if(circle.get_circle_master().identifier.equals(MS_User.currend_user.identifier)){
            edit.setVisibility(View.VISIBLE);
            dismiss.setVisibility(View.VISIBLE);
            jubao.setVisibility(View.GONE);
            in_btn.setVisibility(View.GONE);
            out_btn.setVisibility(View.GONE);
        }else{
            jubao.setVisibility(View.VISIBLE);
            edit.setVisibility(View.GONE);
            dismiss.setVisibility(View.GONE);
            // Membership is tested with indexOf of the user's identifier in member_list: -1 means
            // not a member and shows join, while any index shows quit.
            if(circle.member_list.indexOf(MS_User.currend_user.identifier)<0){
                in_btn.setVisibility(View.VISIBLE);
                out_btn.setVisibility(View.GONE);
            }else{
                in_btn.setVisibility(View.GONE);
                out_btn.setVisibility(View.VISIBLE);
            }
        }

        // The circle is handed to the share dialog and this sheet closes straight away without
        // waiting on the share.
        share.setOnClickListener(v->{
            new MS_Share_dialog(context,circle).show();
            this.dismiss();
        });
        in_btn.setOnClickListener(v -> {
            // Join is sent at once with no confirmation; the sheet stays open until one of the
            // callbacks dismisses it.
            MS_Server.ser.join_circle(MS_User.mstoken(), circle.identifier).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (Utils.success(response)) {
                        // ms_content is parsed as the whole circle and replaces the field; approve
                        // 0 shows an immediate-success toast and 1 shows an alert that a request
                        // went to the master. Any other value shows nothing but still reaches the
                        // refresh below.
                        circle=new Gson().fromJson(response.body().get("ms_content"),MS_Circle.class);
                        switch (circle.approve){
                            case 0:
                                ToastUtil.showShort(context, "加入成功");
                                break;
                            case 1:
                                AlertDialog dialog = new AlertDialog.Builder(context)
                                        .setTitle("已向圈主提出加入申请")
                                        .setPositiveButton("知道了", null)
                                        .show();
                                break;
                        }
                        // The host is asked to reload whichever approve branch ran, not only on
                        // immediate success.
                        if(onDismissActionListener!=null){
                            onDismissActionListener.need_refersh();
                        }
                    } else {
                        // The error text prefers the server's ms_message and falls back to the
                        // HTTP code, e.g. a 500 with no body shows the failure prefix followed by
                        // 500.
                        ToastUtil.showShort(getContext(), "加入失败：" + (response.body() != null ? response.body().get("ms_message").getAsString() : String.valueOf(response.code())));
                    }
                    // Dismissing here, after the outcome is handled, keeps the sheet visible while
                    // the request is in flight.
                    MS_Circle_Setting_Dialog.this.dismiss();
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    ToastUtil.showShort(getContext(), "请求失败");
                    MS_Circle_Setting_Dialog.this.dismiss();
                }
            });
        });
        // Quitting first asks for confirmation with the circle name in the title; the request is
        // only sent from the positive button.
        out_btn.setOnClickListener(v->{
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle("确定要退出"+circle.name+"吗？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MS_Server.ser.quit_circle(MS_User.mstoken(), circle.identifier).enqueue(new Callback<JsonObject>() {
                                @Override
                                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                    if (Utils.success(response)) {
                                        ToastUtil.showShort(getContext(), "已退出"+circle.name);
                                        if(onDismissActionListener!=null){
                                            // A successful quit asks the host to finish rather
                                            // than refresh.
                                            onDismissActionListener.need_finish();
                                        }
                                    }else{
                                        ToastUtil.showShort(getContext(), "退出失败："+(response.body() != null ? response.body().get("ms_message").getAsString() : String.valueOf(response.code())));
                                    }
                                    MS_Circle_Setting_Dialog.this.dismiss();
                                }
                                @Override
                                public void onFailure(Call<JsonObject> call, Throwable t) {
                                    ToastUtil.showShort(getContext(), "请求失败");
                                    MS_Circle_Setting_Dialog.this.dismiss();
                                }
                            });
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });
        edit.setOnClickListener(v->{
            // Only the circle identifier travels, under the extra key identifier, and the sheet
            // closes without waiting for the edit screen.
            getContext().startActivity(new Intent(getContext(), MS_Circle_Edit_Activity.class).putExtra("identifier",circle.identifier));
            this.dismiss();
        });
        jubao.setOnClickListener(v->{
            // Report uses the PUBLISH complaint type with the circle's identifier.
            new MS_Complaint_Dialog((Activity) context, MS_Complaint_Dialog.TAG_Type.PUBLISH,circle.identifier).show();
            this.dismiss();
        });
        // The field dismiss is a view, while dismiss() calls still reach the dialog method because
        // Java keeps field and method names apart.
        dismiss.setOnClickListener(v -> {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle("确定要解散"+circle.name+"吗？")
                    .setPositiveButton("确定", (dialog1, which) -> {
                        // Disband follows the same path as quit: confirm, call delete_circle, then
                        // need_finish on success.
                        MS_Server.ser.delete_circle(MS_User.mstoken(),circle.identifier).enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                if(Utils.success(response)){
                                    ToastUtil.showShort(getContext(),"解散成功");
                                    if(onDismissActionListener!=null){
                                        onDismissActionListener.need_finish();
                                    }
                                }else{
                                    ToastUtil.showShort(getContext(), "解散失败" + (response.body() != null ? response.body().get("ms_message").getAsString() : String.valueOf(response.code())));
                                }
                                MS_Circle_Setting_Dialog.this.dismiss();
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                ToastUtil.showShort(getContext(),"请求失败");
                                MS_Circle_Setting_Dialog.this.dismiss();
                            }
                        });
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });
        // Cancel only closes the sheet and notifies no listener.
        cancel.setOnClickListener(v->{
            MS_Circle_Setting_Dialog.this.dismiss();
        });

        // Window sizing is applied last, after the content view is set.
        setViewLocation();


    }
    // Full-width window, height of the screen minus the status bar
    protected void setViewLocation(){
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.x = 0;


        // Example: a 2340-pixel screen with an 80-pixel status bar gives y = 2260, which is then
        // reused as the height.
        layoutParams.y = ScreenUtil.getScreenHeight(getContext())- ScreenUtil.getStatusBarHeight(getContext());

        // -1 is MATCH_PARENT, so the window spans the full width.
        layoutParams.width = -1;
        layoutParams.height = layoutParams.y;


        // Hands the edited attributes to the dialog so they take effect on its window.
        onWindowAttributesChanged(layoutParams);
    }
    /**
     * need_refersh means the circle changed and should be reloaded; need_finish follows a quit or
     * disband.
     */
    public interface OnDismissActionListener{
        void need_refersh();
        void need_finish();
    }
    OnDismissActionListener onDismissActionListener;

    /**
     * Callbacks check for null when the reply arrives, so an unset listener just means no
     * notification.
     */
    public void setOnDismissActionListener(OnDismissActionListener onDismissActionListener) {
        this.onDismissActionListener = onDismissActionListener;
    }
}
