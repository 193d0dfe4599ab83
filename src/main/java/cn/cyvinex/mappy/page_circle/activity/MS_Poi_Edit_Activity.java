/*
 * Edits an existing place received as the serializable "poi" extra. old_poi is built from poi by
 * MS_Poi's copy constructor and kept as the baseline. Text edits, the type grid and the location
 * picker's result all write into poi and call perpar, which compares poi with old_poi and enables
 * the "更新" commit button only when something differs. perpar also collapses the type grid, so
 * every edit closes it. commit sends the title plus each changed field to edit_circle_poi and
 * closes the screen on success.
 */
package cn.cyvinex.mappy.page_circle.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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

public class MS_Poi_Edit_Activity extends MS_BaseActivity {

    private MS_TitleBar titleBar;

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

    /**
     * Cached upside-down copy of the arrow icon, built the first time the type grid opens.
     */
    private Bitmap bitmap;

    private  MS_Poi poi;


    private MS_Poi old_poi;

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // The "poi" extra must be present, because poi is dereferenced right after and throughout
        // the screen.
        poi = (MS_Poi) this.getIntent().getSerializableExtra("poi");
        old_poi = new MS_Poi(poi);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        this.setContentView(R.layout.ms_poi_create_activity);
        // The commit button starts disabled, and only perpar turns it on.
        titleBar = new MS_TitleBar(this)
                .set_commit_text("更新")
                .set_commit_btn_enabled(false)
                .set_commit_ntn_lisener(v ->{
                    commit();
                });


        name_et = $(R.id.ms_poi_create_name_text);
        name_num = $(R.id.ms_poi_create_name_num_text);

        remark_et = $(R.id.ms_poi_create_remark_text);
        remark_num = $(R.id.ms_poi_create_remark_num_text);

        location_btn = $(v -> {
                    // Request code 9984 is matched in onActivityResult. The picker starts at the
                    // current coordinates and address, with an empty building name.
                    startActivityForResult(
                            new Intent(MS_Poi_Edit_Activity.this, MS_Plan_Locate_Activity.class)
                                                .putExtra("lon",poi.lon)
                                                .putExtra("lat",poi.lat)
                                                .putExtra("build","")
                                                .putExtra("address",poi.address),9984);
                },R.id.ms_poi_create_location_btn);
        location_text = $(R.id.ms_poi_create_location_text);

        type_btn = $(v -> {
                    open_type_list();
                },R.id.ms_poi_create_type_btn);
        type_text = $(R.id.ms_poi_create_type_text);
        type_img = $(R.id.ms_poi_create_type_img);

