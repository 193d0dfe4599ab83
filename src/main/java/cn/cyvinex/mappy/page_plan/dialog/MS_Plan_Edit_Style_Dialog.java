/*
 * Bottom sheet for restyling a plan's map: it lists downloadable map styles, a fixed palette of
 * route line colours and four line widths. Each choice is written straight into the shared MS_Plan
 * and then reported through the optional OnMapStyleChangedListener so the caller can redraw.
 * map_style_changed is used for a new map style, and line_style_changed is used for a new colour
 * or width. The style list starts empty and is filled asynchronously by the resource request made
 * in onCreate. Picking a style starts a second request that downloads the style file before the
 * plan is changed.
 */
package cn.cyvinex.mappy.page_plan.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_MapStyles;
import cn.cyvinex.mappy.models.MS_Plan;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.utils.RoundImageView;
import cn.cyvinex.mappy.utils.ScreenUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Plan_Edit_Style_Dialog extends BottomSheetDialog {
    private Activity activity;
    private MS_Plan plan;
    /**
     * Starts empty, so the style grid shows nothing until the resource list arrives; the list
     * callback replaces this reference instead of filling the list.
     */
    private ArrayList<MS_MapStyles> mapStyles = new ArrayList<>();
    /**
     * Line colours as packed RGB integers. Each is at least 0x100000, so Integer.toHexString
     * always yields six digits and Color.parseColor reads the result as an opaque colour.
     */
    private int[] colorlist = new int[]{1752220,3066993,4233465,10181046,15844367,15105570,15158332,1482885,2600544,2719929,9323693, 15965202,13849600, 12597547};

    /**
     * Called after the plan has been changed; implementations read the new values from the plan
     * they share with this dialog.
     */
    public interface OnMapStyleChangedListener{
        void map_style_changed();
        void line_style_changed();
    }

    /**
     * May stay null; choices are then still stored in the plan, but no one is notified.
     */
    private OnMapStyleChangedListener mapStyleChangedListener;

    public MS_Plan_Edit_Style_Dialog(Activity activity,MS_Plan plan) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.activity = activity;
        this.plan = plan;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms_plan_edit_style_dialog);

        GridView mapStyle_grid = findViewById(R.id.ms_plan_edit_style_mapStyle_list);
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // Reads the field on every call, so reassigning mapStyles and then calling
                // notifyDataSetChanged is enough to show the new entries.
                return mapStyles.size();
            }

            @Override
            public Object getItem(int i) {
                return mapStyles.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View preview, ViewGroup viewGroup) {

                // The grid may pass back a used cell; only new cells get the
                // Utils.dip2px(activity, 72) height and centre-crop scaling.
                if (preview == null) {
                    preview = new RoundImageView(activity);
                    preview.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Utils.dip2px(activity, 72)
                    ));
                    ((RoundImageView) preview).setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

                // The preview path is relative and is appended to the server base. Disk caching is
                // off, so previews are fetched again instead of being read from Glide's disk
                // cache.
                Glide.with(activity)
                        .load("https://www.plans.example" + mapStyles.get(i).preview)
                        .apply(new RequestOptions()
                                .placeholder(R.mipmap.momebts_image_placeholder_def)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .centerCrop()
                        )
                        .into(((ImageView)preview));
                return preview;
            }
        };
        mapStyle_grid.setAdapter(adapter);
        mapStyle_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A download starts on every tap, and the plan stays unchanged until the response
                // arrives; transport failures are ignored silently.
                Call<ResponseBody> s = MS_Server.ser.downloadFileWithDynamicUrlSync("https://www.plans.example" + mapStyles.get(i).source_file);
                s.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Any status below 400 counts as success. The whole body is read into
                        // plan.mapstyle, and the style's s_id is stored as plan.map_style_key
                        // before the listener is told. A read error leaves both the key and the
                        // style bytes as they were.
                        if (response.code() < 400) {
                            try {
                                plan.mapstyle = response.body().source().readByteArray();
                                plan.map_style_key = mapStyles.get(i).s_id;
                                if (mapStyleChangedListener != null) {
                                    mapStyleChangedListener.map_style_changed();
                                }
                            }catch (IOException e){
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                    }
                });
            }
        });

        // Requests the map-style resources for Android with the user's token. On success the
        // ms_content array is parsed into MS_MapStyles and the grid is refreshed; a failure leaves
        // the grid empty with no message.
        HashMap<String,String> map = new HashMap<>();
        map.put("s_type", "map_style");
        map.put("s_group", "android");
        MS_Server.ser.getResourcesList(MS_User.mstoken(), map).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)) {
                    JsonObject j = response.body();
                    mapStyles = new Gson().fromJson(j.get("ms_content").getAsJsonArray(), new TypeToken<List<MS_MapStyles>>() {}.getType());
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });

        GridView line_grid = findViewById(R.id.ms_plan_edit_style_line_coloer_list);
        line_grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return colorlist.length;
            }
            @Override
            public Object getItem(int i) {
                return colorlist[i];
            }
            @Override
            public long getItemId(int i) {
                return i;
            }
            @Override
            public View getView(int i, View grid_item, ViewGroup viewGroup) {
                if (grid_item == null) {
                    grid_item = new View(activity);
                    grid_item.setLayoutParams(new ViewGroup.LayoutParams(Utils.dip2px(activity, 31), Utils.dip2px(activity, 31)));
                    grid_item.setBackgroundResource(R.drawable.map_styles_grid_noter);
                }
                // mutate gives this cell's background its own drawable state, so tinting one cell
                // does not recolour others built from the same resource; the cast needs that
                // resource to be a shape drawable.
                GradientDrawable gd = (GradientDrawable) grid_item.getBackground().mutate();
                gd.setColor(Color.parseColor("#" + Integer.toHexString(colorlist[i])));
                return grid_item;
            }
        });
        line_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The palette integer is stored as-is, with no alpha byte, before
                // line_style_changed fires.
                plan.color = colorlist[i];
                if (mapStyleChangedListener != null) {
                    mapStyleChangedListener.line_style_changed();
                }
            }
        });

        // The four width buttons store 0, 2, 4 and 6 in plan.lineWidth respectively, and each one
        // fires line_style_changed.
        findViewById(R.id.ms_travel_line_width_0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plan.lineWidth = 0;
                if (mapStyleChangedListener != null) {
                    mapStyleChangedListener.line_style_changed();
                }
            }
        });
        findViewById(R.id.ms_travel_line_width_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plan.lineWidth = 2;
                if (mapStyleChangedListener != null) {
                    mapStyleChangedListener.line_style_changed();
                }
            }
        });
        findViewById(R.id.ms_travel_line_width_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plan.lineWidth = 4;
                if (mapStyleChangedListener != null) {
                    mapStyleChangedListener.line_style_changed();
                }
            }
        });
        findViewById(R.id.ms_travel_line_width_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plan.lineWidth = 6;
                if (mapStyleChangedListener != null) {
                    mapStyleChangedListener.line_style_changed();
                }
            }
        });

        setViewLocation();
    }

    /**
     * Same placement as the date sheet: full width, with the top offset and the height both equal
     * to the screen height minus the status bar height.
     */
    protected void setViewLocation() {
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.x = 0;
        p.y = ScreenUtil.getScreenHeight(activity) - ScreenUtil.getStatusBarHeight(activity);
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        p.height = p.y;
        onWindowAttributesChanged(p);
    }

    /**
     * Returns this so the call can be chained onto the constructor. Set it before the user makes a
     * choice, because earlier changes are not replayed.
     */
    public MS_Plan_Edit_Style_Dialog setMapStyleChangedListener(OnMapStyleChangedListener mapStyleChangedListener){
        this.mapStyleChangedListener = mapStyleChangedListener;
        return this;
    }
}
