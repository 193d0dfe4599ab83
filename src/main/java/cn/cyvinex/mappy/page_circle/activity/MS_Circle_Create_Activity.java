/*
 * Builds a new circle from a form. The title field and three dialogs all write into one shared
 * MS_Circle draft: the name through a text watcher, and the announcement, join approval and type
 * through dialogs that are handed that same object. The cover image goes through two steps: a
 * gallery pick (request 188), then a system crop (request 189) that writes a file in the cache dir
 * whose path becomes title_page. Publishing validates the draft and posts it. RESULT_OK is set
 * after a crop and after any server response, so the launching circles page reloads.
 */
package cn.cyvinex.mappy.page_circle.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Circle;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.page_circle.dialog.MS_Circle_Create_Gonggao_Dialog;
import cn.cyvinex.mappy.page_circle.dialog.MS_Circle_Create_Join_Choose_Dialog;
import cn.cyvinex.mappy.page_circle.dialog.MS_Circle_Create_Type_Dialog;
import cn.cyvinex.mappy.root.MS_Agreement_Activity;
import cn.cyvinex.mappy.utils.RoundImageView;
import cn.cyvinex.mappy.utils.ScreenUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Circle_Create_Activity extends MS_BaseActivity
{
    private MS_TitleBar titleBar;
    /**
     * Cover preview; tapping it starts the gallery pick.
     */
    private RoundImageView titil_page;
    /**
     * Fixed path of the crop output file; set when a pick returns and read when the crop returns.
     */
    private String titlepage_path;
    private ImageView check_btn;
    private TextView link_text;
    private MS_Circle_Create_Gonggao_Dialog gonggao_dialog;
    private MS_Circle_Create_Join_Choose_Dialog join_choose_dialog;
    private MS_Circle_Create_Type_Dialog create_type_dialog;

    private EditText title;
    private View join_chools_btn;
    private View gonggao_btn;
    private TextView remark_text;
    private TextView join_chools_text;
    private View type_btn;
    private TextView type_text;


    /**
     * The draft is edited in place by the dialogs, whose dismiss listeners copy the changed fields
     * back into the text views.
     */
    private MS_Circle circle;

    @Override
    protected void initView(Bundle savedInstanceState)
    {
        setContentView(R.layout.ms_circle_create_activity);
        // Publish runs create_request, which stops early when validation fails.
        titleBar = new MS_TitleBar(this).set_title_text("创建圈子").set_left_cancel_btn().set_commit_text("发布").set_commit_ntn_lisener(arg0 -> create_request());
        titil_page = $(arg0 ->
        {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setType("image/*");
            // Request code 188 marks the gallery pick; its result starts the crop step in
            // onActivityResult.
            startActivityForResult(intent, 188);
        }, R.id.ms_cricle_creator_title_page_img);
        // The selected state serves as the agreement checkbox that is_reday checks.
        check_btn = $(arg0 -> check_btn.setSelected(!check_btn.isSelected()), R.id.ms_travel_creator_xieyi_check_btn);
        link_text = $(arg0 ->
                startActivity(new Intent(this, MS_Agreement_Activity.class).putExtra("URL", "https://www.circles.example/circle_master.html")), R.id.ms_travel_creator_xiexi_link);
        title = $(R.id.ms_circle_creator_title_text);
        gonggao_btn = $(arg0 -> show_remark_dialog(), R.id.ms_travel_creator_remark_text_layout);
        join_chools_btn = $(arg0 -> show_choose_dialog(), R.id.ms_travel_creator_join_chooles_layout);
        type_btn = $(arg0 -> show_select_type_dialog(), R.id.ms_travel_creator_type_layout);

        remark_text = $(R.id.ms_travel_creator_remark_text);
        join_chools_text = $(R.id.ms_travel_creator_join_chooles_text);
        type_text = $(R.id.ms_travel_creator_type_text);
    }

    @Override
    protected void setData(Bundle savedInstanceState)
    {
        super.setData(savedInstanceState);
        circle = new MS_Circle();
        // Member lists start empty, since a new circle has no members yet.
        circle.member_list = new ArrayList<>();
        circle.members = new ArrayList<>();
        // The launcher may preset a type; without one, circle_type stays null and is_reday
        // requires the user to choose one.
        circle.circle_type = getIntent().getStringExtra("circle_type");
        if(circle.circle_type != null)
            type_text.setText(circle.circle_type);
        title.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The name is kept in sync on every edit, so validation always sees the current
                // text.
                circle.name = s.toString();
            }
        });

        // approve indexes the dialog's chooses array; the dismiss listener repeats this lookup
        // after the user changes it.
        join_chools_text.setText(MS_Circle_Create_Join_Choose_Dialog.chooses[circle.approve]);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case 188:
                    if (data != null)
                    {
                        // Every pick reuses the same file, and deleting it first keeps an earlier
                        // crop from remaining at this path while the new crop runs.
                        titlepage_path = Utils.getDiskCacheDir(this) + "/titlepage.jpg";
                        new File(titlepage_path).delete();
                        Intent intent = new Intent("com.android.camera.action.CROP");
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        intent.setDataAndType(data.getData(), "image/*");
                        intent.putExtra("crop", "true");
                        // aspectX aspectY 是宽高的比例
                        intent.putExtra("scale", true);// 黑边
                        intent.putExtra("scaleUpIfNeeded", true);// 黑边

                        // Asks for a 351:158 (about 2.22:1) crop; the output size matches this
                        // ratio, e.g. a 1080 px wide screen gives 1080 x 486.
                        intent.putExtra("aspectX", 351);
                        intent.putExtra("aspectY", 158);
                        // outputX outputY 是裁剪图片宽高
                        intent.putExtra("outputX", ScreenUtil.getScreenWidth(this));
                        intent.putExtra("outputY", (int) (ScreenUtil.getScreenWidth(this) * 0.45));
                        // With return-data off and an output URI, the cropped image is written to
                        // titlepage_path instead of being returned in the intent.
                        intent.putExtra("return-data", false);
                        intent.putExtra("output", Uri.parse("file://" + titlepage_path));
                        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                        intent.putExtra("noFaceDetection", true); // no face detection
                        startActivityForResult(intent, 189);
                    }

                    break;
                case 189:
                    // Caching is skipped because every crop rewrites the same path, so a cached
                    // copy would show the previous image.
                    circle.title_page = titlepage_path;
                    Glide
                            .with(this)
                            .load(circle.title_page)
                            .apply(new RequestOptions()
                                    .skipMemoryCache(true)//不做内存缓存
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)//不做硬盘缓存
                                    .centerCrop())
                            .into(titil_page);
                    // An OK result is set as soon as a cover is chosen, so the caller reloads even
                    // if the user leaves without publishing.
                    setResult(RESULT_OK);
                    break;
            }
        }
    }

    /**
     * Sends the token, name, type and the draft's body; any server response shows a toast, sets OK
     * and closes the screen, while a network failure only shows a toast and keeps the form open.
     */
    private void create_request()
    {
        if (!is_reday()) return;


        Call<JsonObject> call = MS_Server.ser.create_circle(MS_User.mstoken(), circle.name, circle.circle_type, circle.get_body());
        call.enqueue(new Callback<JsonObject>()
        {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
            {
                if (Utils.success(response))
                {
                    showShotToast("创建成功");
                } else
                {
                    JsonObject result = response.body();
                    // A non-success response shows the server's ms_message when there is a body,
                    // and a generic failure text otherwise.
                    showShotToast(result != null ? result.get("ms_message").getAsString() : "请求失败");
                }
                MS_Circle_Create_Activity.this.setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t)
            {
                showShotToast("请求失败");
            }
        });

    }

    private void show_remark_dialog()
    {
        // Each dialog is created once on first tap and then reused, so its dismiss listener is
        // registered only once.
        if (gonggao_dialog == null)
        {
            gonggao_dialog = new MS_Circle_Create_Gonggao_Dialog(this, circle);
            gonggao_dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    remark_text.setText(circle.announcement);
                }
            });
        }
        // The isShowing check prevents a second show from a quick repeat tap.
        if (!gonggao_dialog.isShowing())
            gonggao_dialog.show();
    }

    private void show_choose_dialog()
    {
        if (join_choose_dialog == null)
        {
            join_choose_dialog = new MS_Circle_Create_Join_Choose_Dialog(this, circle);
            join_choose_dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    join_chools_text.setText(MS_Circle_Create_Join_Choose_Dialog.chooses[circle.approve]);
                }
            });
        }
        if (!join_choose_dialog.isShowing())
            join_choose_dialog.show();
    }


    private void show_select_type_dialog()
    {
        if (create_type_dialog == null)
        {
            create_type_dialog = new MS_Circle_Create_Type_Dialog(this, circle);
            create_type_dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    type_text.setText(circle.circle_type);
                }
            });
        }
        if (!create_type_dialog.isShowing())
            create_type_dialog.show();
    }

    /**
     * Checks run in order and stop at the first failure, so a tap shows at most one toast;
     * title_page is only set once a crop has returned OK.
     */
    private boolean is_reday()
    {
        boolean is_ready = false;
        if (TextUtils.isEmpty(circle.name))
        {
            showShotToast("圈子名称无效");
        } else if (TextUtils.isEmpty(circle.circle_type))
        {
            showShotToast("请选择圈子分类");
        } else if (!check_btn.isSelected())
        {
            showShotToast("请阅读并同意《圈主规则》");
        } else if (TextUtils.isEmpty(circle.title_page))
        {
            showShotToast("请指定圈子封面图");
        } else
        {
            is_ready = true;
        }
        return is_ready;
    }
}
