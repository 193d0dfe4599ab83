package cn.cyvinex.mappy.app;

import android.app.Application;
import android.content.Context;

/**
 * The manifest's application class. It keeps the application context for the models and views that
 * have none of their own, and sets the screen density before the first activity adapts to it.
 */
public class MS_Application extends Application {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // MS_BaseActivity.onCreate reads the metrics that setDensity captures.
        MS_auto_convert.setDensity(this);
    }
}