        listView = $(R.id.ms_poi_create_type_listview);
    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);

        name_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every keystroke writes into poi. The counter only shows the length against 16;
                // for example "北京" shows "2/16".
                poi.title = s.toString();
                name_num.setText(poi.title.length() + "/16");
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
                remark_num.setText(poi.remark.length() + "/100");
                perpar();
            }
        });

        listView.setLayoutManager(new GridLayoutManager(this,3));
        // Three-column grid of every type returned by MS_Poi.type_list().
        PoiTypeAdapter adapter = new PoiTypeAdapter(R.layout.ms_poi_create_type_item,MS_Poi.type_list());
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                MS_Poi.Type item = (MS_Poi.Type) adapter.getItem(position);
                type_text.setText(item.name);

                Drawable flic_drawable = getDrawable(item.r_id);
                // setCompoundDrawables does not size the drawable, so its bounds must be set first
                // or it is not drawn.
                flic_drawable.setBounds(0, 0, flic_drawable.getMinimumWidth(), flic_drawable.getMinimumHeight());
                type_text.setCompoundDrawables(flic_drawable, null, null, null);

                // The type is stored by key, and perpar then collapses the grid and rechecks for
                // changes.
                poi.p_type = item.key;
                perpar();
            }
        });
        listView.setAdapter(adapter);

        // The watchers are already attached, so these calls write the same values back into poi
        // and run perpar. The button stays disabled and the grid starts collapsed.
        name_et.setText(poi.title);
        remark_et.setText(poi.remark);
        location_text.setText(poi.address);
        type_text.setText(poi.type().name);

        Drawable flic_drawable = getDrawable( poi.get_vie());
        flic_drawable.setBounds(0, 0, flic_drawable.getMinimumWidth(), flic_drawable.getMinimumHeight());
        type_text.setCompoundDrawables(flic_drawable, null, null, null);
    }


    // 收集数据
    private  void  commit(){
        Map<String,Object> params = new HashMap<>();
        // The title is always sent. Each other field is sent only when it differs from the
        // baseline, and a null address, type or remark is never sent.
        params.put("title",poi.title);

        if( poi.lon != old_poi.lon)
            params.put( "lon", poi.lon );
        if( poi.lat != old_poi.lat)
            params.put( "lat", poi.lat );

        if( poi.address != null && !poi.address.equals(old_poi.address))
            params.put( "address", poi.address );
        if( poi.p_type != null && !poi.p_type.equals(old_poi.p_type))
            params.put( "p_type", poi.p_type );

        if( poi.remark != null && !poi.remark.equals(old_poi.remark))
            params.put( "remark", poi.remark );

        MS_Server.ser.edit_circle_poi(MS_User.mstoken(),poi.identifier,params).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // On success the screen closes. On a server error it stays open with its edits, so
                // the user can retry.
                if (Utils.success(response)) {
                    showShotToast(poi.title+"更新成功");
                    MS_Poi_Edit_Activity.this.finish();
                }else{
                    showShotToast(poi.title+"更新失败");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                showShotToast("请求失败");
            }
        });
    }

    /**
     * A non-static inner class, so convert can call the activity's getDrawable.
     */
    class PoiTypeAdapter extends BaseQuickAdapter<MS_Poi.Type, BaseViewHolder> {
        public PoiTypeAdapter(int layoutResId, List<MS_Poi.Type> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, MS_Poi.Type item) {
            TextView text_tv = helper.itemView.findViewById(R.id.ms_poi_type_item_text);
            text_tv.setText(item.name);

            Drawable flic_drawable = getDrawable(item.r_id);
            flic_drawable.setBounds(0, 0, flic_drawable.getMinimumWidth(), flic_drawable.getMinimumHeight());
            text_tv.setCompoundDrawables(flic_drawable, null, null, null);
        }
    }


    private void  open_type_list(){
        // -1 is MATCH_PARENT, which expands the grid; close_type_list sets the height back to 0 to
        // hide it.
        listView.getLayoutParams().height = -1;
        listView.requestLayout();
        // the arrow icon is rotated once and cached
        if( bitmap == null ){
            BitmapDrawable bd = (BitmapDrawable) getDrawable(R.mipmap.momebts_icons_detailed_def);
            bitmap = bd.getBitmap();

            Matrix m = new Matrix();
            // Rotating by 180 degrees turns the down arrow into an up arrow while the grid is
            // open.
            m.setRotate(180);
            bitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),m,true);
        }
        type_img.setImageBitmap(bitmap);

    }

    private  void  close_type_list(){
        listView.getLayoutParams().height = 0;
        listView.requestLayout();

        type_img.setImageResource(R.mipmap.momebts_icons_detailed_def);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the location picker are read. A missing lat or lon extra keeps the
        // current value.
        if(resultCode == RESULT_OK && requestCode==9984){

            poi.address = data.getStringExtra("address");
            poi.lat = data.getDoubleExtra("lat",poi.lat);
            poi.lon = data.getDoubleExtra("lon",poi.lon);

            location_text.setText(poi.address);


            perpar();
        }
    }

    private  void  perpar(){
        // Title, address and p_type must be non-null here, because equals is called on
        // each of them. A null remark counts as empty, as the remark field shows it.
        boolean is_unchanged = poi.title.equals(old_poi.title) &&
                (poi.remark == null ? "" : poi.remark).equals(old_poi.remark == null ? "" : old_poi.remark) &&
                poi.address.equals(old_poi.address) &&
                poi.lon == old_poi.lon &&
                poi.lat == old_poi.lat &&
                poi.p_type.equals(old_poi.p_type);
        // Runs after every edit, so choosing a type or location also collapses the grid.
        close_type_list();

        // For example, typing a character and then deleting it makes the title equal the baseline
        // again and disables the button.
        titleBar.set_commit_btn_enabled(!is_unchanged);
    }
}
