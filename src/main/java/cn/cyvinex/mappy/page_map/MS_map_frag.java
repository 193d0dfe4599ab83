/*
 * Shows a map of blogs near the visible area as image markers, with a callout panel for the
 * selected marker, a compass, a location picker, map styles and a navigation shortcut. initView
 * builds the map and its listeners; each later map action runs through them. When the camera
 * settles while is_need_refresh_data is set, update_from_server_with_center sends the center and a
 * radius to the server and reconciles allMarkers with the blogs it returns, limited by a
 * three-second cooldown. Drag moves and locaed_me set the flag, and each server response or
 * failure clears it. select_marker swaps marker icons, replaces callout_frag and sets
 * selcted_blog, which the navigation button reads; the MapView lifecycle is forwarded from the
 * fragment's own callbacks.
 */
package cn.cyvinex.mappy.page_map;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseFragment;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_MapStyles;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.models.MS_map_blog;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.page_map.map_dialog.MS_Map_Styles_Dialog;
import cn.cyvinex.mappy.page_map.map_dialog.MS_Navgetion_Dialog;
import cn.cyvinex.mappy.page_map.map_fragment.MS_MapScaleView;
import cn.cyvinex.mappy.page_map.map_fragment.MS_Picker.MS_picker_helper;
import cn.cyvinex.mappy.page_map.map_fragment.MS_map_callout_frag;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Search_Activity;
import cn.cyvinex.mappy.utils.ScreenUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.animation.Animation;
import com.amap.api.maps.model.animation.ScaleAnimation;
import com.amap.api.services.help.Tip;
import com.bigkoo.pickerview.listener.OnDismissListener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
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

public class MS_map_frag extends MS_BaseFragment {

    /**
     * Taken from amap_view in init_map, so it is null until initView has run.
     */
    private AMap amap;
    private MapView amap_view;
    private FrameLayout map_picker;
    private ImageView map_compass;
    private ImageButton goto_self_btn, locate_btn, go_to_nav;

    /**
     * Non-null only while the picker is open; show_locaed_view treats it as an open/closed toggle.
     */
    private MS_picker_helper picker_view;
    private MS_Navgetion_Dialog navgetion_dialog;
    /**
     * Gates the refresh in onCameraChangeFinish: set by init_map, by drag moves and by locaed_me,
     * and cleared once a server response or failure arrives.
     */
    private boolean is_need_refresh_data;

    /**
     * Callout for the selected marker; its identifier lets select_marker ignore a second tap on
     * the same blog.
     */
    private MS_map_callout_frag callout_frag;
    private MS_MapScaleView map_scale_view;
    private CameraPosition cameraPosition;
    /**
     * Blog of the selected marker, or null when nothing is selected; the navigation dialog takes
     * its coordinates from it.
     */
    private MS_map_blog selcted_blog;
    /**
     * Markers placed for server blogs and by locade_to_blog; each holds its MS_map_blog as the
     * marker object, which select_marker and the refresh reconciliation depend on.
     */
    private List<Marker> allMarkers;
    /**
     * Compass angle reached by the last animation, used as the start of the next one so the needle
     * turns on from where it stopped.
     */
    private float lastBearing = 0f;

    /**
     * True for three seconds after a refresh starts; refresh calls in that window are dropped.
     */
    private boolean refreshCooldown;
    MS_TitleBar titleBar;

    @Override
    protected int setRootView() {
        return R.layout.ms_map_frag;
    }

