/*
 * A popup holding a single plan-item row, kept to one live instance through a static field.
 * instanc dismisses any earlier popup, builds a new one from the item and returns it. show then
 * places the popup at the anchor view's on-screen position, and dismiss clears the static field
 * only when it still refers to this popup.
 */
package cn.cyvinex.mappy.page_plan.drag_list;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.models.MS_PlanItem;
import cn.cyvinex.mappy.utils.Utils;

public class MS_Plan_Item_PickView extends PopupWindow {
    private Context context;
    private View parent;
    private MS_Plan_Item_Layout view;
    private MS_PlanItem item;

    private static MS_Plan_Item_PickView instance;

    public static MS_Plan_Item_PickView instanc(Context context, View p , MS_PlanItem item){
        if(instance != null) {
            instance.dismiss();
        }
        instance = new MS_Plan_Item_PickView(context,p,item);
        return instance;
    }

    private MS_Plan_Item_PickView(Context c, View p , MS_PlanItem i){
        context = c;
        // Type 0 gives the standard item layout, whose title, subtitle and image ids are looked up
        // below.
        view = new MS_Plan_Item_Layout(c,0);
        parent  = p;
        item = i;

        setContentView(view);
        setHeight(RadioGroup.LayoutParams.WRAP_CONTENT);
        setWidth(RadioGroup.LayoutParams.WRAP_CONTENT);
        // Touches outside close it, while keyboard focus stays with the window underneath.
        setOutsideTouchable(true);
        setFocusable(false);

        TextView titleTextView = view.findViewById(R.id.ms_plan_item_title);
        TextView subTitleTextView = view.findViewById(R.id.ms_plan_item_sub_title);
        ImageView imageView = view.findViewById(R.id.ms_plan_item_img);

        titleTextView.setText(i.build);
        subTitleTextView.setText(i.address);
        imageView.setImageResource(i.get_icon_def());

        // set margins
        LinearLayout.LayoutParams rl = (LinearLayout.LayoutParams)
                view.findViewById(R.id.ms_plan_item_page).getLayoutParams();
        // Puts a 10 dp margin on every side of the page inside the popup.
        int padding = Utils.dip2px(c,10);
        rl.setMargins(padding,padding,padding,padding);


    }

    public MS_Plan_Item_PickView show() {
        int[] location = new int[2] ;
        parent.getLocationOnScreen(location) ;
        final int loc_x = location[0] ;
        final int loc_y = location[1] ;
        // With NO_GRAVITY the coordinates are the popup's top-left corner, so it lies exactly over
        // the anchor.
        this.showAtLocation(parent, Gravity.NO_GRAVITY, loc_x, loc_y );
        return this;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The check stops a late dismissal of an older popup from clearing the reference to a
        // newer one.
        if (instance == this) {
            instance = null;
        }
    }
}
