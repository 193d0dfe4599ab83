/*
 * Lets the user create or edit one plan item: initData copies the launching intent's extras into a
 * fresh MS_PlanItem, and initView wires the views and fills them through set_data. The location
 * picker, the favourite picker and the icon dialog each write their choice back into that shared
 * item and call set_data again, and the remark box copies its text into it on every change. The
 * title bar's confirm button sends the item to the server, as an edit when an identifier exists
 * and as a new item otherwise, then finishes with RESULT_OK or RESULT_CANCELED.
 */
package cn.cyvinex.mappy.page_plan.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_PlanItem;
import cn.cyvinex.mappy.models.MS_Preview;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.page_plan.dialog.MS_Plan_Item_Icon_Select_view;
import cn.cyvinex.mappy.utils.RoundImageView;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Response;

public class MS_Plan_Item_Edit_Activity extends MS_BaseActivity {

    public static final int EDIT_ITEM = 9981;

    /**
     * Single working copy of the item that every listener and result handler mutates; it is
     * created in initData, so initView and set_data depend on initData having run first.
     */
    MS_PlanItem item;

    private MS_TitleBar titleBar;
    private TextView build, address;
    private EditText remark;
    private ImageView icon;

    private View icon_btn;

    private RoundImageView faver_image;
    private View locate_btn;

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        item = new MS_PlanItem();

        item.identifier = getIntent().getStringExtra("identifier");
        item.plan_identifier = getIntent().getStringExtra("plan_id");
        // The -1 default marks a missing day. Latitude and longitude below default to 0, which the
        // edit request treats as "not set".
        item.at_day = getIntent().getIntExtra("at_day", -1);
        item.at_point = getIntent().getStringExtra("at_point");
        item.build = getIntent().getStringExtra("build");
        item.address = getIntent().getStringExtra("address");
        item.lat = getIntent().getDoubleExtra("lat", 0);
        item.lon = getIntent().getDoubleExtra("lon", 0);
        item.remark = getIntent().getStringExtra("remark");
        item.icon_id = getIntent().getStringExtra("icon_id");
        item.quote = getIntent().getStringExtra("quote");
        // A preview is built only from a non-empty string, so an absent or empty extra leaves
        // item.preview null and set_data skips the image load.
        if (getIntent().getStringExtra("preview") != null && getIntent().getStringExtra("preview").length() > 0) {
            item.preview = new MS_Preview(getIntent().getStringExtra("preview"));
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_plan_item_edit_activity);

