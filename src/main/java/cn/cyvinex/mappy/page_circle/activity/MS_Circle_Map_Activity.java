/*
 * Shows a circle's travel plans and saved places on an AMap map, with a stack of cards for the
 * chosen plan's stops below it. After the intent extras are read, setData sets up the title bar
 * and the map, then starts two separate requests: one loads the plan list and the other the place
 * list, and each draws markers when it answers. Choosing a plan, either from the first load or
 * from the title-bar dialog, fetches that plan's full record, sorts its stops and draws stop
 * markers, a route line and an optional custom style. Scrolling the cards, tapping markers and
 * tapping the map all use shared selection helpers that swap marker icons and move the camera. The
 * result code from the manager screen decides which lists are reloaded.
 */
package cn.cyvinex.mappy.page_circle.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Plan;
import cn.cyvinex.mappy.models.MS_PlanItem;
import cn.cyvinex.mappy.models.MS_Poi;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.page_circle.dialog.MS_Circle_Map_Plan_Select_Dialog;
import cn.cyvinex.mappy.page_plan.dialog.MS_Plan_DetailInfo_Dailog;
import cn.cyvinex.mappy.page_talks.tallke_dialog.MS_Share_dialog;
import cn.cyvinex.mappy.utils.RecyclerViewSpacesItemDecoration;
import cn.cyvinex.mappy.utils.RoundImageView;
import cn.cyvinex.mappy.utils.StackLayoutManager;
import cn.cyvinex.mappy.utils.Utils;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Circle_Map_Activity extends MS_BaseActivity {

    /**
     * Result code from the manager screen meaning the plans changed; onActivityResult then reloads
     * only the plan list.
     */
    public static final int MANAGER_PLAN_CHANGE = 1;

    /**
     * Result code meaning the places changed; only the place list is reloaded. A result of 3
     * reloads both lists.
     */
    public static final int MANAGER_POI_CHANGE = 2;

    /**
     * Request code that tags the manager-screen launch, so onActivityResult can recognise its
     * answer.
     */
    private static final int MANAGER_REQUEST_BACK = 9086;

    /**
     * The plan currently shown. It is replaced by the full record when the per-plan request
     * answers, and the share and detail buttons read it at tap time.
     */
    MS_Plan plan;

    /**
     * All plans of the circle in server order. select_plan_index indexes into it, and it is handed
     * to the plan-selection dialog.
     */
    List<MS_Plan> plans = new ArrayList<>();

    /**
     * Places of the circle; set_poi_to_map draws each one as its own marker.
     */
    private List<MS_Poi> pois = new ArrayList<>();

    /**
     * Markers for the stops of the shown plan, in the same order as the sorted plan items, so a
     * card position is also an index into this list.
     */
    private List<Marker> plan_item_markers = new ArrayList<>();

    /**
     * Markers for places; they are shown or hidden together depending on the camera zoom.
     */
    private List<Marker> poi_item_markers = new ArrayList<>();

    /**
     * The route line of the shown plan. It is removed before a new one is added, so only one route
     * is on the map at a time.
     */
    private Polyline plan_polyline;

    /**
     * Circle identifier and owner id from the launching intent; the owner id decides whether the
     * edit button appears.
     */
    private String identifier, user_id;

    private TextView trip_single_details;

    private MapView mapView;

    private AMap amap;

    private StackLayoutManager stackLayoutManager;

    private RecyclerAdapter adapter;

    private RoundedImageView img_details;

    /**
     * Built on the first title tap and set back to null whenever the plan list reloads, so the
     * next tap builds it around the new list.
     */
    private MS_Circle_Map_Plan_Select_Dialog plan_select_dialog;

    private RecyclerView mRecyclerView;

    MS_TitleBar titleBar;

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // Either extra may be absent; get_circle_pois checks identifier for null or empty before
        // using it.
        this.identifier = this.getIntent().getStringExtra("identifier");
        this.user_id = this.getIntent().getStringExtra("user_id");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_circle_map_activity);
        mapView = $(R.id.trip_map);
        // The map view needs onCreate with the saved state before the map is used; init_map calls
        // getMap later, in setData.
        mapView.onCreate(savedInstanceState);
        img_details = $(R.id.img_details);
        // The detail image, the note and the card list stay hidden until a non-empty plan list
        // arrives.
        img_details.setVisibility(View.GONE);
        trip_single_details = $(R.id.trip_single_details);
        trip_single_details.setVisibility(View.GONE);
        mRecyclerView = $(R.id.trip_recycler);
        mRecyclerView.setVisibility(View.GONE);
        // The lambda reads the plan field when tapped, so the share dialog gets whichever plan is
        // shown at that moment.
        share_btn = $(v -> new MS_Share_dialog(context, plan).show(), R.id.trip_single_share);
    }

    private ImageView share_btn;

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);
        // Tapping the title opens the plan chooser. Its arrow icon changes to the collapse image
        // while the chooser is open and back to the drop-down image on dismiss.
        titleBar = new MS_TitleBar(MS_Circle_Map_Activity.this)
                .set_title_click_listener(v -> {
                    if (plan_select_dialog == null) {
                        // The dialog takes the current list and index when it is created. It is
                        // built once and rebuilt only after get_circle_plans clears this field.
                        plan_select_dialog = new MS_Circle_Map_Plan_Select_Dialog(context, plans, select_plan_index);
                        plan_select_dialog.setOnPlanChangeListener(new MS_Circle_Map_Plan_Select_Dialog.OnPlanChangeListener() {
                            @Override
                            public void plan_changed(int select_index) {
                                // Choosing a plan resets lastOne, so the first card move centres
                                // on a stop instead of framing a jump from a stop of the old plan.
                                select_plan_index = select_index;
                                plan = plans.get(select_plan_index);
                                lastOne = null;
                                set_plan_to_map();
                            }
                        });
                        plan_select_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                Drawable drawable = getResources().getDrawable(R.mipmap.nav_icons_dorp_def);
                                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                                titleBar.set_title_text_drawable(null, null, drawable, null);
                            }
                        });
                    }
                    if (!plan_select_dialog.isShowing()){
                        // The card stack is rewound to its first card each time the chooser opens.
                        if (stackLayoutManager != null) {
                            stackLayoutManager.moveToPosition(0);
                        }
                        Drawable drawable = getResources().getDrawable(R.mipmap.nav_icons_collapse_def);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        titleBar.set_title_text_drawable(null, null, drawable, null);
                        plan_select_dialog.show();
                    }
                });
        // Only the circle's owner gets the edit button; for anyone else the right button is
        // hidden.
        if (user_id.equals(MS_User.currend_user.identifier)) {
            titleBar.set_commit_btn_img(R.mipmap.nav_icon_edit_def)
                    .set_commit_ntn_lisener(v -> {
                        Intent intent = new Intent(MS_Circle_Map_Activity.this, MS_Circle_Manager_Activity.class);
                        intent.putExtra("identifier", identifier);
                        // Launched for a result so the manager's answer code can trigger a
                        // targeted reload in onActivityResult.
                        startActivityForResult(intent, MANAGER_REQUEST_BACK);
                    });
        } else {
            titleBar.hiden_right_btn();
        }
        // amap is assigned here and used by both load callbacks, so this runs before the requests
        // start.
        init_map();
        // The two requests may answer in either order. Plan and place markers are kept in separate
        // lists, so each answer redraws only its own set.
        get_circle_plans();
        get_circle_pois();
    }

    private void init_map() {
        amap = mapView.getMap();
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationType(5);
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.world_icons_coordinate_def));
        // Transparent fill and stroke leave only the location icon, with no accuracy circle.
        myLocationStyle.radiusFillColor(Color.TRANSPARENT);
        myLocationStyle.strokeColor(Color.TRANSPARENT);
        amap.setMyLocationStyle(myLocationStyle);
        amap.setMyLocationEnabled(true);
        amap.getUiSettings().setZoomControlsEnabled(false);
        // Pinch zoom keeps the map centre fixed. Rotation and tilt are turned off, so the map
        // stays flat and unrotated.
        amap.getUiSettings().setGestureScaleByMapCenter(true);
        amap.getUiSettings().setRotateGesturesEnabled(false);
        amap.getUiSettings().setTiltGesturesEnabled(false);
        amap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Place markers carry an MS_Poi object and stop markers an MS_PlanItem, so the
                // object's type tells which kind was tapped. Selecting one kind clears the other.
                if (marker.getObject() instanceof MS_Poi) {
                    select_poi_marker(marker);
                    selectMaker(null);
                } else {
                    // Stop markers store their list position as title text, for example "3", which
                    // is parsed back to scroll the card stack to card 3.
                    String index = marker.getTitle();
                    selectMaker(marker);
                    select_poi_marker(null);
                    stackLayoutManager.smoothScrollToPosition(Integer.valueOf(index), null);
                }
                // Returning true marks the click as handled by this listener.
                return true;
            }
        });
        amap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Tapping empty map clears both selections.
                selectMaker(null);
                select_poi_marker(null);
            }
        });
        amap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // After each camera move finishes, place markers are shown only above zoom 10: at
                // zoom 12 they are visible, and at zoom 10 or 9 they are hidden.
                for (Marker marker : poi_item_markers) {
                    marker.setVisible(cameraPosition.zoom > 10);
                }
            }
        });
        // Place info windows use a custom view; tapping one opens the place detail screen.
        POIInfoWindowAdapter adapter = new POIInfoWindowAdapter();
        amap.setInfoWindowAdapter(adapter);
        amap.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Only place markers enable info windows, so the attached object here is an
                // MS_Poi.
                MS_Poi poi = (MS_Poi) marker.getObject();
                // The place's fields travel as one bundle under "poi_params", the same key the
                // stop cards use.
                Bundle params = new Bundle();
                params.putString("identifier", identifier);
                params.putDouble("lon", poi.lon);
                params.putDouble("lat", poi.lat);
                params.putString("build", poi.title);
                params.putString("address", poi.address);
                params.putString("remark", poi.remark);
                params.putString("icon_key", poi.p_type);
                startActivity(new Intent(context,MS_Poi_Detail_Activity.class).putExtra("poi_params", params));
            }
        });
    }

    /**
     * 获取圈子中全部 []plan 信息
     */
    private void get_circle_plans() {
        MS_Server.ser.get_circle_plans(MS_User.mstoken(), identifier).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)) {
                    // Clearing the dialog makes the next title tap build a new one around the
                    // fresh list.
                    plan_select_dialog = null;
                    JsonObject jsonObject = response.body();
                    Gson gson = new Gson();
                    // The list is read from the "ms_content" member of the response body.
                    plans = gson.fromJson(jsonObject.get("ms_content"), new TypeToken<List<MS_Plan>>() {
                    }.getType());
                    if (plans.size() > 0) {
                        img_details.setVisibility(View.VISIBLE);
                        trip_single_details.setVisibility(View.VISIBLE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        // A new stack layout manager is made on each non-empty load. Its moving
                        // callback calls scroll_moving with the card position.
                        stackLayoutManager = new StackLayoutManager(context);
                        stackLayoutManager.onMovingLisener(new StackLayoutManager.OnCallback() {
                            @Override
                            public void onMoveing(int position) {
                                scroll_moving(position);
                            }

                            @Override
                            public void onMoved(int position) {

                            }
                        });
                        mRecyclerView.setLayoutManager(stackLayoutManager);
                        // The spacing decoration is added only once, so repeated loads do not
                        // stack extra negative margins.
                        if (mRecyclerView.getItemDecorationCount() == 0) {
                            mRecyclerView.addItemDecoration(new RecyclerViewSpacesItemDecoration(-50, 0, -50, 0));
                        }
                        // The dialog reads the plan field at tap time, so it shows whichever plan
                        // is current.
                        img_details.setOnClickListener(v -> new MS_Plan_DetailInfo_Dailog(MS_Circle_Map_Activity.this, plan).show());
                        // Keeps the earlier choice when it still exists. For example, index 4
                        // after the list shrank to 3 plans falls back to plan 0.
                        plan = plans.get(select_plan_index < plans.size() ? select_plan_index : 0);
                        lastOne = null;
                        set_plan_to_map();
                    } else {
                        img_details.setVisibility(View.GONE);
                        trip_single_details.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.GONE);
                        // With no plans, the detail views are hidden, the title is cleared and the
                        // map overlays are removed; the places, which may have arrived first, are
                        // drawn again.
                        titleBar.set_title_text_drawable(null, null, null, null).set_title_text("");
                        amap.clear(false);
                        set_poi_to_map();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * 获取所有Poi
     */
    private void get_circle_pois() {
        // Without a circle identifier no request is made, and the places stay as they were.
        if (this.identifier == null || this.identifier.length() == 0) return;
        MS_Server.ser.get_circle_pois(MS_User.mstoken(), this.identifier).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)) {
                    JsonObject jsonObject = response.body();
                    Gson gson = new Gson();
                    // The whole list is replaced, so places no longer returned by the server
                    // disappear on the next draw.
                    pois = gson.fromJson(jsonObject.get("ms_content"), new TypeToken<List<MS_Poi>>() {
                    }.getType());
                    set_poi_to_map();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    private void set_poi_to_map() {
        // Old place markers are destroyed first so that a reload does not leave duplicates.
        for (Marker marker : poi_item_markers) {
            marker.destroy();
        }
        poi_item_markers.clear();
        for (int i = 0; i < pois.size(); i++) {
            MS_Poi poi = pois.get(i);
            MarkerOptions markerOptions = new MarkerOptions();
            LatLng latLng = new LatLng(poi.lat, poi.lon);
            markerOptions.position(latLng);
            markerOptions.draggable(false);
            markerOptions.title(poi.title);
            // Title and remark reach the custom info window through getTitle and getSnippet.
            markerOptions.snippet(poi.remark);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(poi.get_def()));
            // Anchor 0.5, 0.5 centres the icon on the coordinate.
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.infoWindowEnable(true);
            markerOptions.perspective(true);
            Marker marker = amap.addMarker(markerOptions);
            // The attached place lets the click handler and the selection code recognise and
            // restyle this marker.
            marker.setObject(poi);
            this.poi_item_markers.add(marker);
        }
    }

    /**
     * Index into plans of the chosen plan. It is kept across reloads and checked against the new
     * list size.
     */
    int select_plan_index;

    /**
     * 在地图上绘制当前选中的plan
     */
    final void set_plan_to_map() {
        // Fetches the full record of the chosen plan by its identifier. The answer replaces the
        // plan field but not the entry in plans.
        MS_Server.ser.get_plan_tag(MS_User.mstoken(), plan.identifier).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)) {
                    JsonObject jsonObject = response.body();
                    Gson gson = new Gson();
                    // If the body has no content, plan becomes null and nothing is redrawn.
                    plan = gson.fromJson(jsonObject.get("ms_content"), MS_Plan.class);
                    if (plan != null) {
                        // The adapter holds this same plan object, so the in-place sort below also
                        // sets the card order.
                        adapter = new RecyclerAdapter(plan);
                        mRecyclerView.setAdapter(adapter);
                        Drawable drawable = getResources().getDrawable(R.mipmap.nav_icons_dorp_def);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        titleBar.set_title_text_drawable(null, null, drawable, null).set_title_text(plan.title);
                        if (plan.title_page != null && plan.title_page.length() > 0) {
                            Glide.with(context).load("https://www.circle-maps.example" + plan.title_page).into(img_details);
                        }
                        // Stops are sorted in place by ascending at_index: indexes 2, 0, 1 become
                        // 0, 1, 2. Card positions, marker indexes and route order then all match,
                        // and equal indexes compare as 0.
                        Collections.sort(plan.items, new Comparator<MS_PlanItem>() {
                            @Override
                            public int compare(MS_PlanItem o1, MS_PlanItem o2) {
                                return o1.at_index > o2.at_index ? 1 : (o1.at_index < o2.at_index ? -1 : 0);
                            }
                        });
                        set_data_into_map();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * 根据 plan 中的数据在地图上绘制对应标记和路线
     */
    private void set_data_into_map() {
        // The first pass collects the route points and the bounds of all stops.
        List<LatLng> latlngs = new ArrayList<>();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < plan.items.size(); i++) {
            LatLng latLng = new LatLng(Double.parseDouble("" + plan.items.get(i).lat), Double.parseDouble("" + plan.items.get(i).lon));
            latlngs.add(latLng);
            builder.include(latLng);
        }
        LatLngBounds bounds = builder.build();
        // Frames every stop with 65dp left and right, 100dp at the top, and the card list's height
        // as bottom padding, so stops are not drawn under the cards.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBoundsRect(bounds, Utils.dip2px(context, 65), Utils.dip2px(context, 65), Utils.dip2px(context, 100), mRecyclerView.getHeight());
        amap.animateCamera(cameraUpdate);
        // Earlier stop markers are destroyed before the new set is added.
        for (Marker marker : plan_item_markers) {
            marker.destroy();
        }
        plan_item_markers.clear();
        for (int i = 0; i < plan.items.size(); i++) {
            MS_PlanItem item = plan.items.get(i);
            MarkerOptions markerOptions = new MarkerOptions();
            LatLng latLng = new LatLng(item.lat, item.lon);
            markerOptions.position(latLng);
            markerOptions.draggable(false);
            // The title holds the stop's position in the sorted list, which the marker click
            // handler reads back.
            markerOptions.title(String.valueOf(i));
            markerOptions.icon(BitmapDescriptorFactory.fromResource(item.get_icon_def()));
            markerOptions.anchor(0.5f, 0.5f);
            // Stop markers show no info window; their details appear in the cards and the note
            // instead.
            markerOptions.infoWindowEnable(false);
            markerOptions.autoOverturnInfoWindow(true);
            Marker marker = amap.addMarker(markerOptions);
            marker.setObject(item);
            plan_item_markers.add(marker);
        }
        // A custom style is downloaded only when the plan names one. It is applied when the
        // download answers, after the markers and route are already drawn.
        if (plan.map_style_url_android != null && plan.map_style_url_android.length() > 0) {
            MS_Server.ser.downloadFileWithDynamicUrlSync("https://www.circle-maps.example" + plan.map_style_url_android).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Any status below 400 is treated as success.
                    if (response.code() < 400) {
                        // try-with-resources closes the body after reading. The raw bytes are kept
                        // on the plan and passed to the map as style data.
                        try (ResponseBody body = response.body()) {
                            plan.mapstyle = body.source().readByteArray();
                            amap.setCustomMapStyle(new CustomMapStyleOptions().setEnable(true).setStyleData(plan.mapstyle));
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
        if (plan_polyline != null) {
            plan_polyline.remove();
        }
        // Width is given in dp. For the colour, a nonzero value whose alpha byte is 0 gets full
        // alpha: 0x3366CC becomes 0xFF3366CC, 0x803366CC is kept as is, and 0 draws transparent.
        plan_polyline = amap.addPolyline(new PolylineOptions().
                addAll(latlngs).
                width(Utils.dip2px(MS_Circle_Map_Activity.this, plan.lineWidth)).color(plan.color != 0 ? ((plan.color >>> 24) == 0 ? plan.color | 0xFF000000 : plan.color) : Color.TRANSPARENT));

    }

    /**
     * Called as the card stack moves to a position. It shows that stop's remark, highlights its
     * marker, clears any place selection and pans the camera.
     */
    private void scroll_moving(int index) {
        if (plan != null && plan.items != null && plan.items.size() != 0) {
            String comment = plan.items.get(index).remark;
            // The note shows the remark on a background; with no remark it is emptied and its
            // background removed.
            if (comment != null && comment.length() > 0) {
                trip_single_details.setText(plan.items.get(index).remark);
                trip_single_details.setBackgroundResource(R.drawable.comment_itemback);
                trip_single_details.setTextColor(Color.BLACK);
                trip_single_details.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
            } else {
                trip_single_details.setText("");
                trip_single_details.setBackgroundResource(0);
            }
            // After a plan change lastOne is null, so it starts at the current stop and the camera
            // only centres on it.
            if (lastOne == null) {
                lastOne = plan_item_markers.get(index);
            }
            selectMaker(plan_item_markers.get(index));
            select_poi_marker(null);
            LatLng last = lastOne.getPosition();
            LatLng current = plan_item_markers.get(index).getPosition();
            if (current.equals(last)) {
                amap.animateCamera(CameraUpdateFactory.newLatLng(plan_item_markers.get(index).getPosition()));
            } else {
                // Mirrors the previous stop through the current one, so the current stop sits at
                // the middle of the framed bounds. Previous (30,120) and current (31,121) give
                // (32,122).
                LatLng other = new LatLng(2 * current.latitude - last.latitude, 2 * current.longitude - last.longitude);
                LatLngBounds bounds = LatLngBounds.builder().include(other).include(lastOne.getPosition()).build();
                int scale = Utils.dip2px(context, 60);
                // 60dp padding on three sides; the bottom padding is the card list height plus
                // 120dp.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBoundsRect(bounds, scale, scale, scale, mRecyclerView.getHeight() + scale * 2);
                amap.animateCamera(cameraUpdate);
            }
            // Remembered as the starting point of the next move.
            lastOne = plan_item_markers.get(index);
        }
    }

    /**
     * Stop marker the camera last moved to; null means no move has happened yet for the shown
     * plan.
     */
    Marker lastOne;

    /**
     * Resets every stop marker to its default icon, then gives the passed marker its selected icon
     * and raises it above the others. Passing null only clears the selection.
     */
    private void selectMaker(Marker marker) {
        for (Marker target : plan_item_markers) {
            MS_PlanItem item = (MS_PlanItem) target.getObject();
            target.setIcon(BitmapDescriptorFactory.fromResource(item.get_icon_def()));
        }
        if (marker != null) {
            MS_PlanItem item = (MS_PlanItem) marker.getObject();
            marker.setIcon(BitmapDescriptorFactory.fromResource(item.get_icon_sel()));
            marker.setToTop();
        }
    }

    /**
     * Works like selectMaker for places, and also hides every place info window before showing the
     * selected one's.
     */
    private void select_poi_marker(Marker marker) {
        for (Marker target : poi_item_markers) {
            MS_Poi poi = (MS_Poi) target.getObject();
            target.setIcon(BitmapDescriptorFactory.fromResource(poi.get_def()));
            target.hideInfoWindow();
        }
        if (marker != null) {
            MS_Poi poi = (MS_Poi) marker.getObject();
            marker.setIcon(BitmapDescriptorFactory.fromResource(poi.get_sel()));
            marker.showInfoWindow();
            marker.setToTop();
        }
    }

    /**
     * One inflated view is reused for every place marker and refilled with that marker's title and
     * snippet on each call.
     */
    class POIInfoWindowAdapter implements AMap.InfoWindowAdapter {

        View infoWindow = null;

        @Override
        public View getInfoWindow(Marker marker) {
            if(infoWindow == null){
                infoWindow = LayoutInflater.from(context).inflate(R.layout.ms_circle_map_poi_infowindow, null);
            }
            TextView title = infoWindow.findViewById(R.id.ms_circle_map_poi_infowindow_title);
            TextView sub_title = infoWindow.findViewById(R.id.ms_circle_map_poi_infowindow_sub_title);
            title.setText(marker.getTitle());
            sub_title.setText(marker.getSnippet());
            return infoWindow;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Returning null here leaves the whole window to getInfoWindow.
            return null;
        }
    }

    /**
     * Builds one card per stop of the plan it was given.
     */
    class RecyclerAdapter extends RecyclerView.Adapter {
        private MS_Plan _plan;

        public RecyclerAdapter(MS_Plan _plan) {
            this._plan = _plan;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ms_plan_detail_scroll_item, parent, false);
            return new BaseViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            MS_PlanItem item = _plan.items.get(position);
            BaseViewHolder baseViewHolder = (BaseViewHolder) holder;
            // A stop without a preview URL shows its local placeholder image.
            if (item.preview.p_url == null) {
                baseViewHolder.image.setImageResource(item.get_place_holder());
            } else {
                Glide.with(context).load("https://www.circle-maps.example" + item.preview.p_url).into(baseViewHolder.image);
            }
            baseViewHolder.address_text.setText(item.build);
            // For example, at_day 2 shows "Day 2".
            baseViewHolder.time_text.setText("Day " + item.at_day);
            // Tapping a card image opens the detail screen with the stop's fields; unlike places,
            // stops also pass a quote.
            baseViewHolder.image.setOnClickListener(view -> {
                Bundle params = new Bundle();
                params.putString("identifier", identifier);
                params.putDouble("lon", item.lon);
                params.putDouble("lat", item.lat);
                params.putString("build", item.build);
                params.putString("address", item.address);
                params.putString("remark", item.remark);
                params.putString("quote", item.quote);
                params.putString("icon_key", item.icon_id);
                startActivity(new Intent(context,MS_Poi_Detail_Activity.class).putExtra("poi_params", params));
            });
        }

        @Override
        public int getItemCount() {
            return _plan.items.size();
        }

        class BaseViewHolder extends RecyclerView.ViewHolder {
            public RoundImageView image;
            public TextView address_text, time_text;

            public BaseViewHolder(@NonNull View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.ms_plan_scroll_item_image);
                address_text = itemView.findViewById(R.id.ms_plan_scroll_item_text);
                time_text = itemView.findViewById(R.id.ms_plan_scroll_item_time);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only answers to the manager launch are handled. Result 1 reloads plans, 2 reloads
        // places, 3 reloads both, and any other code reloads nothing.
        if (requestCode == MANAGER_REQUEST_BACK) {
            switch (resultCode) {
                case MANAGER_PLAN_CHANGE: {
                    get_circle_plans();
                    break;
                }
                case MANAGER_POI_CHANGE: {
                    get_circle_pois();
                    break;
                }
                case 3: {
                    get_circle_plans();
                    get_circle_pois();
                    break;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //在activity执行onResume时必须调用mMapView. onResume ()
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //在activity执行onPause时必须调用mMapView. onPause ()
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //在activity执行onSaveInstanceState时必须调用mMapView. onSaveInstanceState (outState) ，实现地图生命周期管理
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //在activity执行onDestroy时必须调用mMapView. destroy ()
        mapView.onDestroy();
    }

}
