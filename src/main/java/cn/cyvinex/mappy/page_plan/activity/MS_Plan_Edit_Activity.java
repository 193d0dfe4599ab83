/*
 * Loads one travel plan from the server by the identifier passed in the launching Intent, then
 * shows it as map markers joined by a polyline and as a list of items grouped under one header row
 * per day. The list supports long-press drag reordering, deletion, and opening an item editor,
 * while three dialogs edit the title, dates and map style. `plan` is the working copy that the
 * dialogs edit in place, `old_plan` is the snapshot from the last load or successful save, and
 * `item_list` is the flattened display list rebuilt from `plan` by `format_item_date`. After a
 * successful reorder, edit or delete the activity sets `RESULT_OK`, and returning from the item
 * editor triggers a full reload.
 */
package cn.cyvinex.mappy.page_plan.activity;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Plan;
import cn.cyvinex.mappy.models.MS_PlanItem;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.page_plan.dialog.MS_Plan_Edit_Date_Dialog;
import cn.cyvinex.mappy.page_plan.dialog.MS_Plan_Edit_Style_Dialog;
import cn.cyvinex.mappy.page_plan.dialog.MS_Plan_Edit_Title_Dialog;
import cn.cyvinex.mappy.page_plan.dialog.MS_Plan_Item_Add_Dialog;
import cn.cyvinex.mappy.page_plan.drag_list.MS_Plan_Item_Layout;
import cn.cyvinex.mappy.page_plan.drag_list.MS_Plan_Item_PickView;
import cn.cyvinex.mappy.utils.ScreenUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Plan_Edit_Activity extends MS_BaseActivity {

    /**
     * Display rows: for each day, a header item (`_type` 1) followed by that day's plan items. The
     * adapter reads this field on every call, so replacing the list and notifying is enough to
     * refresh it.
     */
    ArrayList<MS_PlanItem> item_list;
    TextView item_num_text;

    /**
     * Raw screen X where the current drag started. The long-click handler sets it to a negative
     * sentinel so that the first ACTION_MOVE records the real start.
     */
    private float x_down;
    private float y_down;
    /**
     * Vertical shift of 50dp, in pixels. It is subtracted from the touch Y both to place the
     * floating pick view and to find the row under it, so the drop target is the row above the
     * finger.
     */
    private float y_offset;
    private ItemAdapter itemAdapter;
    /**
     * Item taken out of `item_list` by a long click, and the row index it came from. Both are used
     * to put it back when it is dropped.
     */
    private MS_PlanItem drag_item;
    private int drag_from_index;
    /**
     * Non-null only while a drag is in progress. The list's touch listener consumes events only
     * then.
     */
    private MS_Plan_Item_PickView pickView;

    private View goback;
    private View edit_title;
    private View edit_date;
    private View edit_style;
    private View croot;
    private ListView listView;
    private MapView plan_map;
    /**
     * Working plan parsed from the server. It stays null until the first successful load, and
     * every edit entry point returns early while it is null.
     */
    MS_Plan plan;
    /**
     * Snapshot that `upload` compares against. It is refreshed with `plan.copy()` after each load
     * and each successful edit request.
     */
    private MS_Plan old_plan;
    private MS_Plan_Edit_Title_Dialog title_dialog;
    private MS_Plan_Edit_Date_Dialog date_dialog;
    private MS_Plan_Edit_Style_Dialog style_dialog;
    private AMap aMap;
    /**
     * Markers in `plan.items` order. Each marker carries its item as its object, and its title is
     * its index at build time.
     */
    private List<Marker> showMarkers = new ArrayList<>();
    /**
     * Marker that `goto_mark` last focused. It is the reference point for the next camera move.
     */
    private Marker lastOne;
    /**
     * Day header whose add button was tapped last. `onActivityResult` takes the target day from
     * it.
     */
    private MS_PlanItem add_hand_item;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_plan_edit_activity);
        goback = $(v -> {
            finish();
        }, R.id.ms_plan_edit_goback_btn);
        edit_title = $(v -> {
            show_edit_title();
        }, R.id.ms_plan_edit_title_btn);
        edit_date = $(v -> {
            show_edit_date();
        }, R.id.ms_plan_edit_date_btn);
        edit_style = $(v -> {
            show_edit_style();
        }, R.id.ms_plan_edit_style_btn);
        plan_map = $(R.id.ms_plan_edit_mapView);
        item_num_text = $(R.id.ms_plan_edit_item_num_text);
        croot = $(R.id.ms_plan_edit_control_root);
        listView = $(R.id.ms_plan_edit_item_list_view);
        // MapView needs `onCreate` with the saved state before the map is used. The remaining
        // lifecycle calls are forwarded in `onResume`, `onPause` and `onDestroy`.
        plan_map.onCreate(savedInstanceState);
        // Gives `old_plan` a value before `download_data` replaces it with a copy of the loaded
        // plan.
        old_plan = new MS_Plan();
        item_list = new ArrayList<>();
        listView.setAdapter(itemAdapter = new ItemAdapter());
        y_offset = Utils.dip2px(context, 50);
        // Drives a drag started by a long click in the adapter: moves the pick view, shows a
        // spacer under the hovered row, and commits the drop on release.
        listView.setOnTouchListener(new View.OnTouchListener() {
            // List position currently under the offset finger, or -1 when no row is hit
            // (`ListView.INVALID_POSITION`).
            private int index = -1;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (pickView != null) {
                            // Dropped over no row, so the item goes back where it came from and no
                            // server request is made.
                            if (index < 0) {
                                item_list.add(drag_from_index, drag_item);
                                itemAdapter.notifyDataSetChanged();
                                pickView.dismiss();
                                pickView = null;
                            } else {
                                // Inserts after the hovered row. Example: dropping over row 3 puts
                                // the item at position 4 of the list that no longer contains it.
                                item_list.add(index + 1, drag_item);
                                itemAdapter.notifyDataSetChanged();
                                pickView.dismiss();
                                pickView = null;
                                //更新点
                                MS_PlanItem before_itme = get_at_point(index);
                                MS_Server.ser.chang_item_index(
                                        MS_User.mstoken(),
                                        drag_item.identifier,
                                        before_itme.identifier, before_itme.at_day).enqueue(new Callback<JsonObject>() {
                                    @Override
                                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                        // Mirrors the move in `plan.items`. The predecessor index
                                        // is looked up after the removal, and -1 (the plan
                                        // identifier) yields position 0, so the item becomes
                                        // first.
                                        if (Utils.success(response)) {
                                            plan.items.remove(drag_item);
                                            int i = find_item_by_identifer(before_itme.identifier);
                                            plan.items.add(i + 1, drag_item);
                                            drag_item.at_day = before_itme.at_day;
                                            // Redraws the route in the new item order. Markers are
                                            // left as they are.
                                            reset_line_style();
                                            setResult(RESULT_OK);
                                        } else {
                                            // Rebuilds `item_list` from the unchanged
                                            // `plan.items`, which undoes the optimistic move in
                                            // the list.
                                            format_item_date();
                                            Toast.makeText(context, "更新失败", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<JsonObject> call, Throwable t) {
                                        format_item_date();
                                        Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                        // Runs on every ACTION_UP, drag or not, so spacers are cleared and the
                        // hover index is reset.
                        show_space(-1);
                        index = -1;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (pickView != null) {
                            // The first move after a long click only records the origin. Later
                            // moves place the pick view at horizontal offset from the origin and
                            // at absolute raw Y minus `y_offset`.
                            if (x_down < 0) {
                                x_down = event.getRawX();
                                y_down = event.getRawY();
                            } else {
                                float off_x = event.getRawX() - x_down;
                                float off_y = event.getRawY() - y_offset;
                                pickView.update((int) off_x, (int) off_y, pickView.getWidth(), pickView.getHeight());
                            }
                            // Hit-tests with view-local coordinates shifted up by `y_offset`,
                            // which matches where the pick view is drawn.
                            int ready_show = listView.pointToPosition((int) event.getX(), (int) (event.getY() - y_offset));
                            if (ready_show != index) {
                                index = ready_show;
                                // Debounces the spacer: it appears only if the finger is still
                                // over the same row 300 ms later. Example: sweeping quickly over
                                // rows 2, 3 and 4 and resting on 4 shows a spacer only at 4.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ready_show == index) {
                                            show_space(index);
                                        }
                                    }
                                }, 300);
                            }
                        }
                        break;
                }
                // Returning false when no drag is active leaves normal scrolling and clicks to the
                // ListView.
                return pickView == null ? false : true;
            }
        });
    }

    /**
     * Returns the row at `index`. For a day header it first overwrites the header's identifier
     * with that of the closest preceding real item, or with the plan identifier when none precedes
     * it, recursing back through adjacent headers. Example: for rows [H1, A, H2], index 2 gives H2
     * carrying A's identifier, and index 0 gives H1 carrying the plan identifier.
     */
    private MS_PlanItem get_at_point(int index) {
        MS_PlanItem item = item_list.get(index);
        if (item._type == 1) {
            if (index == 0) {
                item.identifier = plan.identifier;
            } else {
                item.identifier = get_at_point(index - 1).identifier;
            }
        }
        return item;
    }

    /**
     * Maps an identifier to its index in `plan.items`. The plan's own identifier maps to -1,
     * meaning before the first item, and an unknown identifier gives -2.
     */
    private int find_item_by_identifer(String identifer) {
        if (plan.identifier.equals(identifer)) return -1;
        for (int i = 0; i < plan.items.size(); i++) {
            if (plan.items.get(i).identifier.equals(identifer)) return i;
        }
        return -2;
    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);

        // Fetches and configures the map only once, however often `setData` runs.
        if (aMap == null) {
            aMap = plan_map.getMap();
            UiSettings settings = aMap.getUiSettings();
            settings.setMyLocationButtonEnabled(false);
            settings.setLogoPosition(1);
            settings.setZoomControlsEnabled(false);
            settings.setGestureScaleByMapCenter(true);
            settings.setRotateGesturesEnabled(false);
            settings.setTiltGesturesEnabled(false);
        }

        // Tapping empty map resets every marker to its unselected icon.
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                selectMaker(null);
            }
        });

        // A vertical swipe on the control panel resizes it. Moves of 40 px or less are ignored,
        // and a negative delta (finger moved up) grows the panel. Every event is consumed.
        croot.setOnTouchListener(new View.OnTouchListener() {
            float down_y = 0;
            float move_stats = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        down_y = event.getY();
                        move_stats = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        move_stats = event.getY() - down_y;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (Math.abs(move_stats) > 40) {
                            control_move_animi(move_stats < 0);
                        }
                        break;
                }
                return true;
            }
        });
        // Starts loading the plan once the map and listeners exist, because the response handlers
        // draw on `aMap`.
        download_data();
    }

    /**
     * Forwarded to the MapView, which relies on the host activity for its lifecycle.
     */
    @Override
    protected void onResume() {
        super.onResume();
        plan_map.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        plan_map.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        plan_map.onDestroy();
    }

    /**
     * Also called again after the item editor returns. Without an `identifier` extra nothing loads
     * and `plan` stays null.
     */
    private void download_data() {
        String identifier = getIntent().getStringExtra("identifier");
        if (identifier == null) return;
        MS_Server.ser.get_plan_tag(
                MS_User.mstoken(),
                identifier).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)) {
                    JsonObject object = response.body();
                    // The plan is carried in the response's `ms_content` member.
                    plan = new Gson().fromJson(object.get("ms_content"), MS_Plan.class);
                    if (plan != null) {
                        // The dialogs hold the previous plan object, so they are dropped and
                        // rebuilt lazily against the new one.
                        old_plan = plan.copy();
                        title_dialog = null;
                        date_dialog = null;
                        style_dialog = null;
                        item_num_text.setText("" + plan.items.size());
                        // Sorts ascending by at_index. Items with equal indexes keep their
                        // relative order. old_plan was copied before this sort.
                        Collections.sort(plan.items, new Comparator<MS_PlanItem>() {
                            @Override
                            public int compare(MS_PlanItem o1, MS_PlanItem o2) {
                                return o1.at_index > o2.at_index ? 1 : (o1.at_index < o2.at_index ? -1 : 0);
                            }
                        });
                        // Order matters: the list and the route are both built from the items in
                        // their sorted order.
                        format_item_date();
                        reset_map_style();
                        reset_marks();
                    }
                }
            }

            // A failed load is ignored, and the previous state stays on screen.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * Builds `item_list` with one header per day followed by the items whose `at_day` equals that
     * day, in `plan.items` order. After the last header it also appends items whose day is beyond
     * `plan.days`, so they stay listed after the trip is shortened. With `days` 0 the list is
     * empty.
     */
    private void format_item_date() {
        if (plan == null || plan.items == null) return;
        item_list = new ArrayList<>();
        for (int i = 0; i < plan.days; i++) {
            MS_PlanItem item = new MS_PlanItem();
            item._type = 1;
            item.at_day = i + 1;
            if (plan.from_day > 0) {
                // `from_day` holds epoch seconds. Header i is that instant plus i whole days,
                // computed in long arithmetic; i=2 adds 172,800,000 ms. A value of 0 or less means
                // no start date, and the header then shows an empty date.
                item.date = new Date(plan.from_day * 1000L + i * 24L * 3600 * 1000);
            } else {
                item.date = null;
            }
            item_list.add(item);
            for (int j = 0; j < plan.items.size(); j++) {
                if (plan.items.get(j).at_day == item.at_day) {
                    item_list.add(plan.items.get(j));
                }
            }

            if (item.at_day >= plan.days) {
                for (int j = 0; j < plan.items.size(); j++) {
                    if (plan.items.get(j).at_day > item.at_day) {
                        item_list.add(plan.items.get(j));
                    }
                }
            }
        }
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * Snaps the panel height between three stops at 10%, 50% and 80% of the screen height,
     * animating linearly over 300 ms from the current height. Example: on a 2000 px screen at
     * height 1000, swiping up goes to 1600; swiping down goes to 200, because 1000 is not greater
     * than the 1000 midpoint.
     */
    private void control_move_animi(boolean up) {
        double screenHeight = ScreenUtil.getScreenHeight(context);
        int y = (int) (screenHeight * 0.8);
        int y05 = (int) (screenHeight * 0.5);
        int y0 = (int) (screenHeight * 0.1);
        int from = croot.getLayoutParams().height;
        int go_to;
        if (!up) {
            go_to = from > y05 ? y05 : y0;
        } else {
            go_to = from < y05 ? y05 : y;
        }
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setDuration(300);
        valueAnimator.setFloatValues(0, 1.f);
        int finalY = go_to;
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) valueAnimator.getAnimatedValue();
                int off = finalY - from;
                croot.getLayoutParams().height = from + (int) (off * value);
                croot.requestLayout();
            }
        });
        valueAnimator.start();
    }

    /**
     * Applies the custom map style, using cached bytes in `plan.mapstyle` when present. Otherwise
     * it downloads them from the server path in `map_style_url_android`, caches them and applies
     * them. If both are absent nothing changes.
     */
    void reset_map_style() {
        if (plan.mapstyle == null) {
            if (plan.map_style_url_android != null && plan.map_style_url_android.length() > 0) {
                MS_Server.ser.downloadFileWithDynamicUrlSync("https://www.travel-site.example" + plan.map_style_url_android).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Any status below 400 is treated as success. Read errors are only logged,
                        // and the map keeps its current style.
                        if (response.code() < 400) {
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
        } else {
            aMap.setCustomMapStyle(new CustomMapStyleOptions().setEnable(true).setStyleData(plan.mapstyle));
        }
    }

    /**
     * Rebuilds every marker from `plan.items`. Each marker and its item reference each other,
     * which is how a list row finds its marker and a marker finds its icon. It then redraws the
     * route and animates the camera to fit all points with 65dp padding.
     */
    final void reset_marks() {
        // Clears everything from the map, including the previous polyline, before rebuilding.
        aMap.clear();
        LatLngBounds.Builder latlng = new LatLngBounds.Builder();
        showMarkers = new ArrayList<>();
        for (int i = 0; i < plan.items.size(); i++) {
            MS_PlanItem item = plan.items.get(i);
            LatLng latLng = new LatLng(item.lat, item.lon);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.draggable(false);
            markerOptions.title(String.valueOf(i));
            markerOptions.icon(BitmapDescriptorFactory
                    .fromResource(item.get_icon_def()));
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.infoWindowEnable(false);
            markerOptions.perspective(true);
            Marker marker = aMap.addMarker(markerOptions);
            marker.setObject(item);
            item.marker = marker;
            showMarkers.add(marker);
            latlng.include(latLng);
        }
        reset_line_style();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latlng.build(), Utils.dip2px(context, 65));
        aMap.animateCamera(cameraUpdate);
    }

    private Polyline polyline;

    /**
     * Replaces the route polyline with one through the items in `plan.items` order, using the
     * plan's width in dp converted to pixels.
     */
    private void reset_line_style() {
        if (polyline != null) polyline.remove();
        List<LatLng> latLngs = new ArrayList<>();
        for (int i = 0; i < plan.items.size(); i++) {
            latLngs.add(new LatLng(plan.items.get(i).lat, plan.items.get(i).lon));
        }
        polyline = aMap.addPolyline(new PolylineOptions().addAll(latLngs)
                .width(Utils.dip2px(this, plan.lineWidth))
                .color((plan.color >>> 24) == 0 ? plan.color | 0xFF000000 : plan.color));
    }

    private void show_edit_title() {
        if (plan == null) return;
        // Each dialog is created once per loaded plan and reused. Its dismiss listener reads plan,
        // which the dialog edits directly.
        if (title_dialog == null) {
            title_dialog = new MS_Plan_Edit_Title_Dialog(this, plan);
            title_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // On dismiss, sends the title and remark as a multipart form. A cover image is
                    // attached only if a crop produced a file during this showing, and its local
                    // path is then recorded in `plan.title_page`.
                    MultipartBody.Builder build = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM);
                    build.addFormDataPart("identifier", plan.identifier);
                    build.addFormDataPart("title", plan.title);
                    build.addFormDataPart("remark", plan.remark);
                    if (title_page_path != null) {
                        File file = new File(title_page_path);
                        if (file.exists()) {
                            RequestBody thumb_ = RequestBody.create(MediaType.parse("image/jpeg"), file);
                            build.addFormDataPart("title_page", file.getName(), thumb_);
                            plan.title_page = title_page_path;
                        }
                    }
                    upload(build, null);
                }
            });
        }
        // Cleared before each showing, so a path from an earlier showing is never uploaded.
        title_page_path = null;
        if (!title_dialog.isShowing()) {
            title_dialog.show();
        }
    }

    private void show_edit_date() {
        if (plan == null) return;
        if (date_dialog == null) {
            date_dialog = new MS_Plan_Edit_Date_Dialog(this, plan);
            date_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Sends the day count and start date. Only on a successful save is the list
                    // rebuilt, so that the headers match the new days and dates.
                    MultipartBody.Builder build = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM);
                    build.addFormDataPart("identifier", plan.identifier);
                    build.addFormDataPart("days", "" + plan.days);
                    build.addFormDataPart("from_day", "" + plan.from_day);
                    upload(build, new OnUpdatedListener() {
                        @Override
                        public void updated(boolean success) {
                            if (success) {
                                format_item_date();
                            }
                        }
                    });
                }
            });
        }
        if (!date_dialog.isShowing()) {
            date_dialog.show();
        }
    }

    private void show_edit_style() {
        if (plan == null) return;
        if (style_dialog == null) {
            // The callbacks preview style changes live on the map while the dialog is open. The
            // upload itself waits for dismissal.
            style_dialog = new MS_Plan_Edit_Style_Dialog(this, plan).setMapStyleChangedListener(new MS_Plan_Edit_Style_Dialog.OnMapStyleChangedListener() {
                @Override
                public void map_style_changed() {
                    reset_map_style();
                }

                @Override
                public void line_style_changed() {
                    reset_line_style();
                }
            });
            style_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    MultipartBody.Builder build = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM);
                    build.addFormDataPart("identifier", plan.identifier);
                    build.addFormDataPart("lineWidth", "" + plan.lineWidth);
                    build.addFormDataPart("color", "" + plan.color);
                    // `map_style_key` is sent only when set, while line width and color are always
                    // sent.
                    if (plan.map_style_key != null) {
                        build.addFormDataPart("map_style_key", plan.map_style_key);
                    }
                    upload(build, null);
                }
            });
        }
        if (!style_dialog.isShowing()) {
            style_dialog.show();
        }
    }

    /**
     * Local path for the cropped cover image. It is set when an image is picked and cropped, and
     * read by the title dialog's dismiss handler.
     */
    private String title_page_path;


    /**
     * Sends the form only when `plan.is_changed(old_plan)`. Otherwise no request is made and the
     * listener is never called. A successful save takes a new snapshot, reports true and sets
     * `RESULT_OK`; a server error or a failed request reports false.
     */
    private void upload(MultipartBody.Builder builder, OnUpdatedListener listener) {
        if (plan.is_changed(old_plan)) {
            MS_Server.ser.edit_plan(MS_User.mstoken(), builder.build()).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (Utils.success(response)) {
                        old_plan = plan.copy();
                        if (listener != null) listener.updated(true);
                        Toast.makeText(context, "更新成功", Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                    } else {
                        if (listener != null) listener.updated(false);
                        Toast.makeText(context, "更新失败", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    if (listener != null) listener.updated(false);
                    Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Hides the spacer in every row that has a view, then shows it under the row at `index` when
     * that index is in range. -1 therefore hides all spacers.
     */
    private void show_space(int index) {
        synchronized (item_list) {
            for (MS_PlanItem item : item_list) {
                if (item.item_layout != null) item.item_layout.hiden_space();
            }
            if (index < item_list.size() && index >= 0) {
                MS_Plan_Item_Layout item_layout = item_list.get(index).item_layout;
                if (item_layout != null) item_layout.show_space();
            }
        }
    }

    /**
     * Adapter over `item_list`. It uses the position as the row id.
     */
    class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return item_list.size();
        }

        @Override
        public Object getItem(int position) {
            return item_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            MS_PlanItem item = item_list.get(position);
            // Builds a fresh row view on every call instead of reusing `convertView`, and stores
            // it on the item so that `show_space` can reach the row currently displayed.
            convertView = new MS_Plan_Item_Layout(context, item._type);
            item.item_layout = (MS_Plan_Item_Layout) convertView;
            // Header rows show the day number, the formatted date or blank, and the header color.
            // Their add button records the header and opens the add dialog, whose result is
            // handled in `onActivityResult` using `add_hand_item`.
            if (item._type > 0) {
                TextView day = convertView.findViewById(R.id.ms_plan_item_hand_day_text);
                day.setText("第" + item.at_day + "天");
                TextView date = convertView.findViewById(R.id.ms_plan_item_hand_date_text);
                if (item.date != null) {
                    date.setText(new SimpleDateFormat("yyyy-MM-dd").format(item.date));
                } else {
                    date.setText("");
                }

                convertView.findViewById(R.id.ms_plan_item_hand_page).setBackgroundColor(item.hand_color);
                convertView.findViewById(R.id.ms_plan_item_hand_add_img).setOnClickListener((View v) -> {
                    add_hand_item = item;
                    MS_Plan_Item_Add_Dialog.dialog(MS_Plan_Edit_Activity.this).show();
                });
                return convertView;
            }
            TextView title = convertView.findViewById(R.id.ms_plan_item_title);
            TextView sub_title = convertView.findViewById(R.id.ms_plan_item_sub_title);
            ImageView img = convertView.findViewById(R.id.ms_plan_item_img);
            TextView delete = convertView.findViewById(R.id.ms_plan_item_delete_btn);
            title.setText(item.build);
            sub_title.setText(item.address);
            img.setImageResource(item.get_icon_def());

            // Opens the item editor with the item's fields under request code 9981, whose result
            // reloads the whole plan.
            img.setOnClickListener((v) -> {
                startActivityForResult(
                        new Intent(context, MS_Plan_Item_Edit_Activity.class)
                                .putExtra("identifier", item.identifier)
                                .putExtra("remark", item.remark)
                                .putExtra("lon", item.lon)
                                .putExtra("lat", item.lat)
                                .putExtra("build", item.build)
                                .putExtra("address", item.address)
                                .putExtra("icon_id", item.icon_id)
                                .putExtra("quote", item.quote)
                                .putExtra("preview", item.preview == null ? null : item.preview.p_url), 9981);
            });
            // Deletes on the server first. Only on success is the item removed from both lists,
            // the count updated and the markers rebuilt, so marker indices are renumbered.
            delete.setOnClickListener(e -> {
                MS_PlanItem siteItem = (MS_PlanItem) itemAdapter.getItem(position);
                MS_Server.ser.delete_plan_item(MS_User.mstoken(), siteItem.identifier).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (Utils.success(response)) {
                            item_list.remove(item);
                            plan.items.remove(item);
                            notifyDataSetChanged();
                            item_num_text.setText("" + plan.items.size());
                            reset_marks();
                            setResult(RESULT_OK);
                        } else {
                            Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show();
                    }
                });
            });
            // Tapping a row selects its marker and moves the camera to it.
            convertView.setOnClickListener((v) -> {
                MS_PlanItem siteItem = (MS_PlanItem) itemAdapter.getItem(position);
                if (siteItem.marker != null) {
                    goto_mark(showMarkers.indexOf(siteItem.marker));
                }
            });

            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Starts a drag: hides the row, opens a spacer in its place, arms the `x_down`
                    // sentinel and floats a pick view made from the row. It then removes the item
                    // from `item_list`; the list's touch listener completes the drag.
                    v.setVisibility(View.GONE);
                    show_space(position);
                    x_down = -7736482f;
                    pickView = MS_Plan_Item_PickView.instanc(context, v, item).show();
                    drag_from_index = position;
                    drag_item = item_list.remove(position);
                    notifyDataSetChanged();
                    return true;
                }
            });
            return convertView;
        }
    }

    /**
     * Selects the marker at `index` and frames it. On the first call, or when the target sits at
     * the previous position, it just centres on it. Otherwise it mirrors the previous point
     * through the target, so the target is the centre of the fitted bounds. Example: previous
     * (30,120) and target (31,121) give (32,122), bounds 30..32 by 120..122, centre (31,121).
     */
    private void goto_mark(int index) {
        if (lastOne == null) {
            lastOne = showMarkers.get(index);
        }
        selectMaker(showMarkers.get(index));
        LatLng l1 = lastOne.getPosition();
        LatLng l2 = showMarkers.get(index).getPosition();
        if (l2.equals(l1)) {
            aMap.animateCamera(CameraUpdateFactory.newLatLng(showMarkers.get(index).getPosition()));
        } else {
            LatLng l3 = new LatLng(
                    l2.latitude + l2.latitude - l1.latitude,
                    l2.longitude + l2.longitude - l1.longitude
            );
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(LatLngBounds.builder().include(l3).include(lastOne.getPosition()).build(), Utils.dip2px(context, 65));
            aMap.animateCamera(cameraUpdate);
        }
        lastOne = showMarkers.get(index);
    }

    /**
     * Resets every marker to its default icon, then gives the chosen marker its selected icon and
     * draws it on top. Passing null only clears the selection.
     */
    private void selectMaker(Marker marker) {
        for (Marker mark1 : showMarkers) {
            mark1.setIcon(BitmapDescriptorFactory.fromResource(((MS_PlanItem) mark1.getObject()).get_icon_def()));
        }
        if (marker != null) {
            marker.setIcon(BitmapDescriptorFactory.fromResource(((MS_PlanItem) marker.getObject()).get_icon_sel()));
            marker.setToTop();
        }
    }


    /**
     * Told whether an `upload` request succeeded. It is called only when a request was actually
     * sent.
     */
    interface OnUpdatedListener {
        void updated(boolean updated);
    }

    /**
     * Request codes for picking a cover image and for cropping it.
     */
    private static final int SELECT_TITLE_PAGE = 0x6FE;
    private static final int CUT_UPDATE_TITLE_PAGE = 0x6FF;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every branch below acts only on an OK result.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            // Forwards the returned Intent to the item editor with insertion data. `at_point` is
            // the identifier of the last item, scanning from the end of `plan.items`, whose day is
            // not after the header's day, or the plan identifier when there is none. Example: with
            // item days [1,1,2,3] and a day-2 header, `at_point` is the third item.
            case 9982:
            case 9984:
                if (data == null) return;
                if (add_hand_item == null) return;
                String at_point = plan.identifier;
                for (int i = plan.items.size() - 1; i >= 0; i--) {
                    if (plan.items.get(i).at_day <= add_hand_item.at_day) {
                        at_point = plan.items.get(i).identifier;
                        break;
                    }
                }
                data.putExtra("at_point", at_point);
                data.putExtra("plan_id", plan.identifier);
                data.putExtra("at_day", add_hand_item.at_day);
                startActivityForResult(data.setClass(this, MS_Plan_Item_Edit_Activity.class), 9981);
                break;
            case SELECT_TITLE_PAGE:
                if (data != null) {
                    // A new file name built from the current time and the plan identifier, in the
                    // disk cache. Any existing file at that path is deleted so the crop writes a
                    // fresh one.
                    title_page_path = Utils.getDiskCacheDir(this) + "/" + new Date().getTime() + "-" + plan.identifier + ".jpg";
                    File out_file = new File(title_page_path);
                    if (out_file.exists()) out_file.delete();
                    // Starts the system crop action on the picked image. It uses a 351:140 aspect
                    // ratio, a width equal to the screen width and a height of 0.45 times that,
                    // and writes a JPEG to the file instead of returning data.
                    startActivityForResult(new Intent("com.android.camera.action.CROP")
                            .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .setDataAndType(data.getData(), "image/*")
                            .putExtra("crop", "true")
                            .putExtra("scale", true)
                            .putExtra("scaleUpIfNeeded", true)
                            .putExtra("aspectX", 351)
                            .putExtra("aspectY", 140)
                            .putExtra("outputX", ScreenUtil.getScreenWidth(this))
                            .putExtra("outputY", (int) (ScreenUtil.getScreenWidth(this) * 0.45))
                            .putExtra("return-data", false)
                            .putExtra("output", Uri.parse("file://" + title_page_path))
                            .putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
                            .putExtra("noFaceDetection", true), CUT_UPDATE_TITLE_PAGE);
                }
                break;
            case CUT_UPDATE_TITLE_PAGE:
                // Shows the cropped image in the title dialog. The upload happens when that dialog
                // is dismissed.
                if (title_dialog != null && title_page_path != null) {
                    title_dialog.set_title_page(title_page_path);
                }
                break;
            case 9981:
                // Reloads the plan after the item editor returns and passes the change on to the
                // caller.
                download_data();
                setResult(RESULT_OK);
                break;
        }
    }
}
