/*
 * Bottom action sheet for one published item, with share, navigation, shield author, report,
 * delete, edit and cancel options. onCreate shows the options that fit the current user: the
 * item's owner sees delete and edit, and anyone else sees shield and report. Navigation appears
 * only when a navigation app is installed. A single onClick dispatches on the view id. Most
 * options open another dialog or activity and dismiss this sheet. Delete first asks for
 * confirmation and, on success, notifies the listener and finishes the host activity.
 */
package cn.cyvinex.mappy.page_talks.tallke_dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.page_create.create_dialog.MS_Complaint_Dialog;
import cn.cyvinex.mappy.page_map.map_dialog.MS_Navgetion_Dialog;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Blog_Detail_Activity;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Blog_Editor;
import cn.cyvinex.mappy.utils.ToastUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Detail_Dialog extends Dialog implements View.OnClickListener {

    private MS_Publish msPublish;
    private Button dia_abrogate;//取消按钮
    private LinearLayout dia_edit, dia_navigation, dia_share, dia_shield, dia_inform, dia_delete;
    private View root;
    /**
     * Kept so that a second tap does not stack a new navigation dialog over one that is still
     * showing.
     */
    private MS_Navgetion_Dialog navgetion_dialog;


    private Activity activity;
    /**
     * Told about a deletion so the caller can drop the item; it may be null.
     */
    private MS_Blog_Detail_Activity.OnDataChangeListener onDataChangeListener;

    public MS_Detail_Dialog(Activity activity, MS_Publish msPublish
            , MS_Blog_Detail_Activity.OnDataChangeListener onDataChangeListener) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.activity = activity;
        this.msPublish = msPublish;
        this.onDataChangeListener = onDataChangeListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        root = LayoutInflater.from(activity).inflate(R.layout.layout_ms_detail_dialog, null);
        dia_share = root.findViewById(R.id.details_dialog_lin_share);
        dia_navigation = root.findViewById(R.id.details_dialog_lin_navigation);
        dia_shield = root.findViewById(R.id.details_dialog_lin_shield);
        dia_inform = root.findViewById(R.id.details_dialog_lin_inform);
        dia_abrogate = root.findViewById(R.id.detail_dialog_abrogate);
        dia_delete = root.findViewById(R.id.details_dialog_lin_delete);
        dia_edit = root.findViewById(R.id.details_dialog_lin_edit);
        // Requires msPublish.user and MS_User.currend_user to be set. Ownership is decided by
        // comparing user identifiers.
        boolean is_me = msPublish.user.identifier.equals(MS_User.currend_user.identifier);
        dia_shield.setVisibility(is_me ? View.GONE : View.VISIBLE);
        dia_inform.setVisibility(is_me ? View.GONE : View.VISIBLE);
        dia_delete.setVisibility(is_me ? View.VISIBLE : View.GONE);
        dia_edit.setVisibility(is_me ? View.VISIBLE : View.GONE);
        dia_navigation.setVisibility(MS_Navgetion_Dialog.is_has_nav_app() ? View.VISIBLE : View.GONE);


        dia_share.setOnClickListener(this);
        dia_navigation.setOnClickListener(this);
        dia_shield.setOnClickListener(this);
        dia_inform.setOnClickListener(this);
        dia_abrogate.setOnClickListener(this);
        dia_delete.setOnClickListener(this);
        dia_edit.setOnClickListener(this);
        setContentView(root);
        setViewLocation();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.details_dialog_lin_share:

                MS_Share_dialog share_dialog = new MS_Share_dialog(activity, msPublish);
                share_dialog.show();
                dismiss();

                break;

            case R.id.details_dialog_lin_navigation:

                //导航
                if (navgetion_dialog == null || !navgetion_dialog.isShowing()) {
                    navgetion_dialog = new MS_Navgetion_Dialog(activity,
                            msPublish.lon, msPublish.lat, msPublish.build);
                    navgetion_dialog.show();
                    dismiss();

                }
                break;

            case R.id.details_dialog_lin_shield:
                // 屏蔽
                unlook();
                dismiss();
                break;

            case R.id.details_dialog_lin_inform:

                new MS_Complaint_Dialog(activity,MS_Complaint_Dialog.TAG_Type.PUBLISH,msPublish.identifier).show();
                dismiss();

                break;

            case R.id.detail_dialog_abrogate:
                dismiss();
                break;

            case R.id.details_dialog_lin_delete:
                // This sheet is not dismissed here. It closes only after a confirmed and
                // successful delete.
                deleteItem();
                break;

            case R.id.details_dialog_lin_edit:
                // Opens the editor for this item's identifier. The result returns to the host
                // activity under EDIT_BLOG_CODE.
                activity.startActivityForResult(new Intent(activity, MS_Blog_Editor.class).putExtra("identifier", msPublish.identifier), MS_Blog_Editor.EDIT_BLOG_CODE);
                dismiss();
                break;

        }

    }

    /**
     * Asks for confirmation first; the negative button has no handler and only closes the alert.
     * On success it shows a toast, calls onDataDelete, dismisses this sheet and finishes the host
     * activity. An error status shows nothing.
     */
    private void deleteItem() {
        new AlertDialog.Builder(activity).setTitle("删除确认")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        MS_Server.ser.delete_publish_item(MS_User.mstoken(), msPublish.identifier).
                                enqueue(new Callback<JsonObject>() {
                                    @Override
                                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                        if (Utils.success(response)) {
                                            Toast.makeText(activity, "删除成功", Toast.LENGTH_SHORT).show();
                                            if (onDataChangeListener != null) {
                                                onDataChangeListener.onDataDelete(msPublish);
                                            }
                                            dismiss();
                                            activity.finish();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<JsonObject> call, Throwable t) {
                                        ToastUtil.showShort(activity, "请求失败");
                                    }
                                });
                    }
                }).setNegativeButton("取消", null).show();

    }

    /**
     * The same request either shields or unshields the author. The server returns the full new
     * shield list, which replaces currend_user.shield_list.
     */
    private void unlook() {

        MS_Server.ser.not_look_change(MS_User.mstoken(), msPublish.user.identifier).
                enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (Utils.success(response)) {
                            JsonObject jsonObject = response.body();
                            MS_User.currend_user.shield_list = new Gson().fromJson(jsonObject.get("ms_content"), new TypeToken<List<String>>() {
                            }.getType());
                            // If the author is absent from the returned list, the call removed the
                            // shield; if present, it added one. The toast reports which of the two
                            // happened.
                            if (MS_User.currend_user.shield_list.indexOf(msPublish.user.identifier) < 0) {
                                ToastUtil.showShort(activity, "已取消屏蔽");
                            } else {
                                ToastUtil.showShort(activity, "已屏蔽" + msPublish.user.name);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        ToastUtil.showShort(activity, "请求失败");
                    }
                });

    }

    /**
     * 设置底部居下
     */
    protected void setViewLocation() {
        // Same placement as in the comment dialog: x is 0 and y is the display height, with full
        // width and wrapped height, applied through onWindowAttributesChanged.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);//获取分辨率
        int ch = dm.heightPixels;//高的值

        android.view.WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
        p.x = 0;   //新位置X坐标
        p.y = ch;   //新位置Y坐标
        p.width = WindowManager.LayoutParams.MATCH_PARENT; //宽度
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;

        onWindowAttributesChanged(p);
    }
}
