// Stand-in for the Type enum of the jzxiang TimePickerDialog library (com.jzxiang.pickerview),
// written from the app's callers.
package com.jzxiang.pickerview.data;

/** Which fields the picker shows: ALL = year to minute, YEAR_MONTH_DAY = the date only. */
public enum Type {
    ALL,
    YEAR_MONTH_DAY
}
