// Stand-in for OnDismissListener of the Android-PickerView library (com.bigkoo.pickerview), written from the
// app's callers.
package com.bigkoo.pickerview.listener;

/** Told when the picker is dismissed; o is the picker view. */
public interface OnDismissListener {
    void onDismiss(Object o);
}
