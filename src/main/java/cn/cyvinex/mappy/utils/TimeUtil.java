package cn.cyvinex.mappy.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Relative time text for comments and callouts.
 */
public class TimeUtil {

    /**
     * Under a minute (or in the future) "刚刚", then "N分钟前", "N小时前", "N天前" up to 30 days,
     * then the date as yyyy-MM-dd. Null gives "".
     */
    public static String switchCreateTime(Date date) {
        if (date == null) return "";
        long diff = System.currentTimeMillis() - date.getTime();
        long minute = 60 * 1000L;
        long hour = 60 * minute;
        long day = 24 * hour;
        if (diff < minute) return "刚刚";
        if (diff < hour) return diff / minute + "分钟前";
        if (diff < day) return diff / hour + "小时前";
        if (diff < 30 * day) return diff / day + "天前";
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }
}