        titleBar = new MS_TitleBar(this)
                .set_left_cancel_btn()
                .set_commit_text("确定")
                .set_title_text(item.identifier != null ? "编辑" : "创建")
                .set_left_btn_lisener(v -> {
                    setResult(RESULT_CANCELED);
                    finish();
                })
                .set_commit_ntn_lisener(v -> {
                    // Edit path: only fields that are non-null are put into the map. For example,
                    // a null quote is left out of the request rather than sent empty.
                    if (item.identifier != null && item.identifier.length() > 0) {
                        HashMap<String, Object> params = new HashMap<>();

                        if (item.remark != null)params.put("remark",item.remark);
                        // Only non-zero coordinates are sent, so the 0 default used when the
                        // intent carried no position is never sent.
                        if (item.lon != 0)params.put("lon",item.lon);
                        if (item.lat != 0)params.put("lat",item.lat);
                        if (item.build != null)params.put("build",item.build);
                        if (item.address != null)params.put("address",item.address);
                        if (item.quote != null)params.put("quote",item.quote);
                        if (item.icon_id != null)params.put("icon_id",item.icon_id);

                        MS_Server.ser.edit_plan_item(
                                MS_User.mstoken(),
                                item.identifier,
                                params).enqueue(new retrofit2.Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                if (Utils.success(response)) {
                                    showShotToast("编辑成功");
                                    // The launching screen reads the result. Every outcome
                                    // finishes the screen.
                                    setResult(RESULT_OK);
                                }else {
                                    setResult(RESULT_CANCELED);
                                    showShotToast("编辑失败");
                                }
                                finish();
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                setResult(RESULT_CANCELED);
                                showShotToast("请求失败");
                                finish();
                            }
                        });
                    }else {
                        // Create path: lon, lat, at_point and at_day go to post_item as fixed
                        // arguments, so zero coordinates and a -1 day are sent as they are. The
                        // address is not sent here at all, and quote is included only when it is
                        // non-empty.
                        HashMap<String, Object> params = new HashMap<>();
                        if (item.remark != null)params.put("remark",item.remark);
                        if (item.build != null)params.put("build",item.build);
                        if (item.icon_id != null)params.put("icon_id",item.icon_id);
                        if (item.quote != null && item.quote.length() > 0) params.put("quote",item.quote);

                        MS_Server.ser.post_item(
                                MS_User.mstoken(),
                                item.plan_identifier,
                                item.lon,
                                item.lat,
                                item.at_point,
                                item.at_day,
                                params).enqueue(new retrofit2.Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                // The same result rules as editing apply: success gives RESULT_OK,
                                // while a server error or a network failure gives RESULT_CANCELED,
                                // and every case finishes.
                                if (Utils.success(response)) {
                                    showShotToast("创建成功");
                                    setResult(RESULT_OK);
                                }else {
                                    setResult(RESULT_CANCELED);
                                    showShotToast("创建失败");
                                 }

                                finish();
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                setResult(RESULT_CANCELED);
                                showShotToast("请求失败");
                                finish();
                            }
                        });
                    }
                });
        build = $(R.id.ms_plan_item_edit_build_text);
        address = $(R.id.ms_plan_item_edit_address_text);
        remark = $(R.id.ms_plan_item_edit_remark);
        icon = $(R.id.ms_plan_item_edit_icon_img);
        icon_btn = $(R.id.ms_plan_item_edit_icon_img_btn);
        faver_image = $(R.id.ms_plan_item_edit_faver_img);
        locate_btn = $(R.id.ms_plan_item_edit_locate_btn);

        remark.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps item.remark in step with the box so that the confirm button reads the
                // current text. set_data's setText also fires this, so a null remark becomes ""
                // once the views are filled. That empty string then counts as non-null and is sent
                // in an edit.
                item.remark = remark.getText().toString();
            }
        });

        locate_btn.setOnClickListener(v -> {
            // Request code 9984: the picker starts from the current position and names, and
            // onActivityResult applies what it returns.
            startActivityForResult(
                    new Intent(MS_Plan_Item_Edit_Activity.this,MS_Plan_Locate_Activity.class)
                            .putExtra("lon",item.lon)
                            .putExtra("lat",item.lat)
                            .putExtra("build",item.build)
                            .putExtra("address",item.address)
                    ,9984);
        });

        icon_btn.setOnClickListener(v -> {
            MS_Plan_Item_Icon_Select_view select_view = new MS_Plan_Item_Icon_Select_view(this);
            // The dialog is shown before the listener is attached, so the listener can capture the
            // dialog and dismiss it after a choice. Picking an icon stores its id, redraws the
            // icon and closes the dialog.
            AlertDialog dialog = new AlertDialog.Builder(MS_Plan_Item_Edit_Activity.this).setTitle("选择地点类型")
                    .setView(select_view)
                    .show();
            select_view.setOnItemIconChanged(icon_id -> {
                item.icon_id = icon_id;
                set_data();
                dialog.dismiss();
            });
        });

        faver_image.setOnClickListener(v -> {
            // The item's current values are bundled under "item_params" for the favourite
            // selector, which returns through request code 9982.
            Bundle bundle = new Bundle();
            bundle.putDouble("lon",item.lon);
            bundle.putDouble("lat",item.lat);
            bundle.putString("build",item.build);
            bundle.putString("address",item.address);
            bundle.putString("remark",item.remark);
            bundle.putString("quote",item.quote);
            bundle.putString("icon_id", item.icon_id);
            startActivityForResult(
                    new Intent(this, MS_Faver_Selector_Activity.class)
                            .putExtra("item_params", bundle)
                    ,9982);
        });

        set_data();
    }

    /**
     * Redraws every view from item, so each change source calls it after writing to item. Text
     * views fall back to "" for null fields. The icon comes from item.get_icon_def(), which is not
     * shown here.
     */
    protected void set_data() {
        if (item == null) return;

        build.setText(item.build == null ? "" : item.build);
        address.setText(item.address == null ? "" : item.address);
        icon.setImageResource(item.get_icon_def());
        remark.setText(item.remark != null ? item.remark : "");
        // The image is loaded only for a non-empty p_url, built by prefixing the path with a fixed
        // host. With no preview, the view keeps whatever it showed before.
        if (item.preview != null && item.preview.p_url != null && item.preview.p_url.length() > 0) {
            Glide.with(this).load("https://www.tripplanner.example" + item.preview.p_url).into(faver_image);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // data is read without a null check, so these cases expect a child that returns RESULT_OK
        // to always send an Intent back.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 9982: {//选择
                    // Quote is overwritten even when the extra is absent, which sets it to null.
                    // The preview is replaced only when one is returned.
                    item.quote = data.getStringExtra("quote");
                    if (data.getStringExtra("preview") != null)
                        item.preview = new MS_Preview(data.getStringExtra("preview"));
                    set_data();
                }break;

                case 9984: {
                    // Build and address become null if the extras are missing, while lat and lon
                    // fall back to their current values.
                    item.build = data.getStringExtra("build");
                    item.address = data.getStringExtra("address");
                    item.lat = data.getDoubleExtra("lat",item.lat);
                    item.lon = data.getDoubleExtra("lon",item.lon);
                    set_data();
                }break;

                default: break;
            }
            // Any accepted child result marks this screen RESULT_OK, including request codes the
            // switch does not handle. Leaving afterwards by the system back key therefore reports
            // OK, while the title bar's cancel button overrides this with RESULT_CANCELED.
            setResult(RESULT_OK);
        }
    }
}
