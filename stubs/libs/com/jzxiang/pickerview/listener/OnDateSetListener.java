// Stand-in for OnDateSetListener of the jzxiang TimePickerDialog library
// (com.jzxiang.pickerview), written from the app's callers.
package com.jzxiang.pickerview.listener;

import com.jzxiang.pickerview.TimePickerDialog;

public interface OnDateSetListener {
    void onDateSet(TimePickerDialog timePickerView, long millseconds);
}
