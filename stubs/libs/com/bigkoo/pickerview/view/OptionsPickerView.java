// Stand-in for OptionsPickerView of the Android-PickerView library (com.bigkoo.pickerview), written from the
// app's callers.
package com.bigkoo.pickerview.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnDismissListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.List;

/**
 * Three linked option wheels (NumberPickers) in the app's custom layout. The wheels take the
 * places of the views with ids options1..options3 (or are added to the "optionspicker" container,
 * else to the layout root). Wheel 2 lists the children of wheel 1's item, wheel 3 those of
 * wheel 2's; a wheel with nothing to list is hidden and reports index 0.
 */
public class OptionsPickerView<T> {

    private final View root;
    private final ViewGroup decorView;
    private final NumberPicker[] wheels = new NumberPicker[3];
    private final boolean restoreItem;
    private final OnOptionsSelectListener selectListener;
    private final OnOptionsSelectChangeListener changeListener;
    private OnDismissListener dismissListener;
    private List<T> items1;
    private List<List<T>> items2;
    private List<List<List<T>>> items3;

    public OptionsPickerView(Context context, int layoutRes, CustomListener customListener, ViewGroup decorView,
                             boolean restoreItem, int textColor, int bgColor,
                             OnOptionsSelectListener selectListener, OnOptionsSelectChangeListener changeListener) {
        this.decorView = decorView != null ? decorView
                : (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
        this.restoreItem = restoreItem;
        this.selectListener = selectListener;
        this.changeListener = changeListener;
        root = LayoutInflater.from(context).inflate(layoutRes, this.decorView, false);
        root.setBackgroundColor(bgColor);
        if (customListener != null) customListener.customLayout(root);

        int boxId = idOf(context, "optionspicker");
        View box = boxId != 0 ? root.findViewById(boxId) : null;
        ViewGroup container = box instanceof ViewGroup ? (ViewGroup) box : (ViewGroup) root;
        for (int i = 0; i < 3; i++) {
            int id = idOf(context, "options" + (i + 1));
            View old = id != 0 ? root.findViewById(id) : null;
            NumberPicker wheel;
            // Wheels here are platform NumberPickers: a view with a wheel id that is not a
            // NumberPicker is swapped for a new one in the same parent and position. The library's
            // layouts hold its own wheel view instead.
            if (old instanceof NumberPicker) {
                wheel = (NumberPicker) old;
            } else {
                wheel = new NumberPicker(context);
                if (id != 0) wheel.setId(id);
                if (old != null) {
                    ViewGroup parent = (ViewGroup) old.getParent();
                    int index = parent.indexOfChild(old);
                    parent.removeViewAt(index);
                    parent.addView(wheel, index, old.getLayoutParams());
                } else {
                    container.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                }
            }
            final int level = i;
            wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            wheel.setTextColor(textColor);
            wheel.setOnValueChangedListener((picker, oldValue, newValue) -> onWheelChanged(level));
            wheels[i] = wheel;
        }
    }

    private static int idOf(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public void setPicker(List<T> options1, List<List<T>> options2, List<List<List<T>>> options3) {
        items1 = options1;
        items2 = options2;
        items3 = options3;
        fill(0, items1, 0);
        fill(1, at(items2, 0), 0);
        fill(2, at(at(items3, 0), 0), 0);
    }

    private void onWheelChanged(int level) {
        int o1 = selected(0);
        if (level == 0) fill(1, at(items2, o1), restoreItem ? 0 : selected(1));
        int o2 = selected(1);
        if (level <= 1) fill(2, at(at(items3, o1), o2), restoreItem ? 0 : selected(2));
        if (changeListener != null) changeListener.onOptionsSelectChanged(o1, o2, selected(2));
    }

    /** Shows the items' texts on a wheel, selecting the given index (kept in range). */
    private void fill(int level, List<?> items, int select) {
        NumberPicker wheel = wheels[level];
        if (items == null || items.isEmpty()) {
            wheel.setVisibility(View.GONE);
            return;
        }
        String[] texts = new String[items.size()];
        for (int i = 0; i < texts.length; i++) texts[i] = String.valueOf(items.get(i));
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(texts.length - 1);
        wheel.setDisplayedValues(texts);
        wheel.setValue(Math.max(0, Math.min(select, texts.length - 1)));
        wheel.setWrapSelectorWheel(false);
        wheel.setVisibility(View.VISIBLE);
    }

    private int selected(int level) {
        return wheels[level].getVisibility() == View.VISIBLE ? wheels[level].getValue() : 0;
    }

    private static <E> E at(List<E> list, int index) {
        return list != null && index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public boolean isShowing() {
        return root.getParent() != null;
    }

    /**
     * The layout is added at once with no entry animation, unlike the library, which starts its
     * in-animation after adding the picker to the decor view.
     */
    public void show() {
        if (!isShowing()) decorView.addView(root);
    }

    /**
     * The layout is removed and the listener told right away, unlike the library, which by default
     * plays its exit animation before removing the view and calling the dismiss listener.
     */
    public void dismiss() {
        if (!isShowing()) return;
        decorView.removeView(root);
        if (dismissListener != null) dismissListener.onDismiss(this);
    }

    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    /** Hands the current selection to the select listener given to the builder. */
    public void returnData() {
        if (selectListener != null) selectListener.onOptionsSelect(selected(0), selected(1), selected(2), root);
    }
}
