/*
 * Offers a bottom-sheet list of a circle map's plans by title so the user can switch between them.
 * The dialog keeps its own selected index, starting from the one passed in, and reports a change
 * through OnPlanChangeListener with the new position. The listener must be set before rows
 * respond, because clicks are ignored while it is null. The list passed in is kept by reference
 * and read on each redraw.
 */
package cn.cyvinex.mappy.page_circle.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.models.MS_Plan;
import cn.cyvinex.mappy.utils.ScreenUtil;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.List;

public class MS_Circle_Map_Plan_Select_Dialog extends BottomSheetDialog {
    // 圈地图线路控制器
    private ListView listView;
    /**
     * Position of the highlighted plan, changed only by a click on a different row while a
     * listener is set.
     */
    private int select_index;
    private List<MS_Plan> plans ;
    private PlanNameAdapter adapter;
    private OnPlanChangeListener listener;

    public MS_Circle_Map_Plan_Select_Dialog(Context context, List<MS_Plan> plans, int select_index) {
        super(context  , R.style.ActionSheetDialogStyle);
        this.plans = plans;
        this.select_index = select_index;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms_circle_map_plan_select_dialog);
        listView = findViewById(R.id.ms_circle_map_plan_select_dialog_listview);
        adapter = new PlanNameAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(listener != null){
                    // Tapping the row already selected does nothing and leaves the sheet open. For
                    // example, with select_index 2, tapping row 2 neither notifies nor dismisses,
                    // while tapping row 0 sets it to 0, reports 0 and closes.
                    if(position != select_index){
                        select_index = position;
                        adapter.notifyDataSetChanged();
                        // The listener is called before dismiss, with the new index into the plans
                        // list.
                        listener.plan_changed(position);
                        dismiss();
                    }
                }
            }
        });
        setViewLocation();
    }

    protected void setViewLocation() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.x = 0;
        params.y = ScreenUtil.getScreenHeight(getContext()) - ScreenUtil.getStatusBarHeight(getContext());
        params.width= ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = params.y;
        this.onWindowAttributesChanged(params);
    }
    class PlanNameAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return plans.size();
        }

        @Override
        public Object getItem(int position) {
            return plans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MS_Plan plan = plans.get(position);
            View view  = LayoutInflater.from(getContext()).inflate(R.layout.ms_circle_map_plans_item_layout , null);
            TextView tv_name= view.findViewById(R.id.ms_circle_map_plan_item_name);
            ImageView check_btn = view.findViewById(R.id.ms_circle_map_plan_item_check_btn);
            tv_name.setText(plan.title);
            // Here the marker is shown or hidden by visibility rather than by its selected state.
            // INVISIBLE keeps the marker's space, so the row layout does not shift between
            // selected and unselected rows.
            if(position == select_index) {
                check_btn.setVisibility(View.VISIBLE);
                tv_name.setTextColor(0xff23a5e6);
            }else {
                check_btn.setVisibility(View.INVISIBLE);
                tv_name.setTextColor(0xff555555);
            }
            return view;
        }
    }
    public interface OnPlanChangeListener {
        void plan_changed(int index);
    }

    /**
     * Without this call the dialog ignores taps entirely, since onItemClick checks for a listener
     * first.
     */
    public void setOnPlanChangeListener(OnPlanChangeListener listener) {
        this.listener = listener;
    }
}
