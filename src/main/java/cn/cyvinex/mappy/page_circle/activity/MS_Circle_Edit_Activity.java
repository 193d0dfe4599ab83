/*
 * Loads one circle named by the "identifier" intent extra, fills the shared create-circle layout
 * with its cover, name, announcement, join-approval choice and type, and lets the user edit them.
 * The server reply is parsed twice. circle takes every edit, while old_circle keeps the loaded
 * values as a baseline. Each edit path writes into circle and then calls prepare(): the name
 * watcher, the three dialogs' dismiss listeners and the crop result. prepare() enables the commit
 * button only while some field differs from old_circle. Commit sends
 * circle.get_update_body(old_circle) and closes the screen on success.
 */
package cn.cyvinex.mappy.page_circle.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Circle;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.page_circle.dialog.MS_Circle_Create_Gonggao_Dialog;
import cn.cyvinex.mappy.page_circle.dialog.MS_Circle_Create_Join_Choose_Dialog;
import cn.cyvinex.mappy.page_circle.dialog.MS_Circle_Create_Type_Dialog;
import cn.cyvinex.mappy.utils.RoundImageView;
import cn.cyvinex.mappy.utils.ScreenUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Circle_Edit_Activity extends MS_BaseActivity {

    /**
     * Circle key from the launching intent. When it is null or empty nothing is fetched, circle
     * stays null, and every edit handler returns early.
     */
    private String identifier;
    /**
     * Working copy, mutated in place by the text watcher, the crop result and the dialogs that are
     * given it.
     */
    private MS_Circle circle;
    /**
     * A separate parse of the same JSON that is never written here, so prepare() can compare
     * circle against the values as loaded.
     */
    private MS_Circle old_circle;
    private MS_TitleBar titleBar;
    /**
     * Cache-dir path where the crop activity writes the new cover. It is set on request 188 and
     * copied into circle.title_page on request 189.
     */
    private String titlepage_path;

    private RoundImageView titil_page;
    private EditText title;
    private View gonggao_btn;
    private View join_chools_btn;
    private View type_btn;
    private TextView remark_text;
    private TextView join_chools_text;
    private TextView type_text;

    /**
     * Each dialog is created on first tap and reused after that. Each is bound to the same circle
     * object, so its edits land directly on it.
     */
    private MS_Circle_Create_Gonggao_Dialog gonggao_dialog;
    private MS_Circle_Create_Join_Choose_Dialog join_choose_dialog;
    private MS_Circle_Create_Type_Dialog create_type_dialog;

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        identifier = getIntent().getStringExtra("identifier");
    }

    @Override
    protected void initView(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.ms_circle_create_activity);
        // The commit button starts disabled, and only prepare() turns it on, once something
        // differs from the loaded circle.
        titleBar = new MS_TitleBar(this).set_title_text("编辑圈子").set_left_cancel_btn().set_commit_text("更新").set_commit_btn_enabled(false).set_commit_ntn_lisener(v -> update_request());
        // Tapping the cover opens an image picker, whose result comes back to onActivityResult
        // with request code 188.
        titil_page = $(v -> startActivityForResult(new Intent(Intent.ACTION_PICK,null).setType("image/*"), 188), R.id.ms_cricle_creator_title_page_img);
        // The layout is shared with circle creation, so the agreement row is hidden here.
        $(R.id.ms_travel_creator_xieyi_layout).setVisibility(View.GONE);
        title = $(R.id.ms_circle_creator_title_text);
        gonggao_btn = $(v -> show_remark_dialog(), R.id.ms_travel_creator_remark_text_layout);
        join_chools_btn = $(v -> show_choose_dialog(), R.id.ms_travel_creator_join_chooles_layout);
        type_btn = $(v-> show_select_type_dialog(), R.id.ms_travel_creator_type_layout);
        remark_text = $(R.id.ms_travel_creator_remark_text);
        join_chools_text = $(R.id.ms_travel_creator_join_chooles_text);
        type_text = $(R.id.ms_travel_creator_type_text);
        // The fetch is asynchronous, and the fields are filled later from the callback.
        get_circle_data();
    }

    @Override
    protected void setData(@Nullable Bundle savedInstanceState) {
        super.setData(savedInstanceState);

        title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Ignores typing before the circle has loaded, so prepare() never runs without
                // both copies present.
                if (circle == null) return;
                // Each change copies the whole text into circle.name and re-evaluates the commit
                // button. Re-setting the loaded name leaves it equal to old_circle.name, so the
                // button stays off.
                circle.name = s.toString();
                prepare();
            }
        });

    }

    private void get_circle_data() {
        // A null or empty identifier skips the request.
        if (identifier != null && identifier.length() != 0) {
            MS_Server.ser.get_circle(MS_User.mstoken(), identifier).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                    if (Utils.success(response)) {
                        // Parsing the same element twice gives two independent objects. If
                        // old_circle referred to the same instance, prepare() would always see
                        // both sides as equal and never enable commit.
                        circle = new Gson().fromJson(response.body().get("ms_content"), MS_Circle.class);
                        old_circle = new Gson().fromJson(response.body().get("ms_content"), MS_Circle.class);
                        // The stored cover path is appended to a fixed media host. A null or empty
                        // path leaves the layout's default image.
                        if (circle.title_page != null && circle.title_page.length() > 0)
                            Glide.with(context).load("https://www.media.example"+circle.title_page).into(titil_page);
                        title.setText(circle.name);
                        remark_text.setText(circle.announcement);
                        // approve is used as an index into the dialog's static chooses array, so
                        // it must stay within that array's bounds.
                        join_chools_text.setText(MS_Circle_Create_Join_Choose_Dialog.chooses[circle.approve]);
                        type_text.setText(circle.circle_type);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {

                }
            });
        }
    }

    /**
     * Only reachable through the commit button, which prepare() enables only after the circle has
     * loaded. Success shows a toast and closes the activity. A rejected reply or a network failure
     * shows a toast and keeps the screen open so the user can retry.
     */
    private void update_request() {
        MS_Server.ser.edit_circle(MS_User.mstoken(), circle.identifier, circle.get_update_body(old_circle)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                if (Utils.success(response)) {
                    showShotToast("更成成功");
                    finish();
                } else {
                    showShotToast("更成失败");
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                showShotToast("请求失败");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or crop is ignored entirely.
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case 188:
                    if (data == null) return;
                    // The file name is fixed, so every crop reuses the same file. Deleting it
                    // first keeps a leftover image from an earlier crop from being picked up.
                    titlepage_path = Utils.getDiskCacheDir(this)+"/titlepage.jpg";
                    new File(titlepage_path).delete();
                    // Chains the picked image into the system crop intent, which returns under
                    // request code 189.
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//授予读取权限
                    intent.setDataAndType(data.getData(), "image/*");
                    intent.putExtra("crop", "true");
                    intent.putExtra("scale", true);//黑边
                    intent.putExtra("scaleUpIfNeeded", true);//黑边
                    // The 351:158 ratio is about 2.22:1, which matches outputY = width × 0.45. For
                    // example, a 1080-px-wide screen gives a 1080 × 486 crop.
                    intent.putExtra("aspectX", 351);
                    intent.putExtra("aspectY", 158);
                    intent.putExtra("outputX", ScreenUtil.getScreenWidth(this));
                    intent.putExtra("outputY", (int) (ScreenUtil.getScreenWidth(this)*0.45));
                    // The cropped image is written to titlepage_path through EXTRA_OUTPUT instead
                    // of being returned in the result intent.
                    intent.putExtra("return-data", false);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file://"+titlepage_path));
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                    intent.putExtra("noFaceDetection", true); // no face detection
                    startActivityForResult(intent,189);
                    break;
                case 189:
                    // A crop that finishes before the circle has loaded is dropped.
                    if (circle == null) return;
                    // title_page now holds a local file path instead of the server-relative one,
                    // so prepare() sees a change.
                    circle.title_page = titlepage_path;
                    // The same path is reused for every crop, so caching is skipped to avoid
                    // showing the previous image.
                    Glide.with(this).load(circle.title_page).apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop()).into(titil_page);
                    prepare();
                    // Marks the activity's result as OK for its caller as soon as a new cover is
                    // chosen, before any update is sent.
                    setResult(RESULT_OK);
                    break;
            }
        }
    }

    private void show_remark_dialog() {
        if (circle == null) return;
        // Built once, with its dismiss listener attached at creation.
        if (gonggao_dialog == null) {
            gonggao_dialog = new MS_Circle_Create_Gonggao_Dialog(this, circle);
            gonggao_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The dialog edited circle directly, so dismissing it refreshes the label from
                    // circle and re-checks for changes.
                    remark_text.setText(circle.announcement);
                    prepare();
                }
            });
        }
        if (!gonggao_dialog.isShowing()) gonggao_dialog.show();
    }

    private void show_choose_dialog() {
        if (circle == null) return;
        if (join_choose_dialog == null) {
            join_choose_dialog = new MS_Circle_Create_Join_Choose_Dialog(this, circle);
            join_choose_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Same index rule as on load: approve must be a valid position in chooses.
                    join_chools_text.setText(MS_Circle_Create_Join_Choose_Dialog.chooses[circle.approve]);
                    prepare();
                }
            });
        }
        if (!join_choose_dialog.isShowing()) join_choose_dialog.show();
    }

    private void show_select_type_dialog() {
        if (circle == null) return;
        if (create_type_dialog == null) {
            create_type_dialog = new MS_Circle_Create_Type_Dialog(this, circle);
            create_type_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Refreshes the type label from whatever the dialog stored in
                    // circle.circle_type.
                    type_text.setText(circle.circle_type);
                    prepare();
                }
            });
        }
        if (!create_type_dialog.isShowing()) create_type_dialog.show();
    }

    /**
     * Runs after every edit, and both circle and old_circle must be non-null when it does.
     */
    private void prepare() {

        // unchanged is true when nothing has changed. The == checks let two nulls count as equal for
        // title_page and announcement. name and circle_type use equals() directly, so they must be
        // non-null.
        boolean unchanged = ( (circle.title_page == old_circle.title_page) || (circle.title_page.equals(old_circle.title_page)))
                && circle.name.equals(old_circle.name)
                && ((circle.announcement == old_circle.announcement) || (circle.announcement.equals(old_circle.announcement)))
                && (circle.approve == old_circle.approve)
                &&circle.circle_type.equals(old_circle.circle_type);
        // Reverting every field to its loaded value disables the button again.
        titleBar.set_commit_btn_enabled(!unchanged);
    }

}
