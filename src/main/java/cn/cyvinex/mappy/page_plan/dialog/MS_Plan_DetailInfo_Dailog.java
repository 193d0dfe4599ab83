/*
 * Builds a read-only bottom sheet summarising one plan: the author's avatar, name and creation
 * time, a cover image, the remark text, the day count, the number of items and a total route
 * distance. Everything is filled in once in onCreate from the plan given to the constructor. The
 * window is then placed with full width and wrap-content height. A touch listener settles scroll
 * conflicts between the inner ScrollView and the sheet.
 */
package cn.cyvinex.mappy.page_plan.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.models.MS_Plan;
import cn.cyvinex.mappy.ms_views.MS_User_TitleBar;
import cn.cyvinex.mappy.utils.RoundImageView;
import cn.cyvinex.mappy.utils.ScreenUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.DecimalFormat;

public class MS_Plan_DetailInfo_Dailog extends BottomSheetDialog {

    private Activity activity;
    private MS_Plan plan;

    private MS_User_TitleBar user_titleBar;


    /**
     * Cover image size in pixels, computed in onCreate from the screen width.
     */
    private int img_w,img_h;

    private ScrollView root_scroll_view;

    public MS_Plan_DetailInfo_Dailog(Activity activity, MS_Plan plan) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.activity = activity;
        this.plan = plan;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root_scroll_view = (ScrollView) LayoutInflater.from(activity)
                .inflate(R.layout.ms_plan_detail_info_dailog, null);

        user_titleBar = new MS_User_TitleBar(activity, root_scroll_view.findViewById(R.id.ms_user_title_bar))
                .set_avatar(plan.user.avatar)
                .set_name(plan.user.name)
                .set_time_label(plan.created_at);
        RoundImageView title_page =  root_scroll_view.findViewById(R.id.ms_plan_detail_dailog_titlepage);
        // The cover spans the screen width less Utils.dip2px(activity, 24), and its height is a
        // fixed fraction of that width; both are written into the view's layout params before any
        // image loads.
        img_w = ScreenUtil.getScreenWidth(activity) - Utils.dip2px(activity, 24);
        img_h = (int) (img_w *  0.39886039886f);

        title_page.getLayoutParams().width = img_w;
        title_page.getLayoutParams().height = img_h;

        // The cover is loaded only when the plan has a non-empty relative image path, which is
        // appended to the server base address; otherwise the view keeps what the layout gives it.
        if (plan.title_page != null&& plan.title_page.length() > 0) {
            Glide.with(activity)
                    .load("https://www.plans.example"+plan.title_page)
                    .into(title_page);
        }

        TextView trip_item_text =  root_scroll_view.findViewById(R.id.trip_item_text);
        trip_item_text.setText(plan.remark);

        TextView ms_plan_detail_dailog_day_text =  root_scroll_view.findViewById(R.id.ms_plan_detail_dailog_day_text);
        // Numbers are joined with an empty string because TextView.setText(int) would treat an int
        // as a string resource id.
        ms_plan_detail_dailog_day_text.setText(plan.days + "");
        TextView ms_plan_detail_dailog_location_number_text =  root_scroll_view.findViewById(R.id.ms_plan_detail_dailog_location_number_text);
        ms_plan_detail_dailog_location_number_text.setText(plan.items.size() + "");

        // Sums the straight-line distances between each pair of consecutive items in list order;
        // with zero or one item the sum stays 0 and the text shows 0.0.
        double total_distance = 0;
        for (int i = 0; i < plan.items.size(); i++) {
            if (i > 0 && plan.items.size() > 1) {
                total_distance += AMapUtils.calculateLineDistance(new LatLng(plan.items.get(i-1).lat, plan.items.get(i-1).lon), new LatLng(plan.items.get(i).lat, plan.items.get(i).lon));
            }
        }
        // After scaling, the range picks the suffix, each with one decimal: 850 shows as 850.0,
        // 2500 as 2.5K (times 0.001), 56000 as 5.6W (times 0.0001) and 2500000 as 2.5M (times
        // 0.000001).
        total_distance = total_distance * 0.00125;
        String distance_txt = "";
        DecimalFormat df = new DecimalFormat("0.0");
        if (total_distance < 1000.0) {
            distance_txt = df.format(total_distance);
        } else if (total_distance < 10000.0) {
            distance_txt = df.format(total_distance*0.001) + "K";
        } else if (total_distance < 1000000.0) {
            distance_txt = df.format(total_distance*0.0001) +"W";
        } else {
            distance_txt = df.format(total_distance*0.000001) +"M";
        }
        TextView ms_plan_detail_dailog_distance_text =  root_scroll_view.findViewById(R.id.ms_plan_detail_dailog_distance_text);
        ms_plan_detail_dailog_distance_text.setText(distance_txt);
        setContentView(root_scroll_view);
        setViewLocation();

        // 解决手势冲突
        root_scroll_view.setOnTouchListener((v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                // Decided once per gesture on ACTION_DOWN: while the content can still scroll
                // upward, the parent is asked not to intercept, so the drag scrolls the text
                // instead of moving the sheet. Returning false lets the ScrollView handle the
                // event as usual.
                root_scroll_view.requestDisallowInterceptTouchEvent(root_scroll_view.canScrollVertically(-1));
            }
            return false;
        });
    }

    /**
     * Same placement as the create sheet, except that the height wraps the content, so a short
     * plan does not fill the screen.
     */
    private void setViewLocation() {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenHeight = dm.heightPixels;
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.x = 0;
        p.y = screenHeight;
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        onWindowAttributesChanged(p);
    }

}
