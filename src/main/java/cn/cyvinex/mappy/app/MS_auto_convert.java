/*
 * Rescales each Activity's display metrics so that layouts sized for a 375-unit-wide or
 * 667-unit-tall design fill the real screen. setDensity must run first: it stores the application
 * metrics, the status bar height and the original density and scaledDensity, and it registers a
 * listener that refreshes scaledDensity after a font change. setDefault and setOrientation then
 * overwrite the Activity's density, scaledDensity and densityDpi from those stored values.
 */
package cn.cyvinex.mappy.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import cn.cyvinex.mappy.utils.ScreenUtil;

public class MS_auto_convert {

    private static float appDensity;
    private static float appScaledDensity;
    private static DisplayMetrics appDisplayMetrics;
    private static int barHeight;

    /**
     * in Application onCreate
     *
     * @param application
     */
    public static void setDensity(final Application application) {
        //获取application的DisplayMetrics
        appDisplayMetrics = application.getResources().getDisplayMetrics();
        barHeight = ScreenUtil.getStatusBarHeight(application);

        // appDensity is zero only before the first call, so the densities are captured and the
        // listener registered just once; barHeight and appDisplayMetrics are refreshed on every
        // call.
        if (appDensity == 0) {
            //初始化的时候赋值
            appDensity = appDisplayMetrics.density;
            appScaledDensity = appDisplayMetrics.scaledDensity;

            //添加字体变化的监听
            application.registerComponentCallbacks(new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                    //字体改变后,将appScaledDensity重新赋值
                    if (newConfig != null && newConfig.fontScale > 0) {
                        appScaledDensity = application.getResources().getDisplayMetrics().scaledDensity;
                    }
                }

                @Override
                public void onLowMemory() {
                }
            });
        }
    }

    public static void setDefault(Activity activity) {
        setAppOrientation(activity, "width");
    }

    public static void setOrientation(Activity activity, String autoWidth) {
        setAppOrientation(activity, autoWidth);
    }

    private static Activity setAppOrientation(Activity activity, String autoWidth) {

        float targetDensity;
        float scale;

        // Only the exact string "height" selects height mode; any other value falls back to width,
        // and a null autoWidth throws NullPointerException.
        if (autoWidth.equals("height")) {
            // 高度要减去状态栏的高度
            targetDensity = (appDisplayMetrics.heightPixels - barHeight) / 667f;
            scale = targetDensity * (appScaledDensity / appDensity);
        } else {
            // For example, a screen 1080 pixels wide gives 1080 / 375 = 2.88, so 375 dp spans the
            // full width.
            targetDensity = appDisplayMetrics.widthPixels / 375f;
            // Keeps the user's font scale: if scaledDensity is 1.1 times density, then 2.88 × 1.1
            // = 3.168.
            scale = targetDensity * (appScaledDensity / appDensity);
        }

        DisplayMetrics activityDM = activity.getResources().getDisplayMetrics();
        activityDM.density = targetDensity;
        activityDM.scaledDensity = scale;
        // 160 dpi corresponds to a density of 1.0, so 2.88 gives 460.8, which is truncated to 460.
        activityDM.densityDpi = (int) (160f * targetDensity);
        return activity;
    }

}
