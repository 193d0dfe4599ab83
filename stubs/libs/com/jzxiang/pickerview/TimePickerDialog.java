// Stand-in for TimePickerDialog of the jzxiang TimePickerDialog library (com.jzxiang.pickerview),
// written from the app's callers.
package com.jzxiang.pickerview;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import java.util.Calendar;

/**
 * A bottom dialog with one NumberPicker per field of the type (year, month, day, then hour and
 * minute for ALL), kept within the min and max times. The sure button hands the chosen time to
 * the callback.
 */
public class TimePickerDialog extends DialogFragment {

    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE};

    private Builder config;
    private final Calendar current = Calendar.getInstance();
    private final Calendar min = Calendar.getInstance();
    private final Calendar max = Calendar.getInstance();
    private NumberPicker[] pickers;

    public static class Builder {
        private OnDateSetListener callBack;
        private String cancelString = "";
        private String sureString = "";
        private String titleString = "";
        private String[] units = {"", "", "", "", ""};
        private boolean cyclic;
        private long currentMillis = System.currentTimeMillis();
        private long minMillis = 0;
        private long maxMillis = currentMillis + 100L * 365 * 24 * 3600 * 1000;
        private int themeColor = Color.DKGRAY;
        private Type type = Type.ALL;
        private int textNormalColor = Color.DKGRAY;
        private int textSize = 14;

        public Builder setCallBack(OnDateSetListener listener) { callBack = listener; return this; }
        public Builder setCancelStringId(String text) { cancelString = text; return this; }
        public Builder setSureStringId(String text) { sureString = text; return this; }
        public Builder setTitleStringId(String text) { titleString = text; return this; }
        public Builder setYearText(String text) { units[0] = text; return this; }
        public Builder setMonthText(String text) { units[1] = text; return this; }
        public Builder setDayText(String text) { units[2] = text; return this; }
        public Builder setHourText(String text) { units[3] = text; return this; }
        public Builder setMinuteText(String text) { units[4] = text; return this; }
        public Builder setCyclic(boolean value) { cyclic = value; return this; }
        public Builder setMinMillseconds(long millis) { minMillis = millis; return this; }
        public Builder setMaxMillseconds(long millis) { maxMillis = millis; return this; }
        public Builder setCurrentMillseconds(long millis) { currentMillis = millis; return this; }
        public Builder setThemeColor(int color) { themeColor = color; return this; }
        public Builder setType(Type value) { type = value; return this; }
        public Builder setWheelItemTextNormalColor(int color) { textNormalColor = color; return this; }
        /** NumberPicker draws all rows in one colour (the normal one), so this is not used. */
        public Builder setWheelItemTextSelectorColor(int color) { return this; }
        public Builder setWheelItemTextSize(int sp) { textSize = sp; return this; }

        public TimePickerDialog build() {
            TimePickerDialog dialog = new TimePickerDialog();
            dialog.config = this;
            return dialog;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        min.setTimeInMillis(config.minMillis);
        max.setTimeInMillis(Math.max(config.minMillis, config.maxMillis));
        current.setTimeInMillis(config.currentMillis);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(context);
        bar.setBackgroundColor(config.themeColor);
        TextView cancel = barText(context, config.cancelString, 0);
        cancel.setVisibility(config.cancelString.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        cancel.setOnClickListener(v -> dismiss());
        TextView sure = barText(context, config.sureString, 0);
        sure.setOnClickListener(v -> {
            if (config.callBack != null) config.callBack.onDateSet(this, current.getTimeInMillis());
            dismiss();
        });
        bar.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bar.addView(barText(context, config.titleString, Gravity.CENTER), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(sure, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(bar);

        LinearLayout wheels = new LinearLayout(context);
        wheels.setGravity(Gravity.CENTER_VERTICAL);
        int count = config.type == Type.ALL ? 5 : 3;
        pickers = new NumberPicker[count];
        float textPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, config.textSize,
                context.getResources().getDisplayMetrics());
        // Each wheel is a platform NumberPicker rather than the library's own wheel view.
        for (int i = 0; i < count; i++) {
            final int index = i;
            NumberPicker picker = new NumberPicker(context);
            picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            picker.setTextColor(config.textNormalColor);
            picker.setTextSize(textPx);
            picker.setOnValueChangedListener((p, oldValue, newValue) -> onPicked(index, newValue));
            pickers[i] = picker;
            wheels.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (!config.units[i].isEmpty()) {
                TextView unit = new TextView(context);
                unit.setText(config.units[i]);
                unit.setTextColor(config.textNormalColor);
                wheels.addView(unit);
            }
        }
        root.addView(wheels);
        refresh();
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
    }

    private TextView barText(Context context, String text, int gravity) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setGravity(gravity);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    /** A wheel moved: set that field, keeping the day inside the new month. */
    private void onPicked(int index, int value) {
        int field = FIELDS[index];
        int v = field == Calendar.MONTH ? value - 1 : value;
        if (field == Calendar.DAY_OF_MONTH) {
            current.set(field, v);
        } else {
            int day = current.get(Calendar.DAY_OF_MONTH);
            current.set(Calendar.DAY_OF_MONTH, 1);
            current.set(field, v);
            current.set(Calendar.DAY_OF_MONTH, Math.min(day, current.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }
        refresh();
    }

    /**
     * Clamps the time into [min, max] and sets each wheel's range: a field is bounded by min's
     * (or max's) value while all the larger fields equal min's (or max's).
     */
    private void refresh() {
        if (current.before(min)) current.setTimeInMillis(min.getTimeInMillis());
        if (current.after(max)) current.setTimeInMillis(max.getTimeInMillis());
        boolean atMin = true;
        boolean atMax = true;
        for (int i = 0; i < pickers.length; i++) {
            int field = FIELDS[i];
            int shift = field == Calendar.MONTH ? 1 : 0;
            int lo = atMin ? min.get(field) : current.getActualMinimum(field);
            int hi = atMax ? max.get(field) : current.getActualMaximum(field);
            int v = current.get(field);
            NumberPicker picker = pickers[i];
            picker.setMinValue(0);
            picker.setMaxValue(hi + shift);
            picker.setMinValue(lo + shift);
            picker.setValue(v + shift);
            picker.setWrapSelectorWheel(config.cyclic);
            atMin &= v == min.get(field);
            atMax &= v == max.get(field);
        }
    }
}
