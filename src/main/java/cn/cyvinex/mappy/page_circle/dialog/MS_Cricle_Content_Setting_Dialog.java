/*
 * Bottom-sheet menu for one post in a circle, offering removal of the post, pinning or unpinning
 * it, removing its author from the circle, and reporting it. onCreate hides author removal and
 * report when the post is the current user's own, labels the pin button by comparing the post with
 * the currently pinned id, then wires the buttons. Both removals confirm in an AlertDialog and
 * close this sheet right after showing it, so their replies arrive after the sheet is gone;
 * pinning closes only when its reply arrives. The host learns of changes through data_change,
 * which gets null after a removal and the new pinned id after a pin change.
 */
package cn.cyvinex.mappy.page_circle.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.page_create.create_dialog.MS_Complaint_Dialog;
import cn.cyvinex.mappy.utils.ScreenUtil;
import cn.cyvinex.mappy.utils.ToastUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Cricle_Content_Setting_Dialog extends BottomSheetDialog {

    /**
     * Used for alerts and toasts after the sheet is closed, and cast to Activity for the complaint
     * dialog, so an Activity context is needed for report.
     */
    Context context;

    /**
     * hold_top_id is the identifier of the post currently pinned in the circle and must be
     * non-null, since onCreate calls equals on it.
     */
    public MS_Cricle_Content_Setting_Dialog(Context context, MS_Publish publish,String circle_identifier,String hold_top_id) {
        super(context, R.style.ActionSheetDialogStyle);
        this.context = context;
        this.publish = publish;
        this.circle_identifier = circle_identifier;
        this.hold_top_id = hold_top_id;
    }

    private TextView remove_conten;
    private TextView hold_top;
    private TextView remove_user;
    private TextView jubao;



    MS_Publish publish;
    String circle_identifier;
    private String hold_top_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms_circle_content_setting_dialog);
        remove_conten = findViewById(R.id.ms_circle_content_setting_delete_content);
        hold_top = findViewById(R.id.ms_circle_content_setting_hold_top);
        remove_user = findViewById(R.id.ms_circle_content_setting_delete_user);
        jubao = findViewById(R.id.ms_circle_content_setting_jubao);
        // On the user's own post only delete and pin remain.
        if(publish.user.identifier.equals(MS_User.currend_user.identifier)){
            remove_user.setVisibility(View.GONE);
            jubao.setVisibility(View.GONE);
        }else{
            remove_user.setVisibility(View.VISIBLE);
            jubao.setVisibility(View.VISIBLE);
        }
        // The label is picked by identifier match, unpin when this post is the pinned one and pin
        // otherwise; both cases send the same hold_top_change request.
        if(hold_top_id.equals(publish.identifier)){
            hold_top.setText("取消置顶");
        }else{
            hold_top.setText("置顶");
        }
        remove_conten.setOnClickListener(v->{
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle("移除圈内容")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletion is addressed by both the circle and the post identifier.
                            MS_Server.ser.delete_circle_publish(MS_User.mstoken(),circle_identifier,publish.identifier).enqueue(new Callback<JsonObject>() {
                                @Override
                                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                    if (Utils.success(response)) {
                                        ToastUtil.showShort(context,"已移除");
                                        if(onDataChangeListener !=null){
                                            // null tells the host the content changed without a
                                            // new pinned id.
                                            onDataChangeListener.data_change(null);
                                        }
                                    }else{
                                        String m="";
                                        // ms_message is read only when both the body and the field
                                        // exist; otherwise the bare failure text is shown.
                                        if(response.body()!=null && response.body().get("ms_message")!=null)m=response.body().get("ms_message").getAsString();
                                        ToastUtil.showShort(context, "移除失败。" +m);
                                    }
                                }
                                @Override
                                public void onFailure(Call<JsonObject> call, Throwable t) {
                                    ToastUtil.showShort(context, "清求失败");
                                }
                            });
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
            // Runs right after show(), so the sheet closes while the confirmation stays up; the
            // callbacks then use the stored context for toasts.
            this.dismiss();
        });
        hold_top.setOnClickListener(v -> {
            // No confirmation here; the reply's ms_content is read as a string and passed to the
            // host as the pinned id.
            MS_Server.ser.hold_top_change(MS_User.mstoken(),publish.identifier).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (Utils.success(response)) {
                        if(onDataChangeListener !=null){
                            onDataChangeListener.data_change(response.body().get("ms_content").getAsString());
                        }
                    }
                    // Failures and network errors close the sheet without a toast or listener
                    // call.
                    MS_Cricle_Content_Setting_Dialog.this.dismiss();

                }
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    MS_Cricle_Content_Setting_Dialog.this.dismiss();
                }
            });
        });
        remove_user.setOnClickListener(v->{
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle("移除圈成员")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes the post's author, not the post, from this circle.
                            MS_Server.ser.put_circle_member_move_out(MS_User.mstoken(),circle_identifier,publish.user.identifier).enqueue(new Callback<JsonObject>() {
                                @Override
                                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                    if (Utils.success(response)) {
                                        ToastUtil.showShort(context,"已移除"+publish.user.name);
                                        if(onDataChangeListener !=null){
                                            onDataChangeListener.data_change(null);
                                        }
                                    }else{
                                        String m="";
                                        if(response.body()!=null && response.body().get("ms_message")!=null)m=response.body().get("ms_message").getAsString();
                                        ToastUtil.showShort(context, publish.user.name+"移除失败。" +m);
                                    }
                                }
                                @Override
                                public void onFailure(Call<JsonObject> call, Throwable t) {
                                    ToastUtil.showShort(context, "清求失败");
                                }
                            });
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
            // Same ordering as post removal: the sheet closes while the confirmation is still
            // showing.
            this.dismiss();
        });
        jubao.setOnClickListener(v->{
            // The complaint targets the post's identifier with the PUBLISH type.
            new MS_Complaint_Dialog((Activity) context, MS_Complaint_Dialog.TAG_Type.PUBLISH,publish.identifier).show();
            this.dismiss();
        });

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
     * Returns this so the setter can be chained onto the constructor before show().
     */
    public MS_Cricle_Content_Setting_Dialog setOnDataChangeListener(OnDataChangeListener onDataChangeListener) {
        this.onDataChangeListener = onDataChangeListener;
        return this;
    }

    /**
     * Receives the new pinned id after a pin change and null after either removal.
     */
    public interface OnDataChangeListener{void data_change(String hold_top_id);}
    OnDataChangeListener onDataChangeListener;
}
