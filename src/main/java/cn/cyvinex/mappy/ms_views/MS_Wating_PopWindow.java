/*
 * Full-screen waiting overlay kept as a single static instance, opened with show and closed with
 * close from any caller.
 */
package cn.cyvinex.mappy.ms_views;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;

public class MS_Wating_PopWindow extends PopupWindow {

    /**
     * Created on the first show with that call's context and reused afterwards, so later contexts
     * are ignored.
     */
    private static MS_Wating_PopWindow pop;
    public static void show(Context context){
        //初始化
        if(pop==null){
            pop = new MS_Wating_PopWindow(context);
        }
        if(pop.isShowing()){
            // Dismissing first lets a repeat call show the popup again.
            pop.dismiss();
        }
        // Centered over the window of the base activity's static root view.
        pop.showAtLocation(MS_BaseActivity.app_root_view, Gravity.CENTER, 0, 0);
    }

    public static void close(){
        if(pop != null && pop.isShowing()){
            pop.dismiss();
        }
    }

    private MS_Wating_PopWindow(Context context){
        super();
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusable, so the popup takes key and touch input while it is up.
        setFocusable(true);
        View view = LayoutInflater.from(context).inflate(R.layout.ms_waiting_window, null);
        setContentView(view);

        // dismiss automatically after 10 seconds
        Handler handler = new Handler();
        // Posted once at construction, so the delay counts from creation, not from each show; new
        // Handler() binds to the constructing thread's looper.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MS_Wating_PopWindow.this.dismiss();
            }
        }, 10000);

    }

}
