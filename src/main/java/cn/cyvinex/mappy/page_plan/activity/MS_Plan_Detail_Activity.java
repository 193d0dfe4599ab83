/*
 * Shows one travel plan. It fetches the plan by the "identifier" intent extra, sorts its items by
 * at_index, draws them on an AMap map as markers joined by a polyline, and lists them as cards in
 * a stacked RecyclerView. The cards and the map stay in step: moving the stack selects the marker
 * at the same index and moves the camera, and tapping a marker scrolls the stack to the index
 * stored in that marker's title. The plan field and showMarkers are shared by the adapter, the map
 * and the scroll handler, and all three use the same item order. The MapView is fed the activity's
 * lifecycle callbacks, and returning from the edit screen with RESULT_OK reloads the plan.
 */
package cn.cyvinex.mappy.page_plan.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Plan;
import cn.cyvinex.mappy.models.MS_PlanItem;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.page_plan.dialog.MS_Plan_DetailInfo_Dailog;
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
import com.google.gson.Gson;
import com.google.gson.JsonObject;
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

public class MS_Plan_Detail_Activity extends MS_BaseActivity {

   private MS_TitleBar titleBar;
   private RoundedImageView img_details;
   private TextView trip_single_details;
   private RecyclerView mRecyclerView;
   private RecyclerAdapter adapter;
   private MapView mapView;
   private AMap aMap;
   /**
    * Index i holds the marker for plan.items.get(i) after sorting; scroll_moving and the marker
    * click listener depend on that matching order.
    */
   private List<Marker> showMarkers = new ArrayList<>();
   /**
    * Replaced as a whole when a download succeeds; the adapter, the info dialog and the map code
    * all read whatever object this field holds at the time.
    */
   private MS_Plan plan = new MS_Plan();
   private StackLayoutManager stackLayoutManager;


    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_circle_map_activity);
        titleBar = new MS_TitleBar(this).hiden_right_btn();

        img_details = $(R.id.img_details);
        trip_single_details = $(R.id.trip_single_details);
        mRecyclerView = $(R.id.trip_recycler);

        mapView = $(R.id.trip_map);
        // The MapView gets onCreate with the saved state here, before init_map calls getMap and
        // before the lifecycle forwarding below.
        mapView.onCreate(savedInstanceState);

    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);

        stackLayoutManager = new StackLayoutManager(this);
        // Only onMoveing does work: each position change the stack reports updates the remark
        // text, the selected marker and the camera. onMoved is left empty.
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
        mRecyclerView.addItemDecoration(new RecyclerViewSpacesItemDecoration(-50,0,-50,0));
        adapter = new RecyclerAdapter();
        mRecyclerView.setAdapter(adapter);
        // The dialog takes the plan held when the image is clicked, so after the download it shows
        // the downloaded plan, not the initial empty one.
        img_details.setOnClickListener(view ->new MS_Plan_DetailInfo_Dailog(MS_Plan_Detail_Activity.this,plan).show());

        // The map and its listeners are set up before the download starts, because the download
        // callback draws onto aMap.
        init_map();

        download_data();
    }



    private void init_map(){
        aMap = mapView.getMap();
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                String title = marker.getTitle();
                selectMaker(marker);
                stackLayoutManager.smoothScrollToPosition(Integer.valueOf(title),null);

                return true;
            }
        });
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on empty map clears the selection: selectMaker with null only resets every
                // icon to its default.
                selectMaker(null);
            }
        });
        // Moves the map's center point to the middle of the area above the card list. For example,
        // with a 2000 px tall screen, 600 px for 200 dp and a 100 px bar, y = (2000 - 600 - 100) /
        // 2 = 650.
        aMap.setPointToCenter(ScreenUtil.getScreenWidth(this)/2,(ScreenUtil.getScreenHeight(this) - ScreenUtil.dip2px(this,200)-MS_TitleBar.BAR_HEIGHT)/2);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setGestureScaleByMapCenter(true);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.getUiSettings().setTiltGesturesEnabled(false);
    }

    private void download_data(){
        String plan_identifier = getIntent().getStringExtra("identifier");
        // Without an identifier nothing is requested, and the screen stays on the empty initial
        // plan.
        if(plan_identifier == null){return;}
        MS_Server.ser.get_plan_tag(MS_User.mstoken(),plan_identifier)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if(Utils.success(response)){
                            JsonObject result = response.body();
                            // The plan is read from the "ms_content" member. Gson yields null when
                            // that member is absent, and the check below covers that case.
                            plan = new Gson().fromJson(result.get("ms_content"),MS_Plan.class);
                            if(plan != null){
                                adapter.notifyDataSetChanged();
                                titleBar.set_title_text(plan.title);
                                    // The edit button appears only when the plan's owner
                                    // identifier equals the signed-in user's. Its request code 501
                                    // matches UPDATE_BACK_CODE, so a successful edit triggers a
                                    // reload.
                                    if(plan.user.identifier != null
                                            && MS_User.currend_user != null
                                            && MS_User.currend_user.identifier != null
                                            && plan.user.identifier.equals(MS_User.currend_user.identifier)){
                                        titleBar.set_commit_btn_img(R.mipmap.nav_icon_edit_def)
                                                .set_commit_ntn_lisener((V)->{
                                            startActivityForResult(new Intent(context,MS_Plan_Edit_Activity.class)
                                                    .putExtra("identifier",plan.identifier),501);
                                    });
                                    }
                                // title_page is a path that is appended to the site host; an empty
                                // or null path leaves the header image unchanged.
                                if(plan.title_page != null && plan.title_page.length()>0){
                                    Glide.with(context).load("https://www.trip-planner.example" + plan.title_page).into(img_details);
                                }

                                // Sorts by ascending at_index, so at_index values 3, 1, 2 become
                                // 1, 2, 3. This runs before set_data_into_map so that marker
                                // titles, the polyline and the card positions all follow the same
                                // order.
                                Collections.sort(plan.items, new Comparator<MS_PlanItem>() {
                                    @Override
                                    public int compare(MS_PlanItem o1, MS_PlanItem o2) {
                                        return o1.at_index > o2.at_index?1:(o1.at_index < o2.at_index?-1:0);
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

    private void set_data_into_map(){
        List<LatLng> latlngs = new ArrayList<>();

        CameraUpdate cameraUpdate;
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for(int i = 0;i < plan.items.size(); i++){
            // Each item adds one point, used both for the polyline and for the bounds the camera
            // fits.
            LatLng latLng = new LatLng(Double.parseDouble(plan.items.get(i).lat+""),
                    Double.parseDouble(plan.items.get(i).lon+""));
            latlngs.add(latLng);
            boundsBuilder.include(latLng);
        }

        // Padding is 65 dp on the left and right, 100 dp at the top, and the card list's height at
        // the bottom, so the whole route fits above the cards.
        cameraUpdate = CameraUpdateFactory.newLatLngBoundsRect(boundsBuilder.build(), Utils.dip2px(context,65),
                Utils.dip2px(context,65),Utils.dip2px(context,100),
                mRecyclerView.getHeight());

        aMap.animateCamera(cameraUpdate);

        // Removes the markers and line from an earlier load so a reload after editing does not
        // draw duplicates; addTripMarker then rebuilds showMarkers.
        aMap.clear();

        addTripMarker(plan.items);
        // The style file arrives asynchronously and is applied whenever it lands, possibly after
        // the markers and line are already drawn. The raw bytes are also kept in plan.mapstyle.
        if(plan.map_style_url_android != null && plan.map_style_url_android.length() > 0){
            MS_Server.ser.downloadFileWithDynamicUrlSync("https://www.trip-planner.example" + plan.map_style_url_android)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if(response.code() < 400){
                                try {
                                    plan.mapstyle = response.body().source().readByteArray();
                                    aMap.setCustomMapStyle(new CustomMapStyleOptions().setEnable(true).setStyleData(plan.mapstyle));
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

        // The width is given in dp and converted to px. A color of 0 is passed unchanged. A color
        // whose alpha byte is zero is made opaque, so 0x3366CC becomes 0xFF3366CC, while
        // 0x803366CC keeps its own alpha.
        aMap.addPolyline(new PolylineOptions().addAll(latlngs)
                .width(Utils.dip2px(MS_Plan_Detail_Activity.this,plan.lineWidth))
                .color(plan.color == 0?0:((plan.color >>> 24) == 0 ? plan.color | 0xFF000000 : plan.color)));
    }

    private void addTripMarker(List<MS_PlanItem> placeList) {
        // A new list replaces the old one, so the list holds only the markers drawn by this call.
        showMarkers = new ArrayList<>();
        for (int i = 0; i < placeList.size(); i++) {
            MS_PlanItem place = placeList.get(i);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(place.lat, place.lon));
            markerOptions.draggable(false);
            // The index is stored as the title so a marker click can map back to a card position,
            // and the item is attached as the marker object so its icons can be looked up later.
            markerOptions.title(String.valueOf(i));
            markerOptions.icon(BitmapDescriptorFactory
                    .fromResource(place.get_icon_def()));
            // Centers the icon on the coordinate, not at its bottom edge.
            markerOptions.anchor(0.5f,0.5f);
            markerOptions.infoWindowEnable(false);
            markerOptions.perspective(true);
            Marker marker = aMap.addMarker(markerOptions);
            marker.setObject(place);
            showMarkers.add(marker);
        }
    }

    /**
     * Resets every marker to its default icon, then gives the passed marker its selected icon and
     * raises it above the others. Because of the reset, at most one marker shows as selected.
     */
    private void selectMaker(Marker marker) {


        for (int i = 0; i < showMarkers.size(); i++) {
            Marker marker1 = showMarkers.get(i);
            marker1.setIcon(BitmapDescriptorFactory.fromResource(
                    ((MS_PlanItem)marker1.getObject()).get_icon_def()));
        }
        if (marker != null) {
            marker.setIcon(BitmapDescriptorFactory.fromResource(
                    ((MS_PlanItem)marker.getObject()).get_icon_sel()));
            marker.setToTop();
        }
    }

    /**
     * Holds the marker selected on the previous scroll step, so the camera can frame the move from
     * it to the current one.
     */
    private Marker lastOne;

    private void scroll_moving(int t){
        String text = plan.items.get(t).remark;
        // An empty or null remark hides the bubble by removing its text and background.
        if(text != null && text.length() > 0){
            trip_single_details.setText(plan.items.get(t).remark);
            trip_single_details.setBackgroundResource(R.drawable.comment_itemback);
            trip_single_details.setTextColor(Color.BLACK);
            trip_single_details.setShadowLayer(0,0,0,Color.TRANSPARENT);
        }else {
            trip_single_details.setText("");
            trip_single_details.setBackgroundResource(0);
        }
        // On the first call there is no previous marker, so the current one is used and the camera
        // simply pans to it.
        if(lastOne==null){
            lastOne = showMarkers.get(t);
        }
        selectMaker(showMarkers.get(t));

        LatLng last = lastOne.getPosition();
        LatLng current = showMarkers.get(t).getPosition();
        // This branch also covers two consecutive items at the same coordinates, where a bounds
        // fit would have no extent.
        if(current.equals(last)){
            aMap.animateCamera(CameraUpdateFactory.newLatLng(showMarkers.get(t).getPosition()));
        }else {
            // Mirrors the previous point through the current one: current + (current - last). For
            // example, last (30.0, 120.0) and current (30.2, 120.1) give (30.4, 120.2). Fitting
            // the bounds of last and this point therefore puts the current marker at their center.
            LatLng new_latlng = new LatLng(current.latitude+current.latitude-last.latitude,
                    current.longitude+current.longitude-last.longitude);
            LatLngBounds.Builder boundsBuilder = LatLngBounds.builder().include(new_latlng);
            boundsBuilder.include(lastOne.getPosition());
            int padding = Utils.dip2px(context,60);
            // Uses 60 dp padding on three sides. The bottom gets 1.5 times that plus the card list
            // height, which keeps the framed area clear of the cards.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBoundsRect(boundsBuilder.build(), padding, padding,
                    padding, (int)(padding * 1.5 + mRecyclerView.getHeight()));
            aMap.animateCamera(cameraUpdate);
        }
        lastOne = showMarkers.get(t);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return with request code UPDATE_BACK_CODE re-fetches the plan, which
        // redraws the map and the list.
        if(resultCode == RESULT_OK){
            switch (requestCode){
                case UPDATE_BACK_CODE:
                    download_data();
                break;
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AMap's MapView needs the host's resume, pause, save and destroy calls forwarded, as
        // these overrides do.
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
     * Must equal the literal 501 passed to startActivityForResult for the edit screen.
     */
    private final int UPDATE_BACK_CODE = 501;

    /**
     * Has no list of its own. It reads plan.items live, so a card position is the same index as
     * the marker with that title.
     */
    class RecyclerAdapter extends RecyclerView.Adapter{
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            holder = new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ms_plan_detail_scroll_item, parent, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MS_PlanItem item = plan.items.get(position);
            BaseViewHolder holder_back = (BaseViewHolder)holder;
            // Items without a preview URL show a local placeholder chosen by the item; otherwise
            // the path is loaded from the site host.
            if(item.preview.p_url == null){
                holder_back.image.setImageResource(item.get_place_holder());
            }else {
                Glide.with(context)
                        .load("https://www.trip-planner.example" + item.preview.p_url)
                        .into(holder_back.image);
            }
            holder_back.address_text.setText(item.build);
            holder_back.time_text.setText("Day "+item.at_day);
            // Tapping a card's image opens the item detail screen, passing the item's fields in
            // one bundle under "item_params".
            holder_back.image.setOnClickListener(v->{
                Bundle bundle = new Bundle();
                bundle.putDouble("lon",item.lon);
                bundle.putDouble("lat",item.lat);
                bundle.putString("build",item.build);
                bundle.putString("address",item.address);
                bundle.putString("remark",item.remark);
                bundle.putString("quote",item.quote);
                bundle.putString("icon_id",item.icon_id);

                startActivity(new Intent(context, MS_Plan_Item_Detail_Activity.class)
                        .putExtra("item_params",bundle));
            });
        }

        @Override
        public int getItemCount() {
            // The count comes from whichever plan is current, so it changes only after the field
            // is replaced and notifyDataSetChanged is called.
            return plan.items.size();
        }

        class BaseViewHolder extends RecyclerView.ViewHolder{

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
}
