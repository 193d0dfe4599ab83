/*
 * Lets the user pick a place on an AMap map view and returns its coordinates, a building name and
 * an address to the caller. Start values arrive as intent extras; the camera center is kept in lon
 * and lat, while build and address follow whichever list entry is selected. Typing in the search
 * view fills the list from input tips, while dragging the map or clearing the query fills it from
 * a reverse geocode of the camera center. The list, its adapter and the selection share one list
 * of maps keyed by build, address, lon, lat and checked. Confirm returns the four current values
 * with RESULT_OK, and cancel returns RESULT_CANCELED.
 */
package cn.cyvinex.mappy.page_plan.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.utils.RoundImageView;
import cn.cyvinex.mappy.utils.SoftKeyBoardListener;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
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

public class MS_Plan_Locate_Activity extends MS_BaseActivity {

    /**
     * Longitude of the camera center, updated after every finished camera move, so the confirmed
     * result is wherever the map is centered, not only the selected entry.
     */
    private double lon;
    private double lat;
    /**
     * Name of the selected entry; selete overwrites it together with address.
     */
    private String build;
    private String address;
    private MS_TitleBar titleBar;

    @Override
    protected void initData (Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // A missing extra gives 0, and a pair of zeros counts as no start position in the
        // squared-magnitude tests in setData.
        lon = getIntent().getDoubleExtra("lon", 0);
        lat = getIntent().getDoubleExtra("lat", 0);
        build = getIntent().getStringExtra("build");
        address = getIntent().getStringExtra("address");
    }

    @Override
    protected void initView (Bundle savedInstanceState) {
        setContentView(R.layout.ms_location_selector_activity);

        // The title bar's left button cancels and its commit button confirms; both finish the
        // activity after setting the result.
        titleBar= new MS_TitleBar(this).set_left_cancel_btn().set_title_text("定位").set_commit_text("确定");
        titleBar.set_left_btn_lisener(view -> {
            setResult(RESULT_CANCELED);
            this.finish();
        });
        titleBar.set_commit_ntn_lisener(view -> {
            // The result keys match the extras read in initData, so a caller can pass the returned
            // values straight back in to reopen at the same spot.
            setResult(RESULT_OK, new Intent()
                    .putExtra("lon",lon)
                    .putExtra("lat", lat)
                    .putExtra("build", build)
                    .putExtra("address", address));
            this.finish();
        });

        mapView = $(R.id.ms_locate_map);
        // The map view must get onCreate with the saved state before its map is used, and the
        // lifecycle overrides below forward resume, pause and destroy for the same reason.
        mapView.onCreate(savedInstanceState);
        searchView = $(R.id.keyWord);
        listView = $(R.id.ms_plan_edit_item_list_view);
        list_control = $(R.id.ms_plan_edit_control_root);
        create_by_search_btn = $(view -> create_by_search(), R.id.ms_locate_create_withsearch_btn);
        create_by_search_text = $(R.id.ms_locate_create_withsearch_text);
        locate_me = $(view -> locate_me(), R.id.ms_locate_me);

        serach_reslut = new ArrayList<>();
        // The geocoder is built here, but its result listener is attached in setData, so reverse
        // lookups only deliver results after setData has run.
        geocoderSearch = new GeocodeSearch(this.getApplicationContext());

        softKeyBoardListener = new SoftKeyBoardListener(this);
        change_map_style = $(view -> change_map_style(), R.id.ms_change_map_style_btn);

    }

