// Stand-in for CustomListener of the Android-PickerView library (com.bigkoo.pickerview), written from the
// app's callers.
package com.bigkoo.pickerview.listener;

import android.view.View;

/** Receives the inflated custom layout of the picker. */
public interface CustomListener {
    void customLayout(View v);
}
