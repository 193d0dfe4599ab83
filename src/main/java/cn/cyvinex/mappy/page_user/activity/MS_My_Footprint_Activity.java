/*
 * Shows the signed-in user's footprints on an AMap map, one marker per location returned by the
 * server, along with a panel showing the day span, the point count and the summed path length.
 * After setup, down_data fetches the location list, the saved style and the icon key, then applies
 * the style, picks the icon, fills the panel and draws the markers. The settings dialog reports
 * style and icon picks back through OnFootPrintChangeListener, which applies them locally and
 * pushes them with update_settings. blogs and markers are kept in the same order, so a tapped
 * marker's index in markers is also the index of its blog.
 */
package cn.cyvinex.mappy.page_user.activity;

import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_LocationObject;
import cn.cyvinex.mappy.models.MS_MapStyles;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Blog_Detail_Activity;
import cn.cyvinex.mappy.utils.EdiGridView;
import cn.cyvinex.mappy.utils.RoundImageView;
import cn.cyvinex.mappy.utils.ScreenUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 用户我的世界足迹页面地图
 */
public class MS_My_Footprint_Activity extends MS_BaseActivity {

    /**
     * The MapView must receive the activity's create, resume, pause and destroy calls, which
     * initView and the lifecycle overrides forward to it.
     */
    private MapView mapView;

    private AMap aMap;

    private TextView days, points, destance;

    private RoundedImageView avatar;

    private MS_TitleBar titleBar;

    private ArrayList<MS_MapStyles> mapStyles;

    /**
     * Footprint entries, in the order the server returned them; marker building, the info panel
     * and marker taps all read this one list.
     */
    private List<MS_LocationObject> blogs;

    private ImageView map_compass, locate_me;
    /**
     * Target angle of the last compass rotation, used as the start angle of the next one so the
     * needle turns from where it stopped.
     */
    private float lastBearing = 0;

    //当前图标Resource ID与样式key
    private int icon_id;
    private String icon_key;
    /**
     * Id of the map style last picked in the dialog; it starts null, so the first pick always
     * counts as a change.
     */
    private String style_key;