    @Override
    protected void onResume () {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause () {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * Toggles between normal and satellite tiles and swaps the button icon to match; amap is
     * assigned in setData, so this handler relies on that having run.
     */
    private void change_map_style () {
        if (amap.getMapType() == AMap.MAP_TYPE_NORMAL) {
            change_map_style.setImageResource(R.mipmap.world_default);
            amap.setMapType(AMap.MAP_TYPE_SATELLITE);
        } else {
            change_map_style.setImageResource(R.mipmap.world_moon);
            amap.setMapType(AMap.MAP_TYPE_NORMAL);
        }
    }

    @Override
    protected void setData (Bundle savedInstanceState) {
        super.setData(savedInstanceState);

        searchView.setFocusableInTouchMode(true);
        // Expanding the search view and then clearing its focus at the end of this block shows the
        // field open without raising the keyboard.
        searchView.onActionViewExpanded();
        searchView.setIconifiedByDefault(true);
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submit reuses the change handler, and returning false leaves the search view's
                // default submit handling in place.
                onQueryTextChange(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Non-empty text asks for input tips asynchronously; empty text falls back to a
                // reverse geocode of the map center unless create_by_search is the one clearing
                // the query.
                if (TextUtils.isEmpty(s) == false  ) {
                    InputtipsQuery inputquery = new InputtipsQuery(s, "北京");
                    Inputtips inputTips = new Inputtips(context, inputquery);
                    inputTips.setInputtipsListener(new Inputtips.InputtipsListener() {
                        @Override
                        public void onGetInputtips(List<Tip> list, int rCode) {
                            // Only result code 1000 is treated as success; any other code is shown
                            // to the user in a toast and the list is left as it was.
                            if (rCode == 1000) {
                                _set_text_resoult (list);
                            } else{
                                Toast.makeText(context, "错误码 :"+rCode,  Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    inputTips.requestInputtipsAsyn();
                    create_by_search_btn.setVisibility(View.VISIBLE);
                    create_by_search_text.setText("根据当前位置创建 \""+s+"\"");
                } else {
                    // is_clear is true only while create_by_search empties the query, which stops
                    // that programmatic clear from replacing the list it is about to extend.
                    if (is_clear == false) {
                        _search_by_coord (amap.getCameraPosition());
                        create_by_search_btn.setVisibility(View.GONE);
                        create_by_search_text.setText("根据当前位置创建 ");
                    }
                }
                return true;
            }
        });
        searchView.clearFocus();

        amap = mapView.getMap();

        // icon
        Bitmap bitmap   = BitmapFactory.decodeResource(getResources(), R.mipmap.world_icons_coordinate_def);
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        // Only show the location when a start position was passed in, otherwise locate once
        myLocationStyle.myLocationType(lon*lon + lat*lat>0.0001 ? 0 : 1);
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
        myLocationStyle.radiusFillColor(Color.TRANSPARENT);
        myLocationStyle.strokeColor(Color.TRANSPARENT);
        amap.setMyLocationStyle(myLocationStyle);
        amap.setMyLocationEnabled(true);
        amap.getUiSettings().setZoomControlsEnabled(false);
        amap.getUiSettings().setGestureScaleByMapCenter(true);
        amap.getUiSettings().setRotateGesturesEnabled(false);
        amap.getUiSettings().setTiltGesturesEnabled(false);

        // A touch-down marks the next finished camera move as user-driven, so only drags, not
        // list-driven animations, trigger a new reverse lookup.
        amap.setOnMapTouchListener(new AMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isMapMoved = true;
                }
            }
        });

        amap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition position) { }

            @Override
            public void onCameraChangeFinish(CameraPosition position) {
                // The camera target always overwrites lon and lat, even when no lookup follows.
                lon = position.target.longitude;
                lat = position.target.latitude;
                // The flag starts true, so the first camera settle after the map opens also fills
                // the list; it is reset before the request so one touch yields one lookup.
                if (isMapMoved == true) {
                    isMapMoved = false;
                    _search_by_coord (amap.getCameraPosition());
                }
            }
        });

        // The test is lon² + lat² > 0.0001, so a point is used when it lies more than 0.01 degrees
        // from (0, 0); for example, lon 116.4 and lat 39.9 give about 15140 and the camera
        // animates there, while the default 0, 0 gives 0 and leaves positioning to the location
        // layer.
        if (lon*lon + lat*lat > 0.0001) {
            isMapMoved = true;
            _located_to_tag(new LatLng(lat, lon));
        }

        geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                // A successful reverse geocode replaces the list with the nearby POIs; failures
                // leave the list untouched.
                if (rCode == 1000) {
                    if (result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress() != null) {
                        _set_coord_resoult (result.getRegeocodeAddress().getPois());
                    }
                }
            }
            @Override
            public void onGeocodeSearched(GeocodeResult result, int rCode) {}
        });

        adapter = new SerachAdapter();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                // The clicked row's position indexes straight into serach_reslut, because the
                // adapter exposes that list in order.
                Map<String, Object> data = serach_reslut.get(i);
                selete(data);
                LatLng target = new LatLng (
                        (double)data.get("lat"),
                        (double)data.get("lon")
                );
                // The animation ends in onCameraChangeFinish, which updates lon and lat to the
                // entry; isMapMoved is false here, so the list is not refetched.
                amap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(target, 15)));
            }
        });
        listView.setAdapter(adapter);
    }

    /**
     * Clears every checked mark, then marks data and copies its build and address into the result
     * fields; passing null only clears the marks.
     */
    private void selete (Map<String, Object> data) {
        for (Map<String, Object> item: serach_reslut) {
            item.remove("checked");
        }
        if (data != null) {
            data.put("checked", true);
            build =  data.get("build").toString();
            address =  data.get("address").toString();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the list from reverse-geocode POIs and selects the first one, so the result fields
     * always name the nearest place the lookup returned.
     */
    private void _set_coord_resoult (List<PoiItem> list) {
        serach_reslut.clear();
        Map<String, Object> map_data = new HashMap<>();
        for (PoiItem s: list) {
            map_data = new HashMap<>();
            map_data.put("build", s.getTitle());
            map_data.put("address", s.getSnippet());
            map_data.put("lon", s.getLatLonPoint().getLongitude());
            map_data.put("lat", s.getLatLonPoint().getLatitude());
            serach_reslut.add(map_data);
        }
        if (serach_reslut.size() > 0) {
            selete (serach_reslut.get(0));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Unlike the POI path, tip results are not auto-selected, and tips without a point are skipped
     * because each row needs lon and lat for the click handler.
     */
    private void _set_text_resoult (List<Tip> tips) {
        serach_reslut.clear();
        Map<String, Object> map_data = new HashMap<>();
        for (Tip s: tips) {
            if (s.getPoint() == null) {
                continue;
            }
            map_data = new HashMap<>();
            map_data.put("build", s.getName());
            map_data.put("address", s.getAddress());
            map_data.put("lon", s.getPoint().getLongitude());
            map_data.put("lat", s.getPoint().getLatitude());
            serach_reslut.add(map_data);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * A null target falls back to the current device location; the only caller in this class
     * passes a concrete point.
     */
    private void _located_to_tag (LatLng target) {
        if (target == null) {
            Location s = amap.getMyLocation();
            target = new LatLng(s.getLatitude(), s.getLongitude());
        }
        amap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(target, 13)));
    }

    private void _search_by_coord (CameraPosition location) {
        LatLonPoint point = new LatLonPoint(location.target.latitude, location.target.longitude);
        // Reverse-geocodes the camera center with a 1000 radius; the answer arrives in the
        // geocoder listener set in setData.
        RegeocodeQuery regeocodeQuery = new RegeocodeQuery(point, 1000, GeocodeSearch.AMAP);
        geocoderSearch.getFromLocationAsyn(regeocodeQuery);
    }

    private void locate_me () {
        Location s = amap.getMyLocation();
        // No fix yet means there is nothing to center on, so the button silently does nothing.
        if (s == null){
            return;
        }
        LatLng target = new LatLng(s.getLatitude(), s.getLongitude());
        CameraPosition position = new CameraPosition(target, 15, 0, 0);
        amap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    /**
     * Turns the typed text into a new entry at the camera center with an empty address, puts it
     * first in the list and selects it.
     */
    private void create_by_search () {
        String text = searchView.getQuery().toString();
        is_clear = true;
        // Clearing the query fires the change listener synchronously; is_clear is raised around it
        // so that callback skips the reverse lookup that would wipe the new entry.
        searchView.setQuery(null, false);
        is_clear = false;
        Map<String, Object> data = new HashMap<>();
        data.put("build", text);
        data.put("address", "");
        data.put("lon", amap.getCameraPosition().target.longitude);
        data.put("lat", amap.getCameraPosition().target.latitude);
        serach_reslut.add(0, data);
        selete(data);

        create_by_search_btn.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    private List<Map<String, Object>> serach_reslut;
    private ListView listView;
    private SearchView searchView;
    private MapView mapView;
    private AMap amap;
    private boolean is_clear;
    /**
     * Starts true so the map's first settled camera position runs a reverse lookup.
     */
    private boolean isMapMoved = true;
    private GeocodeSearch geocoderSearch;
    private SerachAdapter adapter;
    private SoftKeyBoardListener softKeyBoardListener;
    private View list_control;
    private RoundImageView change_map_style;
    private View create_by_search_btn;
    private View locate_me;
    private TextView create_by_search_text;

    /**
     * Renders serach_reslut rows; the checked key drives the check button state and title color.
     */
    class SerachAdapter extends BaseAdapter {

        @Override
        public int getCount () {
            return serach_reslut.size();
        }

        @Override
        public Object getItem (int i) {
            return serach_reslut.get(i);
        }

        @Override
        public long getItemId (int i) {
            return i;
        }

        @Override
        public View getView (final int position, View view, ViewGroup parent) {
            Map<String, Object> data = serach_reslut.get(position);
            // A fresh row is inflated on every call and the recycled view is ignored, so no state
            // leaks between rows.
            view = LayoutInflater.from(context).inflate(R.layout.ms_serach_list_item, null);

            TextView build = view.findViewById(R.id.ms_serach_item_title);
            TextView address = view.findViewById(R.id.ms_serach_item_subtitle);
            ImageView check_btn = view.findViewById(R.id.ms_serach_item_check_btn);
            ImageView icon = view.findViewById(R.id.ms_serach_item_icon);

            build.setText(""+data.get("build"));
            address.setText(""+data.get("address"));
            if (data.get("checked") != null) {
                check_btn.setSelected(true);
                build.setTextColor(-14440986);
            } else {
                check_btn.setSelected(false);
                build.setTextColor(-11184811);
            }
            // Entries without an icon key get resource 0, which leaves the icon view empty.
            if (data.get("icon") != null) {
                icon.setImageResource((int)data.get("icon"));
            } else {
                icon.setImageResource(0);
            }

            return view;
        }
    }

}
