package cn.cyvinex.mappy.utils;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Status bar colour and icon colour.
 */
public class StatusBarUtils {

    /**
     * Takes a colour resource id (e.g. R.color.white).
     */
    public static void setStatusBarColor(Activity activity, int colorRes) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorRes, activity.getTheme()));
    }

    /**
     * Dark icons on a light status bar. type is a vendor flag from older ROMs; all types use the
     * standard light-status-bar flag. Returns the type applied.
     */
    public static int StatusBarDarkMode(Activity activity, int type) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        return type;
    }

    /**
     * Light icons: clears the light-status-bar flag. Returns 3 (the standard flag type).
     */
    public static int StatusBarLightMode(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        return 3;
    }
}