    /**
     * Markers in the same order as blogs, replaced whenever set_marks rebuilds the map.
     */
    private ArrayList<Marker> markers;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_my_footprint_activity);
        titleBar = new MS_TitleBar(this)
                .set_title_text("世界足迹")
                .set_commit_btn_img(R.mipmap.nav_icon_more_def_x)
                .set_commit_ntn_lisener(v -> open_setting_dailog());
        mapView = $(R.id.ms_my_footprint_map);
        map_compass = $(R.id.ms_my_footprint_map_compass_view);
        days = $(R.id.ms_my_footprint_days);
        points = $(R.id.ms_my_footprint_points);
        destance = $(R.id.ms_my_footprint_distance);
        avatar = $(R.id.ms_my_footprint_avatar);

        // The locate button is wired here, but the compass click and the map listeners are set in
        // setData once aMap exists.
        locate_me = $(v -> locate_to_me(), R.id.ms_my_footprint_loacte_me);

        mapView.onCreate(savedInstanceState);

        // Default marker icon, kept until set_icon matches a known key.
        icon_id = R.mipmap.world_icons_momebts_def;
        blogs = new ArrayList<>();
        markers = new ArrayList<>();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }


    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);

        Glide.with(this).load("https://www.footprint-host.example" + MS_User.currend_user.avatar)
                .into(avatar);

        // aMap is only available from here on; every method below that touches the map depends on
        // this assignment having run.
        aMap = mapView.getMap();
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setGestureScaleByMapCenter(true);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.getUiSettings().setTiltGesturesEnabled(false);
        // indexOf finds the marker's position in markers, which matches its entry in blogs because
        // set_marks adds them in the same order.
        aMap.setOnMarkerClickListener(marker -> blog_detail(markers.indexOf(marker)));
        map_compass.setOnClickListener(v -> reset_map_angle());
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                if (cameraPosition != null) refresh_compass(cameraPosition);
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
            }
        });

        down_data();

    }

    //下载足迹信息
    private void down_data() {
        MS_Server.ser.get_my_position_list(MS_User.mstoken(), "android").enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)) {
                    //加载所有足迹标注
                    blogs = new Gson().fromJson(response.body()
                            .get("ms_content").getAsJsonObject()
                            .get("blogs"), new TypeToken<List<MS_LocationObject>>() {
                    }.getType());
                    // A null or empty style URL makes set_map_style fall back to the bundled night
                    // style.
                    String map_url = response.body().get("ms_content").getAsJsonObject().get("map_style_url").getAsString();
                    // blogs must be assigned before set_icon, because set_icon rebuilds the
                    // markers from it; set_marks(true) then rebuilds them once more with the add
                    // animation.
                    set_map_style(map_url);
                    icon_key = response.body().get("ms_content").getAsJsonObject().get("icon_key").getAsString();
                    set_icon();

                    init_infomations();
                    set_marks(true);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    //展示设置对话框
    private void open_setting_dailog() {
        Select_Map_Style_Dailog dailog = new Select_Map_Style_Dailog(this);
        dailog.setOnFootPrintChangeListener(new OnFootPrintChangeListener() {
            @Override
            public void map_style(int which) {
                // mapStyles is filled by the dialog's style request; which is the grid position
                // clicked, so it indexes the same list the adapter shows.
                if (!mapStyles.get(which).s_id.equals(style_key)) {
                    style_key = mapStyles.get(which).s_id;
                    String path = "https://www.footprint-host.example" + mapStyles.get(which).source_file;
                    // The style is applied locally first, and the server sync runs afterwards
                    // without waiting for the download.
                    set_map_style(path);

                    //调用网络接口进行设置同步
                    update_settings();
                }
            }

            @Override
            public void icon_change(String key) {
                // Picking the icon that is already in use neither redraws nor sends anything.
                if (!key.equals(icon_key)) {
                    icon_key = key;
                    set_icon();

                    //调用网络接口进行设置同步
                    update_settings();
                }
            }
        });
        dailog.show();
    }

    //设置地图样式
    private void set_map_style(String source_file) {
        // With no URL, the style bytes come from the app's assets; otherwise they are downloaded
        // and applied only on a status below 400.
        if (source_file == null || source_file.length() == 0) {
            try {
                //默认黑色样式
                InputStream inputStream = getAssets().open("world/style_night.data");
                // available() is used as the full asset length, and the whole buffer is passed as
                // the style data.
                byte[] b = new byte[inputStream.available()];
                inputStream.read(b);
                inputStream.close();
                aMap.setCustomMapStyle(new CustomMapStyleOptions()
                        .setEnable(true)
                        .setStyleData(b));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            MS_Server.ser.downloadFileWithDynamicUrlSync(source_file).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.code() < 400) {
                        try {
                            // The whole response body is read into memory before it is applied.
                            byte[] data = response.body().source().readByteArray();
                            aMap.setCustomMapStyle(new CustomMapStyleOptions()
                                    .setEnable(true)
                                    .setStyleData(data));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                }
            });
        }
    }

    //设置图标
    private void set_icon() {
        // A null key leaves icon and markers untouched; a key outside the three cases keeps the
        // current icon_id but still redraws.
        if (icon_key != null) {
            switch (icon_key) {
                case "world_icons_Momebts1":
                    icon_id = R.mipmap.world_icons_momebts1_def;
                    break;
                case "world_icons_Momebts2":
                    icon_id = R.mipmap.world_icons_momebts2_def;
                    break;
                case "world_icons_Momebts":
                    icon_id = R.mipmap.world_icons_momebts_def;
                    break;
            }
            set_marks(false);
        }
    }

    //更新设置
    private void update_settings() {
        // Only the settings that have been set are sent, so a change to one key never sends null
        // for the other.
        HashMap<String, Object> param = new HashMap<>();
        if (icon_key != null)
            param.put("map_icon_key", icon_key);
        if (style_key != null)
            param.put("map_style_key", style_key);
        // Nothing to sync if neither key has been set.
        if (param.size() == 0) return;
        MS_Server.ser.put_settings(MS_User.mstoken(), param).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response))
                    showShotToast("提交设置成功");
                else showShotToast("提交设置失败");
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                showShotToast("提交设置失败");
            }
        });
    }

    //地图标注图标
    private void set_marks(boolean animate) {
        // clear() removes every overlay, so the markers are always rebuilt from blogs rather than
        // updated in place.
        aMap.clear();
        markers = new ArrayList<>();
        ArrayList<MarkerOptions> markerOptions_list = new ArrayList<>();
        // Each marker is centred on its point, since the anchor is (0.5, 0.5), and has no info
        // window, so a tap goes straight to the click listener.
        for (int i = 0; i < blogs.size(); i++) {
            MS_LocationObject momente = blogs.get(i);
            MarkerOptions options_station = new MarkerOptions();
            options_station
                    .position(new LatLng(momente.lat, momente.lon))
                    .infoWindowEnable(false)
                    .draggable(false)
                    .icon(BitmapDescriptorFactory.fromResource(icon_id))
                    .anchor(0.5f, 0.5f);
            markerOptions_list.add(options_station);
        }
        // The returned list keeps the order of the options, which keeps markers aligned with
        // blogs.
        markers = aMap.addMarkers(markerOptions_list, animate);
    }

    //初始化界面信息板信息
    private void init_infomations() {
        // With no footprints the panel keeps whatever it showed before.
        if (blogs == null || blogs.size() == 0) return;
        //计算天数与里程
        long days_dur = Math.abs(blogs.get(0).created_at.getTime() - blogs.get(blogs.size() - 1).created_at.getTime());
        // Whole days are counted and then one is added; for example, a span of 36 hours gives 1 +
        // 1 = 2 days, and a single entry gives 1.
        long days_count = days_dur / (1000 * 60 * 60 * 24) + 1;//最后一天也算一天

        double whole_distance = 0.0;
        // Distance is the sum of straight-line legs between consecutive entries in list order, in
        // metres, and is not a closed loop.
        for (int i = 1; i < blogs.size(); i++) {
            MS_LocationObject object = blogs.get(i);
            MS_LocationObject object_last = blogs.get(i - 1);
            double distance = AMapUtils.calculateLineDistance(new LatLng(object_last.lat, object_last.lon), new LatLng(object.lat, object.lon));
            whole_distance += distance;
        }

        //赋值
        days.setText("" + days_count);
        points.setText("" + blogs.size());

        //计算距离，根据距离大小改变单位
        double km_distance = whole_distance / 1000;
        String text;
        // For example, 523.4 km shows as "523.40", 2500 km as "2.50k", 50000 km as "5.00w", and
        // 2000000 km as "2.00m".
        if (km_distance < 1000) text = String.format("%.2f", km_distance);
        else if (km_distance < 10000) text = String.format("%.2f", km_distance * 0.001) + "k";
        else if (km_distance < 1000000) text = String.format("%.2f", km_distance * 0.0001) + "w";
        else text = String.format("%.2f", km_distance * 0.000001) + "m";

        destance.setText(text);
    }

    //显示足迹详细信息
    private boolean blog_detail(int index) {
        // index comes from markers.indexOf; a marker that is not in the current list would give -1
        // here.
        MS_LocationObject blog = blogs.get(index);
        // The detail page reports a deletion back through this listener, which removes the
        // matching entry and then redraws markers and panel from the shorter list.
        MS_Blog_Detail_Activity.show(context, blog.identifier,
                new MS_Blog_Detail_Activity.OnDataChangeListener() {
                    @Override
                    public void onDataDelete(MS_Publish publish) {
                        //删除列表中动态
                        blogs.remove(publish);
                        //刷新地图标记
                        set_marks(false);
                        //刷新信息板
                        init_infomations();
                    }

                    @Override
                    public void onDataChanged(MS_Publish publish) {
                    }
                });

        // Returning true consumes the marker click.
        return true;
    }

    /**
     * The needle rotates to 360 minus the camera bearing, so a bearing of 90 turns it to 270, and
     * it is hidden while the bearing is within one degree of north.
     */
    private void refresh_compass(CameraPosition mapStatus) {
        RotateAnimation animation = new RotateAnimation(lastBearing, -mapStatus.bearing + 360, Animation.RELATIVE_TO_SELF, (float) 0.5, Animation.RELATIVE_TO_SELF, (float) 0.5);
        // Fill-after keeps the needle at its end angle once the animation stops.
        animation.setFillAfter(true);
        map_compass.startAnimation(animation);
        lastBearing = -mapStatus.bearing + 360;
        if (mapStatus.bearing < 1 || mapStatus.bearing > 359) {
            map_compass.setVisibility(View.GONE);
        } else {
            map_compass.setVisibility(View.VISIBLE);
        }
    }

    private void reset_map_angle() {
        CameraPosition mapStatus = aMap.getCameraPosition();

        // Only the bearing changes, to 0; target, zoom and tilt are copied from the current
        // camera.
        CameraPosition newMapStatus = new CameraPosition(mapStatus.target, mapStatus.zoom, mapStatus.tilt, 0);

        aMap.animateCamera(CameraUpdateFactory.newCameraPosition(newMapStatus));
    }

    private void locate_to_me() {
        // getMyLocation can be null when the map has no location fix, and then the button does
        // nothing.
        Location mylocation = aMap.getMyLocation();
        if (mylocation == null) return;

        LatLng latLng = new LatLng(mylocation.getLatitude(), mylocation.getLongitude());
        aMap.animateCamera(CameraUpdateFactory
                .newCameraPosition(CameraPosition.fromLatLngZoom(latLng, 12)));
    }

    /**
     * Callbacks from the settings dialog to the activity: a grid position for a map style, or a
     * key for a marker icon.
     */
    interface OnFootPrintChangeListener {
        void map_style(int which);

        void icon_change(String key);
    }

    private class Select_Map_Style_Dailog extends Dialog {

        private View root;

        private EdiGridView ediGridView;

        private View yellow, red, blue;

        private BaseAdapter map_style_adapter;

        /**
         * No-op default, so clicks in the dialog do nothing until the activity installs its own
         * listener.
         */
        private OnFootPrintChangeListener onFootPrintChangeListener = new OnFootPrintChangeListener() {
            @Override
            public void map_style(int which) {
            }

            @Override
            public void icon_change(String key) {
            }
        };

        void setOnFootPrintChangeListener(OnFootPrintChangeListener onFootPrintChangeListener) {
            this.onFootPrintChangeListener = onFootPrintChangeListener;
        }

        public Select_Map_Style_Dailog(Activity context) {
            super(context, R.style.ActionSheetDialogStyle);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The dialog's views are built when it is first shown, and the outer activity's
            // context is used for inflating and loading images.
            root = LayoutInflater.from(context).inflate(R.layout.ms_my_footprint_style_dailog, null);
            setContentView(root);

            ediGridView = root.findViewById(R.id.ms_my_footprint_map_style);
            yellow = root.findViewById(R.id.ms_my_footprint_icon_yello_room);
            red = root.findViewById(R.id.ms_my_footprint_icon_red_room);
            blue = root.findViewById(R.id.ms_my_footprint_icon_blou_room);

            // This resets the activity's shared list to empty before the adapter reads it, so the
            // grid has a count of zero until get_styles replaces the list.
            mapStyles = new ArrayList<>();
            map_style_adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return mapStyles.size();
                }

                @Override
                public Object getItem(int position) {
                    return mapStyles.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    RoundImageView imageView;
                    // Recycled cells are reused, and each fresh cell is created with a height of
                    // 72 dp.
                    if (convertView == null) {
                        imageView = new RoundImageView(context);
                        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utils.dip2px(context, 72));
                        imageView.setLayoutParams(layoutParams);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        convertView = imageView;
                    } else {
                        imageView = (RoundImageView) convertView;
                    }
                    // Previews skip Glide's disk cache, so they are fetched again each time a cell
                    // is bound.
                    Glide.with(context)
                            .load("https://www.footprint-host.example" + mapStyles.get(position).preview)
                            .apply(new RequestOptions()
                                    .placeholder(R.mipmap.momebts_image_placeholder_def)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .centerCrop())
                            .into(imageView);

                    return convertView;
                }
            };
            ediGridView.setAdapter(map_style_adapter);
            ediGridView.setOnItemClickListener((adapterView, view, which, l) -> onFootPrintChangeListener.map_style(which));

            // These keys are the same strings that set_icon switches on.
            yellow.setOnClickListener(v -> onFootPrintChangeListener.icon_change("world_icons_Momebts"));
            red.setOnClickListener(v -> onFootPrintChangeListener.icon_change("world_icons_Momebts1"));
            blue.setOnClickListener(v -> onFootPrintChangeListener.icon_change("world_icons_Momebts2"));

            // The styles are fetched each time the dialog is created, and the window is then moved
            // to the bottom.
            get_styles();
            set_location();
        }

        //请求所有地图样式
        private void get_styles() {
            HashMap<String, String> params = new HashMap<>();
            params.put("s_type", "map_style");
            params.put("s_group", "android");
            MS_Server.ser.getResourcesList(MS_User.mstoken(), params).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (Utils.success(response)) {
                        JsonObject object = response.body();
                        // This replaces the activity's mapStyles, which both the adapter and the
                        // activity's map_style callback read.
                        mapStyles = new Gson().fromJson(
                                object.get("ms_content").getAsJsonArray(),
                                new TypeToken<List<MS_MapStyles>>() {
                                }.getType());
                        map_style_adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                }
            });
        }

        //调整DIlOG位置
        private void set_location() {
            Window w = getWindow();
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.x = 0;
            // The y offset is the screen height minus the root view's current height, and the
            // window then spans the full width.
            lp.y = ScreenUtil.getScreenHeight(context) - root.getHeight();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            onWindowAttributesChanged(lp);
        }
    }
}
