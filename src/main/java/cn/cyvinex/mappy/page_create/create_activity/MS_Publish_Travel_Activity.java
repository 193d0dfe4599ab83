/*
 * Screen for creating a new travel record or editing an existing one, with the mode set by whether
 * the intent carries a JSON extra. The record being edited lives in travel, and in edit mode ori
 * holds the loaded state as a baseline. The adapter callbacks, the cover pick-and-crop flow and
 * the item and style dialogs all change travel and then call prepare, which enables the commit
 * button only when a post or edit is possible. On commit, create mode posts the whole record,
 * while edit mode sends only the fields that differ from ori; on success the screen closes.
 */
package cn.cyvinex.mappy.page_create.create_activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.page_create.create_adapter.MS_Publish_Travel_Create_Adapter;
import cn.cyvinex.mappy.page_create.create_dialog.MS_Travel_Style_Dialog;
import cn.cyvinex.mappy.page_create.create_dialog.MS_Travel_item_Dialog;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Blog_Detail_Activity;
import cn.cyvinex.mappy.utils.ScreenUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Publish_Travel_Activity extends MS_BaseActivity{
    private MS_TitleBar titleBar;
    private ListView listView;
    private MS_Publish_Travel_Create_Adapter blog_adapter;
    /**
     * Working copy that every list, dialog and crop step changes; ori is the unchanged baseline
     * used only for edit-mode diffs.
     */
    private MS_Publish travel;
    private MS_Publish ori;
    private MS_Travel_item_Dialog item_dialog;
    private MS_Travel_Style_Dialog style_dialog;

    /**
     * Cache-directory file that the crop activity writes the chosen cover into.
     */
    private String titlepage_path;
    /**
     * Null means create mode; every later create/edit branch tests this field.
     */
    private String json_str;
    /**
     * Passed to the item and style dialogs when they are built; true for a new record or after
     * choosing the map cover, false once a cropped photo is set.
     */
    private boolean update_titlepage;

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        json_str = getIntent().getStringExtra("json_str");
        if(json_str != null){
            // Two separate parses give travel and ori distinct objects and lists, so edits to
            // travel never change the baseline.
            travel = new Gson().fromJson(json_str, MS_Publish.class);
            ori = new Gson().fromJson(json_str, MS_Publish.class);
            // The same prefix is added to both copies, so an untouched cover still compares equal
            // in check_update_params and only a replaced cover is uploaded.
            travel.files.set(0, "https://www.travel-app.example" + travel.files.get(0));
            ori.files.set(0, "https://www.travel-app.example" + ori.files.get(0));
        }else{
            // Defaults for a new record; circle_id comes from the launching intent.
            travel = new MS_Publish();
            travel.lineWidth = 6;
            travel.color = 0x1ABC9C;
            travel.icon_key = "world_icons_Momebts";
            travel.circle_id = getIntent().getStringExtra("circle_identifier");

            //创建则直接生成
            update_titlepage = true;
        }

        // Any crop output left from an earlier run is removed, so this path only holds a file once
        // a crop in this session writes it.
        titlepage_path = Utils.getDiskCacheDir(this) + "/" + "titlepage.jpg";
        (new File(titlepage_path)).delete();//删除之前的临时titlepag.jpg
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_publish_travel_activity);
        titleBar = new MS_TitleBar(this);
        if(json_str == null){
            // Create and edit modes get different titles and commit labels; the failure handlers
            // restore these same labels.
            titleBar.set_title_text("创建旅迹").set_left_cancel_btn()
                    .set_commit_text("发布");
        }else{
            titleBar.set_title_text("编辑旅迹").set_left_cancel_btn().set_commit_text("更新");
        }
        listView = findViewById(R.id.ms_travel_item_list_view);


    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);
        // Each callback that changes travel ends by calling prepare, so the commit button stays in
        // step with the data.
        blog_adapter = new MS_Publish_Travel_Create_Adapter(this, travel, new MS_Publish_Travel_Create_Adapter.On_Travel_Create_Adapter_Lisener() {
            @Override
            public void title_changed() {
                prepare();
            }

            @Override
            public void remark_changed() {
                prepare();
            }

            @Override
            public void title_page_click() {
                // Item 0 opens the gallery with request code 188, which onActivityResult turns
                // into a crop; item 1 marks the cover for regeneration and opens the style dialog.
                new AlertDialog.Builder(MS_Publish_Travel_Activity.this).setTitle("设置封面").setItems(new String[]{"选取照片", "使用地图封面"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case 0:
                                startActivityForResult(new Intent(Intent.ACTION_PICK, null).setType("image/*"), 188);
                                break;
                            case 1:
                                update_titlepage = true;
                                build_style_dialog();
                                break;
                        }

                    }
                }).show();
            }

            @Override
            public void style_click() {
                build_style_dialog();
            }

            @Override
            public void add_blogs_click() {
                build_select_blog_dialog();
            }

            @Override
            public void item_click(MS_Publish blog) {
                MS_Blog_Detail_Activity.show(context, blog.identifier, null);
            }

            @Override
            public void item_long_click(MS_Publish blog) {
                new AlertDialog.Builder(context).setTitle("移除内容").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removal matches by equals; prepare runs after it because removing the
                        // last item disables commit in create mode.
                        travel.blogs.remove(blog);
                        blog_adapter.notifyDataSetChanged();
                        prepare();
                    }
                }).setNegativeButton("取消", null).show();
            }
        });
        listView.setAdapter(blog_adapter);


        titleBar.set_commit_ntn_lisener(v -> {
            // Disabled at once so a second tap cannot queue another request while this one is
            // pending; each failure path enables it again.
            titleBar.set_commit_btn_enabled(false);
            // The mode is chosen by json_str, not by the button text, which changes while waiting.
            if(json_str != null){
                titleBar.set_commit_text("等待");
                // Parameters are built at tap time, so only the fields that differ from ori at
                // that moment are sent.
                MS_Server.ser.edit_Travel(MS_User.mstoken(), check_update_params().build()).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if(Utils.success(response)){
                            // RESULT_OK is set before finish so the caller sees the update; the
                            // create path finishes without setting a result here.
                            setResult(RESULT_OK);
                            Toast.makeText(MS_Publish_Travel_Activity.this, "更新成功", Toast.LENGTH_SHORT).show();
                            finish();
                        }else{
                            titleBar.set_commit_text("更新");
                            titleBar.set_commit_btn_enabled(true);
                            Toast.makeText(MS_Publish_Travel_Activity.this, "更新失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        titleBar.set_commit_text("更新");
                        titleBar.set_commit_btn_enabled(true);
                        Toast.makeText(MS_Publish_Travel_Activity.this, "更新失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }else{
                titleBar.set_commit_text("等待");
                // Create mode sends the full record built by to_travel_body rather than a diff.
                MS_Server.ser.post_Travel(MS_User.mstoken(), travel.to_travel_body()).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if(Utils.success(response)){
                            Toast.makeText(MS_Publish_Travel_Activity.this, "发布成功", Toast.LENGTH_SHORT).show();
                            finish();
                        }else{
                            titleBar.set_commit_text("发布");
                            titleBar.set_commit_btn_enabled(true);
                            Toast.makeText(MS_Publish_Travel_Activity.this, "发布失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        titleBar.set_commit_text("发布");
                        titleBar.set_commit_btn_enabled(true);
                        Toast.makeText(MS_Publish_Travel_Activity.this, "发布失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        // Sets the button's first state; in edit mode nothing differs yet, so it starts disabled.
        prepare();

        // In create mode the item picker opens right away, since a new record needs at least one
        // item before it can be posted.
        if(json_str == null) build_select_blog_dialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Two steps: 188 is the gallery pick, which starts a crop under 189, and 189 stores the
        // cropped cover.
        switch (requestCode){
            case 188:
                if(data != null){
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri uri = data.getData();
                    intent.setDataAndType(uri, "image/*");
                    intent.putExtra("crop", "true");
                    intent.putExtra("scale", true);
                    intent.putExtra("scaleUpIfNeeded", true);
                    // Crop ratio 351:158; output width is the screen width and height is 0.45 of
                    // it, e.g. 1080 wide gives 486 high.
                    intent.putExtra("aspectX", 351);
                    intent.putExtra("aspectY", 158);
                    intent.putExtra("outputX", ScreenUtil.getScreenWidth(this));
                    intent.putExtra("outputY", (int)(ScreenUtil.getScreenWidth(this) * 0.45));
                    intent.putExtra("return-data", false);
                    // The crop writes to titlepage_path instead of returning data, and case 189
                    // reads the cover from that path.
                    intent.putExtra("output", Uri.parse("file://"+ titlepage_path));
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                    intent.putExtra("noFaceDetection", true);
                    startActivityForResult(intent, 189);
                }
                break;
            case 189:
                // A cancelled crop leaves the current cover as it was.
                if(resultCode != RESULT_OK) break;
                // The cover list becomes the single local file, which differs from ori's prefixed
                // path, so an edit will upload it.
                travel.files.clear();
                travel.files.add(titlepage_path);

                //创建封面刷新
                blog_adapter.notifyDataSetChanged();

                //去掉更新封面标记
                update_titlepage = false;

                prepare();
                setResult(RESULT_OK);
                break;
        }
    }

    private void build_select_blog_dialog() {
        // Guard so repeated taps do not stack a second dialog over one that is open.
        if(item_dialog != null && item_dialog.isShowing()) return;
        // update_titlepage is passed by value, so the dialog gets the flag as it is at this
        // moment.
        item_dialog = new MS_Travel_item_Dialog(this, travel, update_titlepage);
        // Closing the dialog refreshes the list, marks the result as changed and rechecks the
        // commit button.
        item_dialog.setOnDismissListener(dialog -> {
            blog_adapter.notifyDataSetChanged();
            setResult(RESULT_OK);
            prepare();
        });
        item_dialog.show();
    }

    private void build_style_dialog() {
        if(style_dialog != null && style_dialog.isShowing()) return;
        style_dialog = new MS_Travel_Style_Dialog(this, travel, update_titlepage);
        style_dialog.setOnDismissListener(dialog -> {
            blog_adapter.notifyDataSetChanged();
            setResult(RESULT_OK);
            prepare();
        });
        style_dialog.show();
    }


    /**
     * Builds the edit form from only the fields of travel that differ from ori.
     */
    private MultipartBody.Builder check_update_params() {
        MultipartBody.Builder mbody = new MultipartBody.Builder().setType(MultipartBody.FORM);

        // Always the first part, so a body with just one part means nothing changed; prepare
        // relies on this.
        mbody.addFormDataPart("identifier", travel.identifier);

        if(!travel.title.equals(ori.title)){
            mbody.addFormDataPart("title", travel.title);
        }
        if(travel.remark != null && !travel.remark.equals(ori.remark)){
            mbody.addFormDataPart("remark", travel.remark);
        }

        // The lists are compared as a whole, and if they differ only the first entry is uploaded,
        // as a JPEG file part.
        if(!travel.files.equals(ori.files)){
            File file = new File(travel.files.get(0) + "");
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpeg"), file);
            mbody.addFormDataPart("files[]", file.getName(), requestBody);
        }

        // Any change in membership or order resends the full item list, one blogs[] part per
        // identifier.
        if(!travel.blogs.equals(ori.blogs)){
            for(MS_Publish blog : travel.blogs){
                mbody.addFormDataPart("blogs[]", blog.identifier);
            }
        }

        if(travel.map_style_key != null && !travel.map_style_key.equals(ori.map_style_key)){
            mbody.addFormDataPart("map_style_key", travel.map_style_key);
        }
        if(travel.icon_key != null && !travel.icon_key.equals(ori.icon_key)){
            mbody.addFormDataPart("icon_key", travel.icon_key);
        }

        // Numbers are sent as decimal strings; a colour of 0x1ABC9C goes as 1752220.
        if(travel.lineWidth != ori.lineWidth){
            mbody.addFormDataPart("lineWidth", travel.lineWidth + "");
        }

        if(travel.color != ori.color){
            mbody.addFormDataPart("color", travel.color + "");
        }
        return mbody;
    }

    /**
     * 基本检查：
     * API 检查what参数改变
     */
    private void prepare() {

        // Create mode needs a non-empty title, a first cover path that exists on disk and at least
        // one item.
        boolean canPush;
        if(json_str == null){
            canPush = (travel.title != null && travel.title.length() > 0)
                    && (travel.files.size() > 0 && (new File(travel.files.get(0) + "")).exists())
                    && travel.blogs.size() > 0;
        }else{
            // Edit mode enables commit when any field has changed: if only the title differs, the
            // body has identifier and title, size 2, so commit is enabled.
            canPush = check_update_params().build().size() > 1;
        }

        titleBar.set_commit_btn_enabled(canPush);
    }
}
