/*
 * Base for bottom-sheet dialogs that edit a travel (an MS_Publish) and preview it on an embedded
 * AMap. A subclass inflates a layout and passes it to setContentView, which stores rootView and
 * wires swipe-down dismissal. It then calls inti_map with a container and afterwards update_map,
 * which redraws markers, a polyline and the map style from the travel's fields. Edits are written
 * straight into the shared travel object, so the caller sees them after the dialog closes. When
 * asked to, dismiss captures the map to a JPEG that replaces the travel's file list, and only then
 * destroys the map view and closes the dialog.
 */
package cn.cyvinex.mappy.page_create.create_dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.utils.ScreenUtil;
import cn.cyvinex.mappy.utils.StatusBarUtils;
import cn.cyvinex.mappy.utils.Utils;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract  class  MS_Travel_Creator_Base_Dialog extends  Dialog
{
    protected View rootView;
    protected AMap aMap;
    protected TextureMapView mapView;
    protected Activity activity;
    /**
     * The travel being edited. update_map reads it, and subclasses and dismiss write to it.
     */
    protected MS_Publish travel;
    /**
     * When true, dismiss waits for a map screenshot and stores it as the travel's only file before
     * closing.
     */
    protected boolean is_need_update_title_page;
    public MS_Travel_Creator_Base_Dialog(Activity context, MS_Publish travel,boolean is_need_update_title_page)
    {
        super(context, R.style.ActionSheetDialogStyle);
        this.activity = context;
        this.travel = travel;
        this.is_need_update_title_page = is_need_update_title_page;

    }
    /**
     * On API 19 and above, the status bar is made translucent with a white, light-mode bar on the
     * host activity. The window is then sized by setViewLocation.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Utils.getAndroidSDKVersion()>=19)
        {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            StatusBarUtils.setStatusBarColor(activity , R.color.white);
            StatusBarUtils.StatusBarLightMode(activity);
        }
        //设置dialog的位置和宽高等属性
        setViewLocation();


    }

    /**
     * Keeps the view as rootView, which subclasses query for children, so this must run before any
     * rootView lookup. The listener treats a gesture whose final Y is more than 25 px below its
     * ACTION_DOWN Y as a swipe down and dismisses; e.g. down at 100 and last move at 130 gives 30
     * > 25. Upward swipes do nothing. Returning true consumes every touch on the root view.
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.rootView = view;
        this.rootView.setOnTouchListener(new View.OnTouchListener() {

            float mCurPosX, mCurPosY, mPosX, mPosY, max_dis = 25;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mPosX = event.getX();
                        mPosY = event.getY();
                        mCurPosX = mPosX;
                        mCurPosY = mPosY;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // mCurPosY holds the last ACTION_MOVE point. If no move arrived it still
                        // equals the down point, so a plain tap gives 0 and never dismisses.
                        if (mCurPosY - mPosY > 0
                                && (Math.abs(mCurPosY - mPosY) > max_dis)) {
                            //向下滑动
                            MS_Travel_Creator_Base_Dialog.this.dismiss();

                        } else if (mCurPosY - mPosY < 0
                                && (Math.abs(mCurPosY - mPosY) > max_dis)) {
                            //向上滑动
                        }
                        break;
                }
                return true;
            }
        });

    }

    /**
     * Requires inti_map to have run, since both branches use aMap and mapView. In the screenshot
     * branch the real dismissal happens only inside the callback, after the JPEG is written, and
     * the map is destroyed only after the capture.
     */
    @Override
    public void dismiss() {
        if(is_need_update_title_page)
        {
            aMap.getMapScreenShot(new  AMap.OnMapScreenShotListener(){
                @Override
                public void onMapScreenShot(Bitmap bitmap,int i) {
                }
                @Override
                public void onMapScreenShot(Bitmap bitmap) {
                    try {
                     String path =Utils.getDiskCacheDir(activity) +"/titlepage.jpg";
                        // Any earlier capture is deleted, so the fixed name titlepage.jpg holds
                        // only this one.
                        new File(path).delete();
                        FileOutputStream out = new  FileOutputStream(path);
                        try {
                            bitmap.compress(Bitmap.CompressFormat. JPEG, 100, out);
                            out.flush();
                        } finally {
                            out.close();
                        }
                        // The list is replaced, not appended to, so travel.files ends up holding
                        // just this screenshot. On a write failure the list is left as it was and
                        // the dialog still closes.
                        travel.files.clear();
                        travel.files.add(path);

                    } catch (  FileNotFoundException e ) {
                        e.printStackTrace();
                    } catch  (IOException e){
                        e.printStackTrace();

                    }
                    // Clearing aMap makes later update_map calls and pending style downloads see
                    // null and skip the destroyed map.
                    aMap = null;
                    mapView.onDestroy();
                    MS_Travel_Creator_Base_Dialog.super.dismiss();
                }
            });
        }
        else {
            aMap = null;
            mapView.onDestroy();
            super.dismiss();
        }

    }
    /**
     * Creates the TextureMapView once and reuses it. The container's height is set to 45% of
     * screen width (e.g. 1080 px wide gives 486 px), and the map fills it. savedInstanceState is
     * forwarded to mapView.onCreate, as the map view lifecycle requires. The AMap is fetched and
     * configured only the first time: no location button, no zoom controls, and no scrolling,
     * rotating or tilting.
     */
    protected  void inti_map(RelativeLayout map_view, Bundle savedInstanceState)
    {
        if(mapView == null)
        {
            mapView = new TextureMapView(activity);
            ViewGroup.LayoutParams params = map_view.getLayoutParams();
            params.height = (int) (ScreenUtil.getScreenWidth(activity) * 0.45);
            mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            mapView.onCreate(savedInstanceState);
        }
        map_view.addView(mapView);
        if (aMap == null) {
            aMap = mapView.getMap();
            UiSettings settings = aMap.getUiSettings();
            settings.setMyLocationButtonEnabled(false);//设置默认定位按钮是否显示
            settings.setLogoPosition(1);
            settings.setScrollGesturesEnabled(false);
            settings.setZoomControlsEnabled(false);
            // Pinch zoom stays enabled but scales around the map centre.
            settings.setGestureScaleByMapCenter(true);
            settings.setRotateGesturesEnabled(false);
            settings.setTiltGesturesEnabled(false);

        }

    }
    /**
     * Redraws the whole preview from travel and can be called repeatedly, since it first clears
     * all overlays. It returns early while aMap is null, that is, before inti_map or after
     * dismiss.
     */
    protected   void  update_map()
    {
        if(aMap == null )
        {
            return;
        }
        aMap.clear();
        // Cached style bytes are used first. Otherwise the style file is fetched asynchronously,
        // and once it is stored in travel.mapstyle, later calls use it without downloading.
        if(travel.mapstyle != null && travel.mapstyle.length > 0)
        aMap.setCustomMapStyle((new CustomMapStyleOptions()).setEnable(true).setStyleData(travel.mapstyle));
        else
        {
            if( travel.map_style_url_android != null && travel.map_style_url_android.length() > 0 )
            {
                Call<ResponseBody> call = MS_Server.ser.downloadFileWithDynamicUrlSync("https://www.mapstyle.example" +  travel.map_style_url_android);
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody>response) {
                        // Any status below 400 counts as success. Error codes and network failures
                        // leave the map on its current style.
                        if (response.code() < 400) {
                            try {
                                travel.mapstyle = response.body().source().readByteArray();
                                // the dialog may have been dismissed while downloading
                                if (aMap != null) {
                                    aMap.setCustomMapStyle((new CustomMapStyleOptions()).setEnable(true).setStyleData(travel.mapstyle));
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                response.body().close();
                            }
                        }

                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                    }

                });
            }
        }


        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        BitmapDescriptor icon =  BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getContext().getResources(),R.mipmap.world_icons_momebts_def));
        // icon_key must be non-null. Only these two exact keys pick another bitmap; any other key
        // keeps the default icon.
        if(travel.icon_key.equals("world_icons_Momebts1"))
        {
            icon =  BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getContext().getResources(),R.mipmap.world_icons_momebts1_def));
        }
        if(travel.icon_key.equals("world_icons_Momebts2"))
        {
            icon =  BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getContext().getResources(),R.mipmap.world_icons_momebts2_def));
        }
        // The colour string is "#" plus the hex of travel.color, at least six digits, e.g. 0x4098f9
        // gives "#4098f9" and 0x00008b "#00008b", since Color.parseColor accepts only 6 or 8.
        // Line width is travel.lineWidth in dp, converted to pixels.
        PolylineOptions options = new PolylineOptions()
                .width(Utils.dip2px(activity, travel.lineWidth))
                .color(Color.parseColor(String.format("#%06x", travel.color)));


        // Each blog adds a flat, centre-anchored marker, a point in the camera bounds and a
        // polyline vertex, so the line joins the blogs in list order.
        for (MS_Publish b  : travel.blogs) {
            MarkerOptions marker = new MarkerOptions();
            LatLng latLng = new LatLng( b.lat,b.lon );
            marker.position(latLng);
            marker.draggable(false);
            marker.setFlat(true);
            marker.anchor(.5f,.5f);
            marker.icon(icon);
            aMap.addMarker(marker);
            builder.include(latLng);
            options.add(latLng);
        }
        aMap.addPolyline(options);
        // The camera animates to fit every blog point with 80 px padding on each side.
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 80));


    }

    /**
     * Anchors the window at x 0 and sets both y and height to screen height minus status bar
     * height, with full width; e.g. 1920 − 60 gives 1860 for both. onWindowAttributesChanged
     * applies the edited params.
     */
    protected void setViewLocation() {
        Window dialogWindow = getWindow();

        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.x = 0; // 新位置X坐标
        p.y = ScreenUtil.getScreenHeight(this.activity) - ScreenUtil.getStatusBarHeight(this.activity); // 新位置Y坐标
        p.width = WindowManager.LayoutParams.FILL_PARENT; // 宽度
        p.height = p.y;
        onWindowAttributesChanged(p);
    }
}
