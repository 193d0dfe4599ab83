/*
 * Screen where the user picks the place to attach to a post, then returns it to the caller. It
 * reads a starting point, place name, address and photo list from the launching intent, and shows
 * a map with a fixed center pin. When the camera stops after a move, it reverse-geocodes the
 * center into a list of nearby points of interest; typing in the search box replaces that list
 * with text suggestions instead. The fields lon, lat, build and address are the shared result.
 * Camera stops, row selection and the "no location" toggle write them, and the commit button
 * returns them as they stand. serach_reslut backs the list adapter and must be followed by
 * notifyDataSetChanged after each change.
 */
package cn.cyvinex.mappy.page_create.create_activity;

import android.graphics.Color;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.models.MS_PublishFile;
import cn.cyvinex.mappy.models.MS_map_blog;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.utils.RoundImageView;
import cn.cyvinex.mappy.utils.SoftKeyBoardListener;
import cn.cyvinex.mappy.utils.Utils;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MS_Publish_Locate_Activity extends MS_BaseActivity {
    /**
     * Compared with the requestCode extra to choose the commit label; any other value gets the
     * confirm label.
     */
    public static final int CEREAT_CODE = 7866;
    public static final int EDIT_CODE = 7867;
    private MS_TitleBar titleBar;
    private MapView mapView;
    private AMap amap;

    private SearchView searchView;

    private ListView listView;
    private View list_control;

    private ImageView ann;

    private RoundImageView change_map_style;
    private TextView use_photo_text;

    private ImageView locate_me;
    private ImageView un_user_location;

    private View create_by_search_btn;
    private TextView create_by_search_text;

    /**
     * Rows shown by SerachAdapter, each a map with keys build, address, lon and lat, plus an
     * optional checked marker and icon resource id. Reverse geocoding, text tips and
     * create_by_search all write it.
     */
    private List<Map<String, Object>> serach_reslut;

    private GeocodeSearch geocoderSearch;
    private SerachAdapter adapter;

    /**
     * Raw list of MS_PublishFile taken from the "photos" extra; elements are cast on each use.
     */
    private ArrayList list;


    /**
     * True means the next camera stop should run a reverse geocode. A drag, a photo jump or the
     * initial point sets it, and onCameraChangeFinish clears it, so each move yields at most one
     * query.
     */
    private boolean isMapMoved = true;
    /**
     * The chosen point; 0,0 is treated as unset, both in setData and after un_user_location clears
     * it.
     */
    private double lon, lat;
    private String build;
    private String address;
    private int requestCode;
    /**
     * Set while the "no location" mode is on, and briefly inside create_by_search. While set,
     * emptying the search box does not re-query around the map center.
     */
    private boolean is_un_use_location;
    private SoftKeyBoardListener softKeyBoardListener;
    private List<Marker> photo_markers;
    /**
     * Next index in list that change_photo_coord will try.
     */
    private int photo_select_id;


    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // A missing extra defaults to 0, which the check in setData reads as no starting point.
        lon = getIntent().getDoubleExtra("lon", 0);
        lat = getIntent().getDoubleExtra("lat", 0);
        build = getIntent().getStringExtra("build");
        address = getIntent().getStringExtra("address");
        list = getIntent().getParcelableArrayListExtra("photos");
        requestCode = getIntent().getIntExtra("requestCode", 0);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_publish_locate_activity);

        // Commit returns the fields as they are at tap time. Cancel returns no data.
        titleBar = new MS_TitleBar(MS_Publish_Locate_Activity.this)
                .set_left_cancel_btn()
                .set_title_text("定位")
                .set_commit_text(requestCode == CEREAT_CODE ? "发布" : "确定")
                .set_left_btn_lisener((v) -> {
                    setResult(RESULT_CANCELED);
                    finish();
                })
                .set_commit_ntn_lisener((v) -> {
                    setResult(RESULT_OK, new Intent().putExtra("lon", lon)
                            .putExtra("lat", lat)
                            .putExtra("build", build)
                            .putExtra("address", address));
                    finish();
                });

        mapView = $(R.id.ms_locate_map);
        // MapView needs onCreate with the saved state before setData calls getMap; the lifecycle
        // overrides below forward the remaining events.
        mapView.onCreate(savedInstanceState);

        searchView = $(R.id.keyWord);

        listView = $(R.id.ms_plan_edit_item_list_view);
        list_control = $(R.id.ms_plan_edit_control_root);


        change_map_style = $((v) -> change_map_style(), R.id.ms_change_map_style_btn);
        use_photo_text = $((v) -> change_photo_coord(), R.id.ms_use_photo_btn);
        // First guess from the list size only; setData narrows it to whether any photo has
        // coordinates.
        use_photo_text.setVisibility(list.size() == 0 ? View.GONE : View.VISIBLE);
        locate_me = $((v) -> locate_me(), R.id.ms_locate_me);

        ann = (ImageView) $(R.id.ms_locate_ann);

        // The field is flipped first, and the new value is passed in, so the toggle and its
        // handler agree.
        un_user_location = $((v) -> un_user_location(is_un_use_location = !is_un_use_location), R.id.ms_locate_unuse_location);


        create_by_search_btn = $((v) -> create_by_search(), R.id.ms_locate_create_withsearch_btn);
        create_by_search_text = $(R.id.ms_locate_create_withsearch_text);

        serach_reslut = new ArrayList<>();
        geocoderSearch = new GeocodeSearch(getApplicationContext());

        softKeyBoardListener = new SoftKeyBoardListener(MS_Publish_Locate_Activity.this);

    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);
        searchView.setFocusableInTouchMode(true);

        // Expands the field immediately; the clearFocus call after the listener is set keeps the
        // keyboard closed on entry.
        searchView.onActionViewExpanded();
        searchView.setIconifiedByDefault(true);
        searchView.setSubmitButtonEnabled(false);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            //查询按钮被提交的时候
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting runs the same handling as typing.
                onQueryTextChange(s);
                return false;
            }

            //查询文本发送变化的时候
            @Override
            public boolean onQueryTextChange(String s) {
                // Non-empty text starts an asynchronous tips query limited to the given city, and
                // offers to create an entry named after the text at the map center. Empty text
                // goes back to the nearby list by reverse geocoding the center, unless "no
                // location" mode is on.
                if (!TextUtils.isEmpty(s)) {
                    InputtipsQuery inputquery = new InputtipsQuery(s, "北京");
                    Inputtips inputTips = new Inputtips(MS_Publish_Locate_Activity.this.context, inputquery);
                    inputTips.setInputtipsListener(new Inputtips.InputtipsListener() {
                        @Override
                        public void onGetInputtips(List<Tip> list, int rCode) {
                            // 1000 is treated as success; any other code is shown in a toast and
                            // the list is left as it was.
                            if (rCode == 1000) {// 正确返回
                                _set_text_resoult(list);
                            } else {
                                Toast.makeText(MS_Publish_Locate_Activity.this.context, "错误码 :" + rCode, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    inputTips.requestInputtipsAsyn();

                    create_by_search_btn.setVisibility(View.VISIBLE);
                    create_by_search_text.setText("根据当前位置创建 \"" + s + "\"");
                } else {
                    if (!is_un_use_location)
                        _search_by_coord(amap.getCameraPosition());
                    create_by_search_btn.setVisibility(View.GONE);
                    create_by_search_text.setText("根据当前位置创建 ");
                }
                return true;
            }
        });
        searchView.clearFocus();

        amap = mapView.getMap();

        // The device location stays off unless there is no starting point and no photo with
        // coordinates, or until locate_me turns it on.
        amap.setMyLocationEnabled(false);

        photo_markers = new ArrayList<>();
        ArrayList<MS_PublishFile> files = list;

        // Records whether any photo carries coordinates. Markers are added in the thumbnail
        // callback, so photo_markers can keep filling after setData returns.
        Boolean has = false;
        if (files.size() > 0) {
            for (MS_PublishFile file : files) {
                if (file.isHasCoord()) {
                    has = true;

                    MarkerOptions ann = new MarkerOptions();
                    ann.position(new LatLng(file.lat, file.lon));
                    ann.infoWindowEnable(false);
                    ann.draggable(false);

                    // The icon size is 30dp converted to pixels for this screen.
                    MS_map_blog.img_2_icon(file.getThumb_path(), Utils.dip2px(context, 30), new MS_map_blog.OKK() {
                        @Override
                        public void ok(Bitmap bitmap) {
                            ann.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                            Marker marker = amap.addMarker(ann);
                            photo_markers.add(marker);
                        }
                    });
                }
            }
            use_photo_text.setVisibility(has ? View.VISIBLE : View.GONE);
        }

        // Starting point priority is the intent point, then the first photo with coordinates, then
        // the device location. Example: lat 39.9 and lon 116.4 give a sum of about 15147, far
        // above 0.0001, so the map animates there. lat and lon both 0 give 0 and fall through.
        if (lon * lon + lat * lat > .0001) {
            // Makes the stop after this animation run a reverse geocode, so the list fills on
            // entry.
            isMapMoved = true;
            _located_to_tag(new LatLng(lat, lon));
        } else if (has) {
            change_photo_coord();
        } else {
            amap.setMyLocationEnabled(true);
        }

        Bitmap bMap = BitmapFactory.decodeResource(getResources(), R.mipmap.world_icons_coordinate_def);
        MyLocationStyle myLocationStyle = new MyLocationStyle()
                .myLocationType(1)
                .myLocationIcon(BitmapDescriptorFactory.fromBitmap(bMap))
                .radiusFillColor(Color.TRANSPARENT)
                .strokeColor(Color.TRANSPARENT);
        amap.setMyLocationStyle(myLocationStyle);
        amap.getUiSettings().setZoomControlsEnabled(false);

        // Pinch zoom keeps the center fixed, so the center pin stays on the chosen point while
        // scaling.
        amap.getUiSettings().setGestureScaleByMapCenter(true);
        amap.getUiSettings().setRotateGesturesEnabled(false);
        amap.getUiSettings().setTiltGesturesEnabled(false);

        amap.setOnMapTouchListener(new AMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent motionEvent) {
                // Only a drag counts as a move; a plain tap neither shows the pin nor triggers a
                // query.
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {//滑动地图
                    isMapMoved = true;
                    move_status();
                }
            }
        });

        amap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // lon and lat follow every stop, even when no query runs, so commit always returns
                // the visible center.
                lon = cameraPosition.target.longitude;
                lat = cameraPosition.target.latitude;
                //地图停止时再查询
                if (isMapMoved) {
                    isMapMoved = false;
                    _search_by_coord(amap.getCameraPosition());
                }
            }
        });

        amap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // This does not set isMapMoved, so the stop after the animation geocodes only if a
                // flag was already pending. Returning false lets the map's default marker handling
                // run as well.
                _located_to_tag(marker.getPosition());

                ann.setVisibility(View.GONE);
                use_photo_text.setText("使用照片位置");
                return false;
            }
        });


        geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                // Only a successful result with an address replaces the list; failures keep the
                // previous rows and selection.
                if (rCode == 1000) {
                    if (result != null && result.getRegeocodeAddress() != null
                            && result.getRegeocodeAddress() != null) {
                        _set_coord_resoult(result.getRegeocodeAddress().getPois());
                    }
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

            }
        });


        adapter = new SerachAdapter();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Selects the row, copying its name and address into the result, then animates to
                // zoom 15. isMapMoved is left unchanged, so unless a flag is pending, the stop
                // after this animation keeps the list and selection.
                Map<String, Object> map = serach_reslut.get(i);
                selete(map);
                LatLng latLng = new LatLng((Double) map.get("lat"), (Double) map.get("lon"));
                amap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(latLng, 15)));
                move_status();
            }
        });

        listView.setAdapter(adapter);

    }

    /**
     * Single selection: every row loses its checked key before the given row gets it. A null
     * argument only clears the marks and leaves build and address as they were.
     */
    private void selete(Map<String, Object> map) {
        for (Map<String, Object> m : serach_reslut) {
            m.remove("checked");
        }
        if (map != null) {
            map.put("checked", true);
            build = map.get("build").toString();
            address = map.get("address").toString();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the list from the returned places and selects the first one, so build and address
     * follow the nearest listed place after each query. An empty result empties the list but keeps
     * the old build and address.
     */
    private void _set_coord_resoult(List<PoiItem> resoults) {

        serach_reslut.clear();

        // Placeholder only; each loop pass creates a fresh map so rows never share state.
        Map<String, Object> item = new HashMap<>();

        for (PoiItem poiItem : resoults) {
            item = new HashMap<>();
            item.put("build", poiItem.getTitle());
            item.put("address", poiItem.getSnippet());
            item.put("lon", poiItem.getLatLonPoint().getLongitude());
            item.put("lat", poiItem.getLatLonPoint().getLatitude());
            serach_reslut.add(item);
        }

        if (serach_reslut.size() > 0) {
            selete(serach_reslut.get(0));
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Tips without a point are skipped, because each row needs coordinates. Nothing is selected
     * here, so build and address change only when a row is tapped.
     */
    private void _set_text_resoult(List<Tip> resoults) {


        serach_reslut.clear();
        Map<String, Object> item = new HashMap<>();
        for (Tip tip : resoults) {
            if (tip.getPoint() == null) {
                continue;
            }
            item = new HashMap<>();
            item.put("build", tip.getName());
            item.put("address", tip.getAddress());
            item.put("lon", tip.getPoint().getLongitude());
            item.put("lat", tip.getPoint().getLatitude());
            serach_reslut.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    private void _located_to_tag(LatLng latlon) {
        // With no point given, the code falls back to the device location; the current zoom is
        // kept in both cases.
        if (latlon == null) {
            Location location = amap.getMyLocation();
            latlon = new LatLng(location.getLatitude(), location.getLongitude());
        }
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(latlon, amap.getCameraPosition().zoom));//zoom地图缩放
        amap.animateCamera(cameraUpdate);
    }

    private void _search_by_coord(CameraPosition cameraPosition) {
        // Asynchronous reverse geocode of the given center with radius 1000 and the "autonavi"
        // coordinate type; results arrive in onRegeocodeSearched.
        geocoderSearch.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(cameraPosition.target.latitude, cameraPosition.target.longitude), 1000, "autonavi"));
    }


    @Override
    protected void onResume() {
        super.onResume();
        // MapView must receive each host lifecycle event to pause, resume, save and release its
        // rendering state.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * Toggles between normal and satellite; the button image switches each time the map type
     * changes.
     */
    private void change_map_style() {
        if (amap.getMapType() == AMap.MAP_TYPE_NORMAL) {
            change_map_style.setImageResource(R.mipmap.world_default);
            amap.setMapType(AMap.MAP_TYPE_SATELLITE);
        } else {
            change_map_style.setImageResource(R.mipmap.world_moon);
            amap.setMapType(AMap.MAP_TYPE_NORMAL);
        }
    }

    private void change_photo_coord() {
        if (list == null || list.size() == 0) {
            return;
        }
        // The index wraps to 0 once past the end, so repeated taps cycle through photos that have
        // coordinates. If none has one, the loop checks each photo once and stops.
        photo_select_id = photo_select_id < list.size() ? photo_select_id : 0;
        for (int tried = 0; tried < list.size(); tried++) {
            // Example with three photos where only index 1 has coordinates and photo_select_id is
            // 0. Index 0 fails, so the id becomes 1. Index 1 matches, so the id becomes 2, the
            // label shows 2 and the camera moves. On the next tap, 2 fails, wraps to 0, which
            // fails, then 1 matches again.
            MS_PublishFile file = (MS_PublishFile) list.get(photo_select_id);
            if (file.isHasCoord()) {
                ann.setVisibility(View.GONE);
                for (Marker marker : photo_markers) {
                    marker.setVisible(true);
                }
                // Incrementing before building the label makes the label the 1-based position of
                // the chosen photo.
                photo_select_id++;
                use_photo_text.setText("使用照片位置" + (photo_select_id));
                _located_to_tag(new LatLng(file.lat, file.lon));
                // Set so the stop after this animation reverse-geocodes the photo's position.
                isMapMoved = true;
                break;
            }
            photo_select_id = (photo_select_id + 1) % list.size();
        }
    }

    /**
     * Returns to free picking. The pin and controls are shown, the photo button and markers reset,
     * and "no location" mode is cleared. Nothing here re-queries; the caller's camera stop does
     * that.
     */
    private void move_status() {
        ann.setVisibility(View.VISIBLE);
        change_map_style.setVisibility(View.VISIBLE);
        locate_me.setVisibility(View.VISIBLE);
        use_photo_text.setVisibility(has_photo_coord() ? View.VISIBLE : View.GONE);
        use_photo_text.setText("使用照片位置");
        is_un_use_location = false;
        un_user_location.setSelected(is_un_use_location);

        for (Marker marker : photo_markers) {
            marker.setVisible(false);
        }
    }

    /**
     * Scans every photo; an empty list gives false.
     */
    private boolean has_photo_coord() {
        for (Object o : list) {
            if (((MS_PublishFile) o).isHasCoord()) return true;
        }
        return false;
    }

    /**
     * Turning on the device location and reading it right away can return null before a fix
     * arrives; the method then does nothing, and a later tap is needed. Otherwise it moves to zoom
     * 15 with no tilt or rotation.
     */
    private void locate_me() {
        amap.setMyLocationEnabled(true);
        Location location = amap.getMyLocation();
        if (location == null) return;
        move_status();

        LatLng target = new LatLng(location.getLatitude(), location.getLongitude());
        final CameraPosition targetCamera = new CameraPosition(target, 15, 0, 0);
        amap.animateCamera(CameraUpdateFactory.newCameraPosition(targetCamera));
    }

    /**
     * When switched on, the empty query reaches onQueryTextChange with the flag already set, so no
     * reverse geocode refills the list. The point and names are cleared, so commit returns 0,0 and
     * null. A later drag calls move_status, which leaves this mode.
     */
    private void un_user_location(boolean selected) {
        un_user_location.setSelected(selected);
        if (selected) {
            searchView.setQuery("", true);
            serach_reslut.clear();
            adapter.notifyDataSetChanged();

            lon = 0;
            lat = 0;
            build = null;
            address = null;
            ann.setVisibility(View.GONE);
            change_map_style.setVisibility(View.GONE);
            locate_me.setVisibility(View.GONE);
            use_photo_text.setVisibility(View.GONE);

            for (Marker marker : photo_markers) {
                marker.setVisible(false);
            }
        } else {
            ann.setVisibility(View.VISIBLE);
            change_map_style.setVisibility(View.VISIBLE);
            locate_me.setVisibility(View.VISIBLE);
            use_photo_text.setVisibility(has_photo_coord() ? View.VISIBLE : View.GONE);

            // Switching off re-reads the center and queries it, so the list and selection fill
            // again without a map move.
            lon = amap.getCameraPosition().target.longitude;
            lat = amap.getCameraPosition().target.latitude;
            _search_by_coord(amap.getCameraPosition());
        }
    }

    private void create_by_search() {
        // The flag is set while the box is cleared, so the empty-text path skips the reverse
        // geocode that would replace the list. It is then reset to its normal off state.
        String query = searchView.getQuery().toString();
        is_un_use_location = true;
        searchView.setQuery(null, false);
        is_un_use_location = false;

        // The custom row uses the typed text as its name, an empty address and the current center,
        // and goes first in the list, selected.
        Map<String, Object> map = new HashMap<>();
        map.put("build", query);
        map.put("address", "");
        map.put("lon", amap.getCameraPosition().target.longitude);
        map.put("lat", amap.getCameraPosition().target.latitude);

        serach_reslut.add(0, map);
        selete(map);
        create_by_search_btn.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }


    /**
     * Reads serach_reslut directly, so callers must notify after each change. getView inflates a
     * new view on every call instead of reusing the recycled one.
     */
    class SerachAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return serach_reslut.size();
        }

        @Override
        public Object getItem(int i) {
            return serach_reslut.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Map<String, Object> item = serach_reslut.get(i);

            view = LayoutInflater.from(context).inflate(R.layout.ms_serach_list_item, null);

            TextView title = view.findViewById(R.id.ms_serach_item_title);
            TextView subTitle = view.findViewById(R.id.ms_serach_item_subtitle);
            ImageView check = view.findViewById(R.id.ms_serach_item_check_btn);
            ImageView icon = view.findViewById(R.id.ms_serach_item_icon);

            title.setText(item.get("build") + "");
            subTitle.setText(item.get("address") + "");

            // Only the presence of the checked key matters; selete removes it instead of storing
            // false.
            if (item.get("checked") != null) {
                check.setSelected(true);
                title.setTextColor(0xFF23A5E6);
            } else {
                check.setSelected(false);
                title.setTextColor(0xFF555555);
            }
            // An icon value must be a drawable resource id; without one, the image is cleared with
            // resource 0.
            if (item.get("icon") != null) {
                icon.setImageResource((int) item.get("icon"));
            } else {
                icon.setImageResource(0);
            }

            return view;
        }
    }

}
