/*
 * Builds a new place for a circle from a form with a name, a remark, a location picked in
 * MS_Plan_Locate_Activity and a type chosen from a three-column grid. Every edit writes into the
 * shared poi object and calls perpar, which collapses the type grid and enables the save button
 * only when the required fields are valid. Saving calls commit, which posts the place with the
 * circle identifier from the launching intent and closes the screen on success.
 */
package cn.cyvinex.mappy.page_circle.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Poi;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.page_plan.activity.MS_Plan_Locate_Activity;
import cn.cyvinex.mappy.utils.Utils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 创建地点信息
 */
public class MS_Poi_Create_Activity extends MS_BaseActivity{
    private MS_TitleBar titleBar;
    /**
     * Circle identifier from the launching intent, passed to create_circle_poi.
     */
    private String identifier;

    /**
     * Holds the form's current values; it is created in initView, so the listeners registered in
     * setData can write to it.
     */
    private MS_Poi poi;

    private EditText name_et;
    private TextView name_num;
    private EditText remark_et;
    private TextView remark_num;
    private View location_btn;
    private TextView location_text;
    private View type_btn;
    private TextView type_text;
    private ImageView type_img;
    private RecyclerView listView;
    @Override
    protected void initData(Bundle saveInstanceState) {
        super.initData(saveInstanceState);
        this.identifier = getIntent().getStringExtra("identifier");
    }

    @Override
    protected void initView(Bundle saveInstanceState) {
        setContentView(R.layout.ms_poi_create_activity);
        // Save starts disabled, and perpar turns it on once the form is complete.
        titleBar = new MS_TitleBar(this)
                .set_commit_text("保存")
                .set_commit_btn_enabled(false)
                .set_commit_ntn_lisener(v -> commit());
        name_et = $(R.id.ms_poi_create_name_text);
        name_num = $(R.id.ms_poi_create_name_num_text);
        remark_et = $(R.id.ms_poi_create_remark_text);
        remark_num = $(R.id.ms_poi_create_remark_num_text);

        location_btn = $(v->{
                    Intent intent = new Intent(this, MS_Plan_Locate_Activity.class);
                    // onActivityResult matches 9984 to read the chosen address and coordinates.
                    startActivityForResult(intent, 9984);
                },
                R.id.ms_poi_create_location_btn);

        location_text = $(R.id.ms_poi_create_location_text);
        type_btn = $(v-> open_type_list(), R.id.ms_poi_create_type_btn);
        type_text = $(R.id.ms_poi_create_type_text);
        type_img = $(R.id.ms_poi_create_type_img);
        listView = $(R.id.ms_poi_create_type_listview);
        poi = new MS_Poi();
    }

    @Override
    protected void setData(Bundle saveInstanceState) {
        super.setData(saveInstanceState);
        name_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                poi.title = s.toString();
                // Shows the length against 16, for example 5/16; this counter does not cut the
                // text itself.
                name_num.setText(poi.title.length() + "/" + 16);
                perpar();
            }
        });

        remark_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                poi.remark = s.toString();
                // Same counter pattern for the remark, measured against 100.
                remark_num.setText(poi.remark.length() + "/" + 100);
                perpar();
            }
        });

        listView.setLayoutManager(new GridLayoutManager(this, 3));
        // Each grid cell is one entry from MS_Poi.type_list().
        PoiTypeAdapter typeAdapter = new PoiTypeAdapter(R.layout.ms_poi_create_type_item, MS_Poi.type_list());
        typeAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                MS_Poi.Type type = (MS_Poi.Type)adapter.getItem(position);
                type_text.setText(type.name);
                Drawable drawable = getDrawable(type.r_id);
                // setCompoundDrawables draws with the drawable's own bounds, so they are set to
                // its minimum size first; otherwise the icon has no area.
                drawable.setBounds( 0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                type_text.setCompoundDrawables(drawable, null, null, null);
                // Only the type key is stored and sent, while the name and icon are just for
                // display.
                poi.p_type = type.key;
                perpar();
            }
        });
        listView.setAdapter(typeAdapter);
    }

    private void commit(){
        // address, p_type and remark go into this map only when they are set; title, coordinates
        // and identifier are passed as separate arguments.
        Map<String, String> dic = new HashMap<>();
        if(poi.address != null)
            dic.put("address", poi.address);
        if(poi.p_type != null)
            dic.put("p_type", poi.p_type);
        if(poi.remark != null)
            dic.put("remark", poi.remark);
        MS_Server.ser.create_circle_poi(MS_User.mstoken(),
                identifier, poi.title, poi.lon, poi.lat, dic)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if(Utils.success(response)){
                            showShotToast(poi.title + "创建成功");
                            // Closes the form only when the server reports success, so on failure
                            // the entered data stays.
                            finish();
                        }else showShotToast(poi.title + "创建失败");
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        showShotToast("请求失败");
                    }
                });
    }

    /**
     * Arrow icon rotated 180 degrees; it is built on the first open and reused after that.
     */
    private Bitmap bitmap;

    private void open_type_list(){
        // The grid is expanded by changing its layout height, and requestLayout applies the
        // change.
        listView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        listView.requestLayout();
        if(bitmap == null){
            bitmap = ((BitmapDrawable) getDrawable(R.mipmap.momebts_icons_detailed_def)).getBitmap();
            Matrix matrix = new Matrix();
            matrix.setRotate(180);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        type_img.setImageBitmap(bitmap);
    }

    /**
     * Collapses the grid to height 0 and restores the unrotated arrow.
     */
    private void close_type_list(){
        listView.getLayoutParams().height = 0;
        listView.requestLayout();
        type_img.setImageResource(R.mipmap.momebts_icons_detailed_def);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 9984) {
            poi.address = data.getStringExtra("address");
            // When an extra is missing, the current coordinate is kept.
            poi.lat = data.getDoubleExtra("lat", poi.lat);
            poi.lon = data.getDoubleExtra("lon", poi.lon);
            location_text.setText(poi.address);
            perpar();
        }
    }

    /**
     * Checks the required fields and always collapses the type grid, so any text edit, location
     * pick or type choice also closes it.
     */
    private void perpar(){
        // The location counts as set only when lat²+lon² exceeds 0.001: (0,0) fails, and
        // (0.02,0.02) gives 0.0008, which also fails. The name needs at least two characters, a
        // type must be chosen, and the remark must be non-empty.
        boolean enab = poi.lon*poi.lon + poi.lat*poi.lat > 0.001
                    && poi.title != null && poi.title.length() > 1
                    && poi.p_type != null && poi.remark != null && poi.remark.length() > 0;
        close_type_list();
        titleBar.set_commit_btn_enabled(enab);
    }

    // 地点类型适配器
    class PoiTypeAdapter extends BaseQuickAdapter<MS_Poi.Type, BaseViewHolder> {
        public PoiTypeAdapter(int layoutResId, @Nullable List<MS_Poi.Type> data) {
            super(layoutResId, data);
        }

        /**
         * Shows each type's name with its icon on the left, sized the same way as the chosen-type
         * label.
         */
        @Override
        protected void convert(BaseViewHolder helper, MS_Poi.Type item) {
            TextView text = helper.itemView.findViewById(R.id.ms_poi_type_item_text);
            text.setText(item.name);
            Drawable drawable = getDrawable(item.r_id);
            drawable.setBounds( 0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            text.setCompoundDrawables(drawable, null, null, null);
        }
    }

}
