/*
 * Lets the user pick how people may join a circle from two fixed options shown in a bottom-sheet
 * list. The chosen row index is stored directly in circle.approve of the MS_Circle passed in, so 0
 * means the first entry of chooses and 1 means the second. The adapter highlights whichever row
 * matches that field, and tapping a row records it and closes the sheet.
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
import cn.cyvinex.mappy.models.MS_Circle;
import cn.cyvinex.mappy.utils.ScreenUtil;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class MS_Circle_Create_Join_Choose_Dialog extends BottomSheetDialog {
    /**
     * Row order defines the stored value: each entry's index here is what ends up in
     * circle.approve.
     */
    public static final String[] chooses = {"任何人都可以加入","申请通过后可以加入"};

    private ListView listView;
    private MS_Circle circle;

    private JoinChooseAdapter adapter;

    public MS_Circle_Create_Join_Choose_Dialog(Context context, MS_Circle circle) {
        super(context  , R.style.ActionSheetDialogStyle);
        this.circle = circle;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms_circle_map_plan_select_dialog);
        listView = findViewById(R.id.ms_circle_map_plan_select_dialog_listview);
        adapter = new JoinChooseAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the row that is already selected still rewrites the same value and
                // closes the sheet.
                circle.approve = position;
                adapter.notifyDataSetChanged();
                dismiss();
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
    class JoinChooseAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return chooses.length;
        }

        @Override
        public Object getItem(int position) {
            return chooses[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String join = chooses[position];
            View view = LayoutInflater.from(getContext()).inflate(R.layout.ms_circle_map_plans_item_layout , null);
            TextView tv_name= view.findViewById(R.id.ms_circle_map_plan_item_name);
            ImageView check_btn = view.findViewById(R.id.ms_circle_map_plan_item_check_btn);
            tv_name.setText(join);
            // A row is marked when its index equals circle.approve, so a value outside 0..1 leaves
            // both rows unmarked.
            if(position == circle.approve) {
                check_btn.setSelected(true);
                tv_name.setTextColor(0xff23a5e6);
            }else {
                check_btn.setSelected(false);
                tv_name.setTextColor(0xff555555);
            }
            return view;
        }
    }
}