    @Override
    protected void initView(View root, Bundle savedInstanceState) {
        // Request code 200 is matched in onRequestPermissionsResult, which centers on the user
        // once access is granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new
                    String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 200);
        }

        // The layer dialog's callback applies the chosen style, then switches the layer, search
        // and logo images to their highlighted set for any layerType other than 0.
        titleBar = new MS_TitleBar(this).set_title_bar_transparent()
                .set_left_custom_btn(R.mipmap.nav_icon_search_def)
                .set_left_btn_lisener(view -> startActivity(new Intent(activity, MS_Search_Activity.class)))
                .set_commit_btn_img(R.mipmap.nav_icon_layer_def)
                .set_commit_ntn_lisener(view -> new MS_Map_Styles_Dialog(activity, new MS_Map_Styles_Dialog.ISettingChanged() {
                    @Override
                    public void select_map_style(int layerType, String style_id) {
                        set_map_style(layerType, style_id);
                        titleBar.set_commit_btn_img(layerType == 0 ? R.mipmap.nav_icon_layer_def : R.mipmap.nav_icon_layer_hl)
                                .set_left_custom_btn(layerType == 0 ? R.mipmap.nav_icon_search_def : R.mipmap.nav_icon_search_hl)
                                .set_title_img(layerType == 0 ? R.mipmap.logo_image_mappy_def : R.mipmap.logo_image_mappy_hl);
                    }
                }).show()).set_title_img(R.mipmap.logo_image_mappy_def);

        // A callout that the fragment manager restored after a re-creation is the one to remove.
        callout_frag = (MS_map_callout_frag) getFragmentManager().findFragmentById(R.id.map_callout_view);

        amap_view = $(R.id.map);
        // The MapView must receive onCreate with the saved state before init_map calls getMap on
        // it.
        amap_view.onCreate(savedInstanceState);

        map_picker = $(R.id.ms_map_picker_fram);
        map_scale_view = $(R.id.map_scale_view);
        // The four views looked up with this as first argument are exactly the ids handled in
        // onClick.
        map_compass = $(this, R.id.ms_map_compass_view);
        goto_self_btn = $(this, R.id.map_btn_right_down);
        locate_btn = $(this, R.id.map_btn_left_down);
        go_to_nav = $(this, R.id.map_btn_go_nav);

        // Created before init_map registers listeners, since select_marker and the refresh read
        // this list.
        allMarkers = new ArrayList<>();

        init_map();
    }

    private void init_map() {

        amap = amap_view.getMap();

        // 自定义蓝点样式
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationType(1);
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.world_icons_coordinate_def));
        // Transparent fill and stroke hide the accuracy circle around the location icon.
        myLocationStyle.radiusFillColor(Color.TRANSPARENT);
        myLocationStyle.strokeColor(Color.TRANSPARENT);
        amap.setMyLocationStyle(myLocationStyle);//设置定位蓝点的Style
        amap.setMyLocationEnabled(true);
        amap.getUiSettings().setZoomControlsEnabled(false);
        amap.getUiSettings().setGestureScaleByMapCenter(true);
        amap.getUiSettings().setRotateGesturesEnabled(false);
        // Starts as true so the first camera settle loads blogs for the initial area.
        is_need_refresh_data = true;

        amap.moveCamera(CameraUpdateFactory.zoomTo(10));

        amap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                select_marker(marker);

                // Returning true marks the click as handled here, so only select_marker reacts to
                // it.
                return true;
            }
        });

        amap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

                // A map tap closes an open picker, since show_locaed_view toggles, and clears any
                // selection.
                if (picker_view != null) {
                    show_locaed_view();
                }
                select_marker(null);
            }
        });

        amap.setOnMyLocationChangeListener(new AMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {

                // The latest fix is kept in the static MS_User.myLocation, where code outside this
                // fragment can read it.
                MS_User.myLocation = location;
            }
        });

        amap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
                                           @Override
                                           public void onCameraChange(CameraPosition cameraPosition) {

                                               if (cameraPosition == null) {
                                                   return;
                                               }

                                               map_scale_view.refreshScaleView(amap);

                                               // The compass turns against the map bearing: a
                                               // bearing of 30 gives 330, and from north (0) the
                                               // angle is 360, the same position as 0.
                                               float newBearing = 360f - cameraPosition.bearing;

                                               RotateAnimation rotateAnimation = new RotateAnimation(
                                                       lastBearing,  // 使用上次的角度
                                                       newBearing,
                                                       RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                                                       RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                                               // Keeps the image at the end angle once the
                                               // animation finishes.
                                               rotateAnimation.setFillAfter(true);
                                               map_compass.startAnimation(rotateAnimation);

                                               lastBearing = newBearing;  // 更新角度

                                               // Hidden within one degree of north: bearings 0.5
                                               // and 359.5 hide it, 45 shows it.
                                               map_compass.setVisibility(cameraPosition.bearing < 1 || cameraPosition.bearing > 359 ? View.GONE : View.VISIBLE);
                                           }

                                           @Override
                                           public void onCameraChangeFinish(CameraPosition cameraPosition) {
                                               // Only a flagged settle fetches, and the cooldown in
                                               // update_from_server_with_center can still drop it.
                                               if (is_need_refresh_data) update_from_server_with_center();
                                           }
                                       }
        );

        amap.setOnMapTouchListener(new AMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent motionEvent) {
                // Only a move marks the data stale, so a plain tap or a selection does not cause a
                // reload on the next settle.
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    is_need_refresh_data = true;
                }
            }
        });

        get_map_styles();
    }

    /**
     * Asks the server for the Android global map styles and applies the first one as a
     * normal-layer custom style; an empty list or a failed call leaves the default style.
     */
    private void get_map_styles() {

        HashMap<String, String> fileter = new HashMap<>();
        fileter.put("s_type", "global_map_style");
        fileter.put("s_group", "android");

        Call<JsonObject> call = MS_Server.ser.getResourcesList(MS_User.mstoken(), fileter);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> _ca, Response<JsonObject> response) {
                if (Utils.success(response)) {
                    JsonObject res = response.body();

                    Gson gson = new Gson();

                    // Expects "ms_content" to be an array of style entries.
                    List<MS_MapStyles> ms = gson.fromJson(res.get("ms_content").getAsJsonArray(), new TypeToken<List<MS_MapStyles>>() {
                    }.getType());

                    if (ms != null && ms.size() > 0) {
                        MS_MapStyles map = ms.get(0);
                        set_map_style(0, map.source_file);

                    }


                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });

    }

    /**
     * A layerType of 1 switches to satellite. Any other value goes back to the normal map, downloads
     * style_id and applies it as a custom style. A failed or error response leaves the current style in place.
     */
    final void set_map_style(int layerType, String style_id) {

        // Layer type 1 is satellite and needs no download; any other value gets the normal map
        // plus a custom style.
        if (layerType == 1) {
            amap.setMapType(AMap.MAP_TYPE_SATELLITE);
        } else {
            amap.setMapType(AMap.MAP_TYPE_NORMAL);
            // style_id is a path appended to the server base URL; the download runs
            // asynchronously.
            Call<ResponseBody> call = MS_Server.ser.downloadFileWithDynamicUrlSync("https://www.server.example" + style_id);

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Any status under 400 counts as success; the whole body is read into bytes
                    // and handed to the map as style data.
                    if (response.code() < 400) {
                        try {
                            byte[] fileBytes = response.body().source().readByteArray();
                            amap.setCustomMapStyle(new CustomMapStyleOptions().setEnable(true).setStyleData(fileBytes));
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

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.map_btn_right_down:
                locaed_me();
                break;
            case R.id.map_btn_left_down:
                show_locaed_view();
                break;
            case R.id.ms_map_compass_view:

                // Keeps target, zoom and tilt and animates only the bearing back to 0, which then
                // hides the compass in onCameraChange.
                CameraPosition cameraPosition = amap.getCameraPosition();
                amap.animateCamera(CameraUpdateFactory.
                        newCameraPosition(new CameraPosition(cameraPosition.target, cameraPosition.zoom, cameraPosition.tilt, 0f)));

                break;
            case R.id.map_btn_go_nav:

                // Opens a new dialog only if none is showing, so repeated taps do not stack
                // dialogs.
                if (navgetion_dialog == null || !navgetion_dialog.isShowing()) {
                    navgetion_dialog = new MS_Navgetion_Dialog(activity, selcted_blog.lon, selcted_blog.lat, selcted_blog.build);
                    navgetion_dialog.show();
                }
                break;

            default:
                break;
        }
    }


    /**
     * Selects the blog behind marker, or clears the selection when marker is null: it resets all
     * icons, removes the callout and hides the navigation button, then highlights the new marker
     * and adds its callout.
     */
    private void select_marker(Marker marker) {

        if(allMarkers == null){
            return;
        }

        // Markers without a blog object, such as the search pin from locate_to_coord, are ignored
        // when tapped.
        if(marker != null && marker.getObject() == null){
            return;
        }

        // A tap on the blog whose callout is already open changes nothing, so the callout is not
        // rebuilt.
        if(marker != null && callout_frag != null && ((MS_map_blog)marker.getObject()).identifier.equals(callout_frag.getIdentifier())){
            return;
        }

        for (Marker mk : allMarkers) {
            // Every marker in allMarkers is cast to MS_map_blog, so only blog markers may be put
            // in this list.
            mk.setIcon(((MS_map_blog) mk.getObject()).def_icon());
        }

        // 移除CALLOUT
        if (callout_frag != null) {
            // The old callout is removed and the field cleared before a new one can be added to
            // the same container.
            this.getFragmentManager().beginTransaction().remove(callout_frag).commit();
            callout_frag = null;
        }

        selcted_blog = null;
        go_to_nav.setVisibility(View.GONE);

        // 选择新marker
        if (marker != null) {
            selcted_blog = (MS_map_blog) marker.getObject();

            // The navigation button appears only when a navigation app is available.
            if (MS_Navgetion_Dialog.is_has_nav_app()) {
                go_to_nav.setVisibility(View.VISIBLE);
            }

            marker.setIcon(selcted_blog.sel_icon());

            // The callout gets the blog's identifier and file type and is placed in the
            // map_callout_view container.
            callout_frag = new MS_map_callout_frag(((MS_map_blog) marker.getObject()).identifier, ((MS_map_blog) marker.getObject()).file_type);
            this.getFragmentManager().beginTransaction().add(R.id.map_callout_view, callout_frag).commit();
        }

    }

    /**
     * Toggles the picker: opening raises its frame to a 12dp bottom margin and hides the two
     * corner buttons, closing moves the frame to -163dp, below the bottom edge, and drops the
     * helper.
     */
    private void show_locaed_view() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) map_picker.getLayoutParams();
        if (picker_view == null) {
            layoutParams.bottomMargin = Utils.dip2px(activity, 12);

            picker_view = new MS_picker_helper(map_picker, activity, new MS_picker_helper.setOptionsSelectChangeListener() {
                @Override
                public void onOptionsChanges(double lat, double lon, int zoom) {
                    // The camera zooms one level below the picked value (12 gives 11) and then
                    // refreshes directly, without checking is_need_refresh_data.
                    amap.animateCamera(CameraUpdateFactory.
                            newCameraPosition(CameraPosition.fromLatLngZoom(new LatLng(lat, lon), zoom - 1)), new AMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            update_from_server_with_center();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            });

            picker_view.set_on_dismiss_lisetner(new OnDismissListener() {
                @Override
                public void onDismiss(Object o) {
                    // The corner buttons return whenever the picker dismisses, including
                    // dismissals started elsewhere than this toggle.
                    goto_self_btn.setVisibility(View.VISIBLE);
                    locate_btn.setVisibility(View.VISIBLE);
                }
            });

            goto_self_btn.setVisibility(View.GONE);
            locate_btn.setVisibility(View.GONE);
            picker_view.show();
        } else {
            layoutParams.bottomMargin = Utils.dip2px(activity, -163);

            // Cleared after dismissing so the next call opens a new picker.
            picker_view.dismiss();
            picker_view = null;
        }
        map_picker.setLayoutParams(layoutParams);
    }

    private void locaed_me() {

        // Does nothing until the map has a location fix.
        Location location = amap.getMyLocation();
        if(location == null){
            return;
        }

        LatLng mapCenter = new LatLng(location.getLatitude(), location.getLongitude());
        // Zoom 13 with tilt and bearing reset to 0.
        CameraPosition newPosition = new CameraPosition(mapCenter, 13, 0, 0);

        // Flagged so the settle after this animation loads blogs around the user.
        is_need_refresh_data = true;

        amap.animateCamera(CameraUpdateFactory.
                newCameraPosition(newPosition));
    }

    private void update_from_server_with_center() {

        // Example: calls at 0 s and 2 s send one request; a call at 3.1 s goes through again.
        if(refreshCooldown){
            return;
        }else{
            refreshCooldown = true;

            // 3秒后重置冷却时间
            new Handler().postDelayed(() -> refreshCooldown = false, 3000);
        }

        HashMap<String, Object> px = new HashMap<>();
        px.put("lon", amap.getCameraPosition().target.longitude);
        px.put("lat", amap.getCameraPosition().target.latitude);
        // Radius is scale per pixel times screen width in pixels times 0.47, just under half the
        // visible width: 10 × 1080 × 0.47 = 5076.
        px.put("radius", amap.getScalePerPixel() * ScreenUtil.getScreenWidth(activity) * 0.47);

        Call<JsonObject> call = MS_Server.ser.publish_center_radius(MS_User.mstoken(), px);

        call.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> _ca, Response<JsonObject> response) {

                if (Utils.success(response)) {
                    JsonObject res = response.body();

                    // Expects the blogs array under "ms_content".
                    JsonArray blog_res = res.get("ms_content").getAsJsonObject().get("blogs").getAsJsonArray();

                    Gson gson = new Gson();
                    List<MS_map_blog> blogs = gson.fromJson(blog_res, new TypeToken<List<MS_map_blog>>() {
                    }.getType());

                    /*
                     * remove markers no longer returned, skip blogs already shown
                     */
                    for (int i = 0; i < allMarkers.size(); i++) {
                        // indexOf matches blogs through MS_map_blog equality; missing ones lose
                        // their marker, and i-- keeps the next marker from being skipped after the
                        // removal.
                        Marker mk = allMarkers.get(i);

                        int index = blogs.indexOf(mk.getObject());

                        if (index < 0) {
                            mk.remove();
                            allMarkers.remove(mk);
                            i--;
                        } else {
                            // Blogs that already have a marker are dropped from the list, leaving
                            // only new ones. Example: markers A, B and response B, C remove A,
                            // keep B and add C.
                            blogs.remove(index);
                        }
                    }

                    if (blogs.size() > 0) {
                        for (int i = 0; i < blogs.size(); i++) {
                            if (i < blogs.size()) {
                                MS_map_blog blog = blogs.get(i);
                                MarkerOptions markerOption = new MarkerOptions();
                                markerOption.position(new LatLng(blog.lat, blog.lon));
                                markerOption.infoWindowEnable(false);
                                markerOption.draggable(false);

                                Object img_url_or_res;

                                blog.show_img = true;

                                // Icon source: the first preview image URL if present, else an
                                // audio placeholder for audio blogs, else the text placeholder.
                                if (blog.previews != null && blog.previews.size() > 0) {

                                    img_url_or_res = "https://www.server.example" + blog.previews.get(0).p_url;

                                } else if (blog.file_type.equals("audio")) {

                                    img_url_or_res = R.mipmap.map_sound_placehold;

                                } else {
                                    img_url_or_res = R.mipmap.map_tet_placehold;

                                }

                                // The 40dp default icon is built asynchronously, and the marker is
                                // added to the map and to allMarkers only in this callback, so it
                                // appears once its bitmap is ready.
                                MS_map_blog.img_2_icon(img_url_or_res, Utils.dip2px(activity, 40), new MS_map_blog.OKK() {
                                    @Override
                                    public void ok(Bitmap bitmap) {

                                        blog.def = bitmap;

                                        markerOption.icon(BitmapDescriptorFactory.fromBitmap(bitmap));

                                        Marker newMarker = amap.addMarker(markerOption);

                                        newMarker.setObject(blog);

                                        // Pop-in effect: scale 0.5 to 1.3 over 250 ms, then
                                        // onAnimationEnd settles it from 1.3 to 1.0 over another
                                        // 250 ms.
                                        ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f, 1.3f, 0.5f, 1.3f);
                                        scaleAnimation.setDuration(250);

                                        newMarker.setAnimation(scaleAnimation);

                                        newMarker.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart() {

                                            }

                                            @Override
                                            public void onAnimationEnd() {

                                                ScaleAnimation scaleAnimation2 = new ScaleAnimation(1.3f, 1.0f, 1.3f, 1.0f);
                                                scaleAnimation2.setDuration(250);

                                                newMarker.setAnimation(scaleAnimation2);

                                                newMarker.startAnimation();
                                            }
                                        });

                                        newMarker.startAnimation(); // 启动动画
                                        allMarkers.add(newMarker);
                                    }
                                });

                                // A 60dp version of the same image is stored as blog.sel for the
                                // selected state.
                                MS_map_blog.img_2_icon(img_url_or_res, Utils.dip2px(activity, 60), new MS_map_blog.OKK() {
                                    @Override
                                    public void ok(Bitmap bitmap) {
                                        blog.sel = bitmap;
                                    }
                                });
                            }
                        }
                    }
                }

                // Cleared whatever the response held, so another drag or locate is needed before
                // the next settle refreshes.
                is_need_refresh_data = false;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                is_need_refresh_data = false;
            }

        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 200 is the code sent from initView; on grant, locaed_me still does nothing until a fix
        // exists.
        if (requestCode == 200) {
            // 获取到权限，作相应处理（调用定位SDK应当确保相关权限均被授权，否则可能引起定位失败）
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locaed_me();
            } else {
                Toast.makeText(getActivity(), "未开启定位权限,请手动到设置去开启权限", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        // The MapView needs each fragment lifecycle call forwarded, here and in onPause,
        // onDestroyView and onSaveInstanceState.
        super.onResume();
        //在activity执行onResume时执行mMapView.onResume ()，重新绘制加载地图
        amap_view.onResume();
    }

    /**
     * Places a marker for a given blog the same way the refresh does and animates to it at zoom
     * 14; the marker joins allMarkers, so a later refresh removes it if the server no longer
     * returns that blog.
     */
    public void locade_to_blog(MS_map_blog blog) {
        MarkerOptions markerOption = new MarkerOptions();

        LatLng mp = new LatLng(blog.lat, blog.lon);

        markerOption.position(new LatLng(blog.lat, blog.lon));
        markerOption.infoWindowEnable(false);
        markerOption.draggable(false);

        Object img_url_or_res;

        blog.show_img = true;

        if (blog.previews != null && blog.previews.size() > 0) {

            img_url_or_res = "https://www.server.example" + blog.previews.get(0).p_url;

        } else if (blog.file_type.equals("audio")) {

            img_url_or_res = R.mipmap.map_sound_placehold;

        } else {
            img_url_or_res = R.mipmap.map_tet_placehold;

        }

        MS_map_blog.img_2_icon(img_url_or_res, Utils.dip2px(activity, 40), new MS_map_blog.OKK() {
            @Override
            public void ok(Bitmap bitmap) {

                blog.def = bitmap;

                markerOption.icon(BitmapDescriptorFactory.fromBitmap(bitmap));

                Marker newMarker = amap.addMarker(markerOption);

                newMarker.setObject(blog);

                ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f, 1.3f, 0.5f, 1.3f);
                scaleAnimation.setDuration(250);

                newMarker.setAnimation(scaleAnimation);

                newMarker.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart() {

                    }

                    @Override
                    public void onAnimationEnd() {

                        ScaleAnimation scaleAnimation2 = new ScaleAnimation(1.3f, 1.0f, 1.3f, 1.0f);
                        scaleAnimation2.setDuration(250);

                        newMarker.setAnimation(scaleAnimation2);

                        newMarker.startAnimation();
                    }
                });

                newMarker.startAnimation(); // 启动动画
                allMarkers.add(newMarker);
            }
        });

        MS_map_blog.img_2_icon(img_url_or_res, Utils.dip2px(activity, 60), new MS_map_blog.OKK() {
            @Override
            public void ok(Bitmap bitmap) {
                blog.sel = bitmap;
            }
        });

        amap.animateCamera(CameraUpdateFactory.
                newCameraPosition(CameraPosition.fromLatLngZoom(mp, 14)));
    }

    /**
     * Animates over 500 ms to a search tip at zoom 13 and then drops a plain pin; a null tip is
     * ignored.
     */
    public void locate_to_coord(Tip tip) {

        if (tip == null) {
            return;
        }

        LatLng mp = new LatLng(tip.getPoint().getLatitude(), tip.getPoint().getLongitude());
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(mp, 13));

        amap.animateCamera(cameraUpdate, 500, new AMap.CancelableCallback() {
            @Override
            public void onFinish() {
                // This pin has no object and is not in allMarkers, so taps on it are ignored and
                // refreshes never remove it.
                amap.addMarker(new MarkerOptions().position(mp));
            }

            @Override
            public void onCancel() {

            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        //在activity执行onPause时执行mMapView.onPause ()，暂停地图的绘制
        amap_view.onPause();
    }

    @Override
    public void onDestroyView() {
        // Destroys the map together with the fragment's view, after which amap must not be used.
        super.onDestroyView();
        //在activity执行onDestroy时执行mMapView.onDestroy()，销毁地图
        amap_view.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //在activity执行onSaveInstanceState时执行mMapView.onSaveInstanceState (outState)，保存地图当前的状态
        amap_view.onSaveInstanceState(outState);
    }

}
