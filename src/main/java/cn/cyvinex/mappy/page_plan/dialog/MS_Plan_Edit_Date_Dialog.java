/*
 * Lets the user edit a plan's length in days and an optional start date, writing every change
 * straight into the shared MS_Plan object instead of returning a result. onCreate only looks up
 * the views. onStart attaches the listeners, clamps and shows the current day count, and syncs the
 * date toggle with plan.from_day. The add and remove buttons, the typed number and the toggle all
 * go through set_day_num and select_click. These keep plan.days within 1..99 and plan.from_day in
 * epoch seconds, or 0 when no date is chosen.
 */
package cn.cyvinex.mappy.page_plan.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.models.MS_Plan;
import cn.cyvinex.mappy.utils.ScreenUtil;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class MS_Plan_Edit_Date_Dialog extends BottomSheetDialog {

    private Activity activity;
    private MS_Plan plan;

    /**
     * add and remove change the day count by one; select toggles whether a start date is set.
     */
    private ImageView add, remove, select;
    private EditText day_count;
    private DatePicker datePicker;

    public MS_Plan_Edit_Date_Dialog(Activity activity, MS_Plan plan) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.activity = activity;
        this.plan = plan;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms_plan_edit_date_dialog);

        add = findViewById(R.id.ms_plan_edit_date_add_btn);
        remove = findViewById(R.id.ms_plan_edit_date_remove_btn);
        select = findViewById(R.id.ms_plan_edit_date_select_btn);
        day_count = findViewById(R.id.ms_plan_edit_date_num_text);
        datePicker = findViewById(R.id.ms_plan_edit_date_pick_view);


        setViewLocation();
    }

    @Override
    protected void onStart() {
        super.onStart();

        add.setOnClickListener(v -> {
            set_day_num(plan.days + 1);
        });

        remove.setOnClickListener(v -> {
            set_day_num(plan.days - 1);
        });

        select.setOnClickListener(v -> {
            select_click(!select.isSelected());
        });

        // Asks for a numeric keyboard for the day count field.
        day_count.setInputType(InputType.TYPE_CLASS_NUMBER);
        day_count.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                String str = day_count.getText().toString();
                // An emptied field is ignored so the user can clear it and type a new number;
                // plan.days keeps its previous value meanwhile.
                if(str == null || str.length() == 0){
                    return;
                }
                int days = Integer.parseInt(day_count.getText().toString());
                // This check ends the loop that set_day_num's own setText would start. Typing 150
                // calls set_day_num(150), which stores 99 and rewrites the field; the repeated
                // callback then sees 99 == plan.days and returns.
                if (days == plan.days) return;
                set_day_num(Integer.parseInt(day_count.getText().toString()));
            }
        });

        // Runs after the listeners are attached, so the button states, the field and the picker
        // reflect the stored values when the sheet appears.
        set_day_num(plan.days);
        select_click(plan.from_day > 0);
    }

    /**
     * Clamps n to 1..99: 0 becomes 1 with remove disabled, and 100 becomes 99 with add disabled.
     * plan.days is updated before the text is set so the watcher recognises its own change, and
     * the cursor moves to the end of the new text.
     */
    void set_day_num(int n){
        if (n > 1) {
            remove.setEnabled(true);
        } else {
            remove.setEnabled(false);
            n = 1;
        }

        if (n < 99) {
            add.setEnabled(true);
        } else {
            add.setEnabled(false);
            n = 99;
        }

        plan.days = n;
        String s = plan.days+"";
        day_count.setText(s.toCharArray(), 0, s.length());
        day_count.setSelection(s.length());
    }

    /**
     * Switching on shows the picker at the stored start date, or today if none is stored, and
     * saves every later picker change to plan.from_day. Switching off hides the picker but keeps
     * its space, and resets the date to 0.
     */
    void select_click(boolean isSelected){
        select.setSelected(isSelected);
        if (isSelected) {
            datePicker.setVisibility(View.VISIBLE);

            // from_day holds seconds, hence the division by 1000 here and the multiplication on
            // the next line.
            plan.from_day = plan.from_day == 0 ? (new Date().getTime() / 1000):plan.from_day;
            Date date = new Date(plan.from_day * 1000);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int year = calendar.get(calendar.YEAR);
            int month = calendar.get(calendar.MONTH);
            int day = calendar.get(calendar.DAY_OF_MONTH);

            datePicker.init(year, month, day ,new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                    java.text.SimpleDateFormat simpleDateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd");
                    try {
                        // DatePicker months start at zero, so 1 is added before building the
                        // yyyy-MM-dd text; parsing yields midnight of that day in the default time
                        // zone, and a parse error leaves from_day unchanged.
                        Date newDate = simpleDateFormat.parse(year+"-"+(monthOfYear+1)+"-"+dayOfMonth);
                        plan.from_day = newDate.getTime() / 1000;
                    }catch (ParseException e){
                        e.printStackTrace();
                    }
                }
            });
        } else {
            datePicker.setVisibility(View.INVISIBLE);
            plan.from_day = 0;
        }
    }


    /**
     * Full width, with both the top offset and the height set to the screen height minus the
     * status bar height.
     */
    protected void setViewLocation() {
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.x = 0;
        p.y = ScreenUtil.getScreenHeight(activity) - ScreenUtil.getStatusBarHeight(activity);
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        p.height = p.y;
        onWindowAttributesChanged(p);
    }
}
