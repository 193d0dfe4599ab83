/*
 * Shows one travel post (an MS_Publish) and its blog entries on an AMap map and in a stacked,
 * swipeable card list. The caller's object and change listener arrive through the static
 * onInitListener, which initData consumes. The same pair is carried across configuration changes
 * by onRetainCustomNonConfigurationInstance. download_data then merges the server copy into that
 * object, sorts its blogs by time, draws markers and a route, and opens the info dialog. Scrolling
 * the cards highlights the matching marker, moves the camera and shows a "Day N" label. The like,
 * comment and gift actions call the server and refresh the counters through update_buttons, which
 * also passes the object back to the caller's listener.
 */
package cn.cyvinex.mappy.page_talks.talke_activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Application;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Comment;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_Browser_Blog;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.page_create.create_activity.MS_Publish_Travel_Activity;
import cn.cyvinex.mappy.page_talks.tallke_dialog.MS_Share_dialog;
import cn.cyvinex.mappy.page_talks.tallke_dialog.MS_Travel_DetailInfo_Dailog;
import cn.cyvinex.mappy.page_user.dialog.MS_Gift_Dialog;
import cn.cyvinex.mappy.page_user.dialog.MS_Supporter_Dialog;
import cn.cyvinex.mappy.utils.RecyclerViewSpacesItemDecoration;
import cn.cyvinex.mappy.utils.RoundImageView;
import cn.cyvinex.mappy.utils.ScreenUtil;
import cn.cyvinex.mappy.utils.StackLayoutManager;
import cn.cyvinex.mappy.utils.Utils;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Travel_Detail_Activity extends MS_BaseActivity {

    /**
     * Starts with only the identifier filled in. initData may swap in the caller's instance, and
     * download_data fills in the content without reassigning the field, so the caller and the info
     * dialog keep sharing the same object.
     */
    MS_Publish travel = new MS_Publish();
    /**
     * Static, so it holds one pending handoff at a time. A second show call made before the first
     * screen reaches initData overwrites the first pair.
     */
    private static OnInitListener onInitListener;

    public interface OnDataChangeListener {
        void onDataChanged(MS_Publish travel);
    }

    /**
     * travel must be non-null, since its identifier is read before the screen starts.
     */
    public static void show(Context context, MS_Publish travel, OnDataChangeListener listener) {
        // Hands the object over through a static field; the Intent carries only the identifier. The screen then
        // works on the caller's own MS_Publish instance, and the caller's listener sees every
        // change. initData consumes this once and clears it.
        MS_Travel_Detail_Activity.onInitListener = new OnInitListener() {
            @Override
            public MS_Publish set_taget() {
                return travel;
            }
            @Override
            public OnDataChangeListener set_listener() { return listener; }
        };
        context.startActivity(new Intent(context, MS_Travel_Detail_Activity.class).putExtra("identifier", travel.identifier));
    }

    /**
     * Clears any pending handoff, so the new screen starts from the identifier alone and has no
     * change listener to notify.
     */
    public static void show(Context context, String identifier) {
        MS_Travel_Detail_Activity.onInitListener = null;
        context.startActivity(new Intent(context, MS_Travel_Detail_Activity.class).putExtra("identifier", identifier));
    }

    /**
     * One shape serves both the launch handoff and the object retained across a configuration
     * change, so initData reads both the same way.
     */
    public interface OnInitListener {
        MS_Publish set_taget();
        OnDataChangeListener set_listener();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // The identifier extra is set by both show methods. When a listener is
        // present, the whole object below replaces this one. A screen re-created after a
        // configuration change gets its predecessor's pair instead.
        travel.identifier = getIntent().getStringExtra("identifier");
        if (getLastCustomNonConfigurationInstance() != null) {
            onInitListener = (OnInitListener) getLastCustomNonConfigurationInstance();
        }
        if (onInitListener != null) {
            travel = onInitListener.set_taget();
            onDataChangeListener = onInitListener.set_listener();
            onInitListener = null;
        }
    }

    MS_TitleBar titleBar;
    ImageView titlepage;
    TextView blog_remark;
    RecyclerView mRecyclerView;
    MapView mapView;

    ImageView like_btn;
    ImageView commend_btn;
    ImageView share_btn;
    ImageView gift_btn;

    TextView like_number;
    TextView commend_number;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_travel_detail_activity);

        titleBar = new MS_TitleBar(this).hiden_right_btn();

        titlepage = $(R.id.ms_travel_detail_titlepage);
        blog_remark = $(R.id.ms_travel_detail_blog_remark_text);
        mRecyclerView = $(R.id.ms_travel_detail_recycler);
        mapView = $(R.id.ms_travel_detail_map);
        // MapView needs the saved state here. The lifecycle overrides below forward onResume,
        // onPause, onSaveInstanceState and onDestroy to it.
        mapView.onCreate(savedInstanceState);

        like_btn = $(R.id.ms_travel_detail_like_btn);
        commend_btn = $(R.id.ms_travel_detail_commend_btn);
        share_btn = $(R.id.ms_travel_detail_share_btn);
        gift_btn = $(R.id.ms_travel_detail_gift_btn);

        like_number = $(R.id.ms_travel_detail_like_number);
        commend_number = $(R.id.ms_travel_detail_commend_number);
    }

    RecyclerAdapter adapter;
    StackLayoutManager stackLayoutManager;

    @Override
    protected void setData(Bundle savedInstanceState) {

        super.setData(savedInstanceState);
        // The manager reports the focused card through onMoveing, and on_scroll_moving uses that
        // position to index both travel.blogs and showMarkers. The list, the blogs and the markers
        // must therefore stay in the same order. onMoved is left empty.
        stackLayoutManager = new StackLayoutManager(this);
        stackLayoutManager.onMovingLisener(new StackLayoutManager.OnCallback() {
            @Override
            public void onMoveing(int position) {
                on_scroll_moving(position);
            }

            @Override
            public void onMoved(int position) {

            }
        });
        mRecyclerView.setLayoutManager(stackLayoutManager);
        mRecyclerView.addItemDecoration(new RecyclerViewSpacesItemDecoration(-50,0,-50,0));
        adapter = new RecyclerAdapter();
        mRecyclerView.setAdapter(adapter);

        titlepage.setOnClickListener(v -> {
            if (travel != null) {
                // The dialog field is static, so all screens share it. A new dialog is only built
                // when none exists or the last one is closed. On dismiss the counters are redrawn,
                // because the dialog receives the same travel object and listener and may have
                // changed them.
                if (MS_Travel_Detail_Activity.detailInfo_dailog == null || !MS_Travel_Detail_Activity.detailInfo_dailog.isShowing()) {
                    MS_Travel_Detail_Activity.detailInfo_dailog = new MS_Travel_DetailInfo_Dailog(this, travel, onDataChangeListener);
                    detailInfo_dailog.setOnDismissListener(dialog -> {
                        update_buttons();
                    });

                    MS_Travel_Detail_Activity.detailInfo_dailog.show();
                }
            }
        });

        like_btn.setOnClickListener(v -> {
            // The reply carries the full likers list, found under ms_content.likers. That list
            // replaces travel.likers, so the count and the filled icon come from the server rather
            // than a local toggle. Failures and unsuccessful responses leave the screen unchanged.
            MS_Server.ser.put_Like(MS_User.mstoken(), travel.identifier).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (Utils.success(response)) {
                        JsonObject res = response.body();
                        JsonArray array = res.get("ms_content").getAsJsonObject().get("likers").getAsJsonArray();
                        travel.likers = new Gson().fromJson(array, new TypeToken<List<String>>(){}.getType());
                        update_buttons();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {

                }
            });
        });

        commend_btn.setOnClickListener(v -> showCommentDialog());

        share_btn.setOnClickListener(v -> {
            MS_Share_dialog share_dialog = new MS_Share_dialog(this, travel);
            share_dialog.show();
        });

        gift_btn.setOnClickListener(v -> show_gift_dialog());

        // init_map must run before download_data, because the response handler draws into aMap
        // through set_data_into_map.
        init_map();
        download_data();
    }

    AMap aMap;
    private void init_map() {
        aMap = mapView.getMap();
        aMap.getUiSettings().setZoomControlsEnabled(false);//不显示缩放标识
        aMap.getUiSettings().setGestureScaleByMapCenter(true);// 缩放中心点为地图中心
        aMap.getUiSettings().setRotateGesturesEnabled(false);//禁止旋转
        aMap.getUiSettings().setTiltGesturesEnabled(false);//禁止倾斜
        // Each marker's title holds its blog index as a string, set in addTripMarker. The click
        // handler parses that index back to scroll the card list to the same entry. Returning true
        // marks the click as handled, so AMap skips its default marker behaviour.
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(com.amap.api.maps.model.Marker marker) {

                String title = marker.getTitle();
                selectMaker(marker);
                stackLayoutManager.smoothScrollToPosition(Integer.valueOf(title), null);
                return true;
            }
        });
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Passing null only resets every marker to its unselected icon.
                selectMaker(null);
            }
        });

        // Centres the map horizontally and in the middle of the screen area left after removing
        // 200 dp and the title bar height. For example, a 2340 px tall screen at density 3 (600 px
        // for 200 dp) with a 150 px bar gives a y of (2340 - 600 - 150) / 2 = 795.
        aMap.setPointToCenter(ScreenUtil.getScreenWidth(this) / 2, (ScreenUtil.getScreenHeight(this) - ScreenUtil.dip2px(MS_Travel_Detail_Activity.this, 200) - MS_TitleBar.BAR_HEIGHT) / 2);
    }

    private void download_data() {
        // Runs at start and again after the edit screen returns RESULT_OK. Each run merges content
        // into the same travel instance and redraws the map and the list.
        MS_Server.ser.getTelldetails(MS_User.mstoken(), travel.identifier).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)) {
                    final JsonObject object = response.body();
                    // update is given the parsed copy and the field itself is never reassigned, so
                    // every holder of this instance sees the new content.
                    travel.update(new Gson().fromJson(object.get("ms_content"), MS_Publish.class));
                    // Blogs must be oldest first: list position, marker title and the day count in
                    // on_scroll_moving all use the same index. Equal times compare as 0.
                    Collections.sort(travel.blogs, new Comparator<MS_Publish>() {
                        @Override
                        public int compare(MS_Publish o1, MS_Publish o2) {
                            return Long.compare(o1.created_at.getTime(), o2.created_at.getTime());
                        }
                    });
                    if (travel != null) {
                        adapter.notifyDataSetChanged();
                        titleBar.set_title_text(travel.title);
                        // Only the author sees the edit button. The raw ms_content JSON goes to
                        // the editor, and the request code UPDATE_BACK_CODE makes onActivityResult
                        // reload the data.
                        if (travel.user.identifier.equals(MS_User.currend_user.identifier)) {
                            titleBar.set_commit_btn_img(R.mipmap.nav_icon_edit_def).set_commit_ntn_lisener(v -> {
                                startActivityForResult(new Intent(context, MS_Publish_Travel_Activity.class).putExtra("json_str", object.get("ms_content").toString()), UPDATE_BACK_CODE);
                            });
                        }

                        // The title image uses the first file entry only when one exists and its
                        // string form is not empty. The stored path is appended to the server
                        // host.
                        if (travel.files != null && travel.files.size() > 0 && ("" + travel.files.get(0)).length() > 0) {
                            Glide.with(MS_Application.getContext())
                                    .load("https://www.app-server.example" + travel.files.get(0))
                                    .into(titlepage);
                        }

                        set_data_into_map();

                        update_buttons();

                        // After each successful load the info dialog opens by itself, unless one
                        // is already showing.
                        if (MS_Travel_Detail_Activity.detailInfo_dailog == null || !MS_Travel_Detail_Activity.detailInfo_dailog.isShowing()) {
                            MS_Travel_Detail_Activity.detailInfo_dailog = new MS_Travel_DetailInfo_Dailog(MS_Travel_Detail_Activity.this, travel, onDataChangeListener);
                            detailInfo_dailog.show();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * Redraws the like count, the like icon and the comment count from travel, then notifies the
     * caller's listener. The icon shows as selected when the current user's identifier appears in
     * likers. If no user identifier is available, the icon is left as it is.
     */
    final void update_buttons() {
        if (travel == null) {
            return;
        }

        like_number.setText("" + travel.likers.size());
        if (MS_User.currend_user != null && MS_User.currend_user.identifier != null) {
            int index = travel.likers.indexOf(MS_User.currend_user.identifier);
            like_btn.setImageResource(index < 0 ? R.mipmap.post_icons_like_def : R.mipmap.post_icons_like_sel);
        }
        commend_number.setText("" + travel.comments.size());

        if (onDataChangeListener != null) {
            onDataChangeListener.onDataChanged(travel);
        }
    }

    private void set_data_into_map() {

        // Points follow the sorted blog order, so the polyline joins the entries from oldest to
        // newest.
        List<LatLng> points = new ArrayList<LatLng>();
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        for (int i = 0; i < travel.blogs.size(); i++) {
            LatLng vertice = new LatLng(Double.parseDouble(travel.blogs.get(i).lat + ""), Double.parseDouble(travel.blogs.get(i).lon + ""));
            points.add(vertice);
            b.include(vertice);
        }

        // The camera only moves when there is at least one point. It fits all points with 13 px of
        // padding.
        if (!points.isEmpty()) {
            aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 13));
        }
        // Clears previously drawn overlays, so a reload after editing does not stack duplicate
        // markers and lines.
        aMap.clear(false);
        addTripMarker(travel.blogs);

        // The style file downloads asynchronously. Any response below 400 is read into
        // travel.mapstyle and applied to the map. An IOException is only printed, and a failure
        // leaves the default style in place.
        if (travel.map_style_url_android != null && travel.map_style_url_android.length() > 0) {//设置地图样式
            MS_Server.ser.downloadFileWithDynamicUrlSync("https://www.app-server.example" + travel.map_style_url_android).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.code() < 400) {
                        try {
                            travel.mapstyle = response.body().source().readByteArray();
                            aMap.setCustomMapStyle(new CustomMapStyleOptions().setEnable(true).setStyleData(travel.mapstyle));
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

        // The width is converted from dp to pixels. The color int is formatted as six hex digits,
        // so 255 becomes "#0000ff" and 0xFF8800 becomes "#ff8800" before Color.parseColor reads
        // it.
        aMap.addPolyline(new PolylineOptions().
                addAll(points).width(Utils.dip2px(this, (float) travel.lineWidth)).
                color(Color.parseColor(String.format("#%06x", travel.color))));
    }

    /**
     * 给地图添加游记marker
     */
    List<Marker>  showMarkers;
    /**
     * Rebuilds showMarkers from scratch, one marker per blog, and titles each marker with its
     * index. Known icon_key values pick their own icon family, and any other key falls back to the
     * default family. The centre anchor puts the icon's middle on the point.
     */
    private void addTripMarker(List<MS_Publish> trips) {
        showMarkers = new ArrayList<Marker>();
        for (int i = 0; i < trips.size(); i++) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(trips.get(i).lat, trips.get(i).lon));
            markerOptions.draggable(false);
            markerOptions.title(String.valueOf(i));

            int resid = R.mipmap.world_icons_momebts_def;
            if (travel.icon_key != null && travel.icon_key.equals("world_icons_Momebts1")) resid = R.mipmap.world_icons_momebts1_def;
            if (travel.icon_key != null && travel.icon_key.equals("world_icons_Momebts2")) resid = R.mipmap.world_icons_momebts2_def;
            markerOptions.icon(BitmapDescriptorFactory.fromResource(resid));
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.infoWindowEnable(false);

            markerOptions.perspective(true);
            Marker marker = aMap.addMarker(markerOptions);

            showMarkers.add(marker);
        }
    }

    /**
     * Every marker is first reset to the unselected icon of the current icon_key family. The
     * chosen marker then gets the selected icon and is drawn on top. An unknown or null icon_key
     * uses the default family.
     */
    private void selectMaker(Marker marker) {
        if ("world_icons_Momebts".equals(travel.icon_key)) {
            //先全部置灰色
            for (com.amap.api.maps.model.Marker gmarker : showMarkers) {
                gmarker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.world_icons_momebts_def)));
            }
            if (marker != null) {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.world_icons_momebts_sel)));
                marker.setToTop();
            }
        } else if ("world_icons_Momebts1".equals(travel.icon_key)) {
            for (com.amap.api.maps.model.Marker gmarker : showMarkers) {
                gmarker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.world_icons_momebts1_def)));
            }
            if (marker != null) {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.world_icons_momebts1_sel)));
                marker.setToTop();
            }
        } else if ("world_icons_Momebts2".equals(travel.icon_key)) {
            for (com.amap.api.maps.model.Marker gmarker : showMarkers) {
                gmarker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.world_icons_momebts2_def)));
            }
            if (marker != null) {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.world_icons_momebts2_sel)));
                marker.setToTop();
            }
        } else {
            //先全部置灰色
            for (com.amap.api.maps.model.Marker gmarker : showMarkers) {
                gmarker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.world_icons_momebts_def)));
            }
            if (marker != null) {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.world_icons_momebts_sel)));
                marker.setToTop();
            }
        }
    }

    Marker lastOne;
    /**
     * Called both by the layout manager while the cards move and directly by show_browser. It sets
     * the day label, highlights the marker at position, and moves the camera from the previously
     * focused marker to the new one.
     */
    final void on_scroll_moving(int position) {

        // Stays 1 when there are no blogs.
        int intTime = 1;
        if (travel.blogs.size() > 0) {
            Calendar zone = Calendar.getInstance();
            // ZONE_OFFSET is the raw zone offset without daylight saving, added so that day
            // boundaries fall at local midnight rather than at UTC midnight.
            int gzone = zone.get(Calendar.ZONE_OFFSET);
            long tt = travel.blogs.get(0).created_at.getTime() + gzone;
            // Rounds the local time down to a whole day, adds one day, and divides, which gives a
            // day number. The same is done for the focused blog, and the absolute difference plus
            // 1 is shown. For example, a first blog on local day 19000 and a focused blog on day
            // 19002 give 19001 and 19003, so the label reads "Day 3". A blog on the same day reads
            // "Day 1".
            intTime = (int)((tt - (tt % (24 * 3600 * 1000)) + (24 * 3600 * 1000)) / (24 * 3600 * 1000));
            tt = (travel.blogs.get(position).created_at.getTime() + gzone);
            intTime = (int)Math.abs((tt - (tt % (24 * 3600 * 1000)) + (24 * 3600 * 1000)) / (24 * 3600 * 1000) - intTime) + 1;
        }
        blog_remark.setText("Day " + intTime);

        // On the first call the previous marker is taken to be the current one, so the camera
        // simply pans to it.
        if (lastOne == null) lastOne = showMarkers.get(position);
        selectMaker(showMarkers.get(position));

        LatLng last = lastOne.getPosition();
        LatLng now = showMarkers.get(position).getPosition();

        // When the two positions are equal, the camera just pans to the marker and keeps the
        // current zoom.
        if (now.equals(last)) {
            aMap.animateCamera(CameraUpdateFactory.newLatLng(showMarkers.get(position).getPosition()));
        } else {
            // Mirrors the previous point through the current one: now + (now - last). The bounds
            // of last and this point then have the current marker at their centre. For example,
            // last (30, 120) and now (31, 121) give (32, 122), whose bounds centre on (31, 121).
            LatLng two = new LatLng(now.latitude + now.latitude - last.latitude, now.longitude + now.longitude - last.longitude);
            LatLngBounds bounds = LatLngBounds.builder().include(two).include(lastOne.getPosition()).build();
            int dp = Utils.dip2px(MS_Travel_Detail_Activity.this, 60);
            // Each padding is 60 dp, except the fourth, which also adds the list's height and a
            // further 120 dp. This keeps the framed route clear of the card list.
            CameraUpdate update = CameraUpdateFactory.newLatLngBoundsRect(bounds, dp, dp, dp, mRecyclerView.getHeight() + dp * 2);
            aMap.animateCamera(update);
        }
        // Stored so that the next call can frame the move from this marker.
        lastOne = showMarkers.get(position);
    }

    /**
     * Reads travel.blogs directly on every call, so it reflects sorting and merges once
     * notifyDataSetChanged runs.
     */
    class RecyclerAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ms_plan_detail_scroll_item, parent, false);
            return new BaseViewHolder(view);
        }

        /**
         * Opens a full blog view over the list for one entry. Scrolling out of it closes the view
         * and steps to the neighbour entry. It waits 200 ms, syncs the map, and scrolls the cards.
         * Once the focus animation ends it waits another 400 ms and opens the neighbour, which
         * chains for as long as the user keeps scrolling.
         */
        final void show_browser(int position) {
            MS_Publish blog = travel.blogs.get(position);
            MS_Browser_Blog.instance(context, mRecyclerView, blog).setOnScrollOutListener(new MS_Browser_Blog.OnScrollOutListener() {
                @Override
                public void scroll_out(MS_Browser_Blog browser, boolean up) {
                    browser.close_with_anim();
                    // Scrolling up moves to the next, newer entry and scrolling down to the
                    // previous one. For example, position 2 with up set gives 3. An index outside
                    // the list only closes the view.
                    int index = position + (up ? 1 : -1);
                    if (index >= 0 && index < travel.blogs.size()) {
                        new Handler().postDelayed(() -> {
                            on_scroll_moving(index);
                            stackLayoutManager.smoothScrollToPosition(index, new StackLayoutManager.OnStackListener() {
                                @Override
                                public void onFocusAnimEnd() {
                                    new Handler().postDelayed(() -> show_browser(index), 400);
                                }
                            });
                        }, 200);
                    }
                }
            }).setOnDataChangeLisener(new MS_Browser_Blog.OnDataChangeLisener() {
                @Override
                public void onChanged() {
                    adapter.notifyDataSetChanged();
                }
            }).show(0);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

            // Fills a card with the first image if there is one, the blog's build text, and the
            // creation time in the device's default time zone. Tapping the image opens the browser
            // at the position bound here.
            MS_Publish blog = travel.blogs.get(position);
            BaseViewHolder viewHolder=(BaseViewHolder)holder;

            if (blog.files.size() > 0) {
                Glide.with(context)
                        .load("https://www.app-server.example" + blog.files.get(0))
                        .into(viewHolder.image);
            }

            viewHolder.address_text.setText(blog.build);
            viewHolder.time_text.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(blog.created_at));

            viewHolder.image.setOnClickListener(v -> {
                show_browser(position);
            });
        }

        @Override
        public int getItemCount() {return travel.blogs.size(); }

        class BaseViewHolder extends RecyclerView.ViewHolder {
            public RoundImageView image;
            public TextView address_text;
            public TextView time_text;

            public BaseViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.ms_plan_scroll_item_image);
                address_text = itemView.findViewById(R.id.ms_plan_scroll_item_text);
                time_text = itemView.findViewById(R.id.ms_plan_scroll_item_time);
            }
        }
    }

    /**
     * 写评论弹出框
     */
    private BottomSheetDialog dialog;
    /**
     * Builds a new sheet on each call and keeps it in the dialog field. Pressing send posts the
     * trimmed text and closes the sheet right away, before the server replies.
     */
    private void showCommentDialog() {
        dialog = new BottomSheetDialog(this, R.style.BottomSheetEdit);
        View commentView = LayoutInflater.from(this).inflate(R.layout.comment_dialog_layout, null);
        final EditText commentText = commentView.findViewById(R.id.dialog_comment_et);
        TextView bt_comment = commentView.findViewById(R.id.dialog_comment_bt);
        dialog.setContentView(commentView);
        //弹出软件盘
        showSoftInputFromWindow(commentText);
        // Must come after setContentView, since the content's parent is then the sheet container
        // whose behaviour is read. Setting the peek height to the measured content height shows
        // the whole input without dragging.
        BottomSheetBehavior mDialogBehavior = BottomSheetBehavior.from((View) commentView.getParent());
        commentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int measuredHeight = commentView.getMeasuredHeight();
        mDialogBehavior.setPeekHeight(measuredHeight);
        bt_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = commentText.getText().toString().trim();
                PostComment(comment);
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Only makes the field focusable and requests focus. No InputMethodManager call is made here.
     */
    public void showSoftInputFromWindow(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }

    //发表评论
    private void PostComment(String comment) {
        // Captures the sheet that was open when the comment was sent, so a later showCommentDialog
        // that replaces the dialog field does not change which sheet this callback closes.
        final BottomSheetDialog sheet = dialog;
        MS_Server.ser.post_CommentInfo(MS_User.mstoken(), travel.identifier, comment).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() < 400) {
                    JsonObject res = response.body();
                    // Only ms_code 1000 counts as success. The returned comment is appended to
                    // travel.comments, and the counters and list are refreshed from it.
                    if (res.get("ms_code").getAsInt() == 1000) {
                        JsonObject jsons = response.body();
                        MS_Comment cmt = new Gson().fromJson(jsons.get("ms_content").getAsJsonObject(), MS_Comment.class);
                        travel.comments.add(cmt);
                        travel.reload_comments_num();
                        update_buttons();
                        adapter.notifyDataSetChanged();
                        sheet.dismiss();
                        if (onDataChangeListener != null) {
                            onDataChangeListener.onDataChanged(travel);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Only a transport failure shows a message. HTTP errors or other ms_code values
                // pass silently.
                Toast.makeText(MS_Travel_Detail_Activity.this, "发送失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private MS_Gift_Dialog gift_dialog;
    private MS_Supporter_Dialog supporter_dialog;
    /**
     * Each dialog is built once per screen and reused. The author gets the supporters dialog, and
     * everyone else gets the gift dialog. Either one is shown only if it is not already open.
     */
    private void show_gift_dialog() {
        if (gift_dialog == null) {
            gift_dialog = new MS_Gift_Dialog(this, travel.user.identifier, travel.identifier);
        }

        if (travel.user.identifier.equals(MS_User.currend_user.identifier)) {
            show_supporters_dialog();
        } else {
            if (!gift_dialog.isShowing()) {
                gift_dialog.show();
            }
        }
    }

    private void show_supporters_dialog() {
        if (supporter_dialog == null) {
            supporter_dialog = new MS_Supporter_Dialog(this, travel.user.identifier, travel.identifier);
        }

        if (!supporter_dialog.isShowing()) {
            supporter_dialog.show();
        }
    }

    /**
     * Pairs the edit-screen launch in download_data with the check in onActivityResult.
     */
    private final int UPDATE_BACK_CODE = 501;

    /**
     * Static, so a single info dialog is shared by every instance of this screen. onDestroy
     * dismisses it and sets it to null.
     */
    private static MS_Travel_DetailInfo_Dailog detailInfo_dailog;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled edit leaves the screen as it is.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == UPDATE_BACK_CODE) {
            download_data();
        }
    }

    /**
     * Set only through the show(Context, MS_Publish, OnDataChangeListener) handoff or a retained
     * instance. It stays null when the screen is opened by identifier alone, and every notify call
     * checks for that.
     */
    private OnDataChangeListener onDataChangeListener;
    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded so the map view follows the activity lifecycle.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        MS_Publish retained_travel = travel;
        OnDataChangeListener retained_listener = onDataChangeListener;
        return new OnInitListener() {
            @Override
            public MS_Publish set_taget() {
                return retained_travel;
            }
            @Override
            public OnDataChangeListener set_listener() { return retained_listener; }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();

        // Drops any handoff still pending in the static field. It also dismisses and clears the
        // shared info dialog, so it does not stay open after this screen is gone.
        onInitListener = null;
        if (detailInfo_dailog != null) {
            detailInfo_dailog.dismiss();
            detailInfo_dailog = null;
        }
    }
}
