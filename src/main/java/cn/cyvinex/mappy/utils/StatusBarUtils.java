package cn.cyvinex.mappy.utils;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Status bar colour and icon colour. "Light mode" is a light bar with dark icons (white title
 * bars); "dark mode" is light icons over a dark header picture.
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
     * Light icons: clears SYSTEM_UI_FLAG_LIGHT_STATUS_BAR. type is a vendor flag of older ROMs;
     * every type uses the standard flag. Returns the type.
     */
    public static int StatusBarDarkMode(Activity activity, int type) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        return type;
    }

    /**
     * Dark icons: sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR. Returns 3, the standard flag type.
     */
    public static int StatusBarLightMode(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        return 3;
    }
}
