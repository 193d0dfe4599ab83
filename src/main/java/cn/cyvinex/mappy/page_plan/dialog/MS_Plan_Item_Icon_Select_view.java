/*
 * A view of nine clickable icons that reports the chosen icon as a name string. It inflates its
 * layout into itself, registers itself as the click listener of all nine icons, and onClick maps
 * the clicked view's id to a fixed name handed to the OnItemIconChanged callback. Clicks are
 * ignored while no callback is set.
 */
package cn.cyvinex.mappy.page_plan.dialog;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import cn.cyvinex.mappy.R;

public class MS_Plan_Item_Icon_Select_view extends LinearLayout implements View.OnClickListener {

    /**
     * Receives the fixed icon name for the clicked icon, for example "poi_icon_bus" for the fourth
     * one.
     */
    public interface OnItemIconChanged {
        void item_icon_changed(String icon);
    }

    private OnItemIconChanged onItemIconChanged;
    /**
     * Returns this so the listener can be set in the same expression that creates the view.
     */
    public MS_Plan_Item_Icon_Select_view setOnItemIconChanged(OnItemIconChanged onItemIconChanged) {
        this.onItemIconChanged = onItemIconChanged;
        return this;
    }

    private LinearLayout root;
    private View i1, i2, i3, i4, i5, i6, i7, i8, i9;

    public MS_Plan_Item_Icon_Select_view(Context context) {
        super(context);

        // With this view as root the layout is attached to it and the call returns this view, so
        // the LinearLayout cast holds and root refers to this view.
        root = (LinearLayout) inflate(getContext(), R.layout.ms_plan_item_icon_select, this);

        i1   = root.findViewById(R.id.ms_select_item_icon_1);
        i2   = root.findViewById(R.id.ms_select_item_icon_2);
        i3   = root.findViewById(R.id.ms_select_item_icon_3);
        i4   = root.findViewById(R.id.ms_select_item_icon_4);
        i5   = root.findViewById(R.id.ms_select_item_icon_5);
        i6   = root.findViewById(R.id.ms_select_item_icon_6);
        i7   = root.findViewById(R.id.ms_select_item_icon_7);
        i8   = root.findViewById(R.id.ms_select_item_icon_8);
        i9   = root.findViewById(R.id.ms_select_item_icon_9);

        // All nine icons share this one listener; onClick tells them apart by view id.
        i1.setOnClickListener(this);
        i2.setOnClickListener(this);
        i3.setOnClickListener(this);
        i4.setOnClickListener(this);
        i5.setOnClickListener(this);
        i6.setOnClickListener(this);
        i7.setOnClickListener(this);
        i8.setOnClickListener(this);
        i9.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (onItemIconChanged != null) {
            // A view id matching none of the nine cases sends no callback.
            switch (v.getId()) {
                case R.id.ms_select_item_icon_1:
                    onItemIconChanged.item_icon_changed("poi_icon_momebts");
                    break;
                case R.id.ms_select_item_icon_2:
                    onItemIconChanged.item_icon_changed("poi_icon_aircraft");
                    break;
                case R.id.ms_select_item_icon_3:
                    onItemIconChanged.item_icon_changed("poi_icon_boat");
                    break;
                case R.id.ms_select_item_icon_4:
                    onItemIconChanged.item_icon_changed("poi_icon_bus");
                    break;
                case R.id.ms_select_item_icon_5:
                    onItemIconChanged.item_icon_changed("poi_icon_food");
                    break;
                case R.id.ms_select_item_icon_6:
                    onItemIconChanged.item_icon_changed("poi_icon_hotel");
                    break;
                case R.id.ms_select_item_icon_7:
                    onItemIconChanged.item_icon_changed("poi_icon_shop");
                    break;
                case R.id.ms_select_item_icon_8:
                    onItemIconChanged.item_icon_changed("poi_icon_train");
                    break;
                case R.id.ms_select_item_icon_9:
                    onItemIconChanged.item_icon_changed("poi_icon_bike");
                    break;
            }
        }
    }
}
