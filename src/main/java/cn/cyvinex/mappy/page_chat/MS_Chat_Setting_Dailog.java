/*
 * Bottom action sheet opened from the chat title bar. The constructor applies
 * ActionSheetDialogStyle, and onCreate inflates the settings layout, sets the window position and
 * size through setViewLocation, then looks up its two option views.
 */
package cn.cyvinex.mappy.page_chat;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import cn.cyvinex.mappy.R;

/**
 * 采用 R.style.ActionSheetDialogStyle 样式的 Dialog
 */
public class MS_Chat_Setting_Dailog extends Dialog {
    
    /**
     * The host activity supplies the layout inflater and the screen height.
     */
    private Activity activity;
    
    /*屏蔽选项按钮*/
    private View dia_shield;
    private View dia_abrogate;
    
    public MS_Chat_Setting_Dailog(Activity activity) {
        super(activity, R.style.ActionSheetDialogStyle);
        //设置主Activity
        this.activity = activity;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(LayoutInflater.from(activity).inflate(R.layout.ms_chat_setting_dailog_layout, null));
        //设置dialog显示的位置
        setViewLocation();
        dia_shield = findViewById(R.id.details_dialog_lin_shield);
        dia_abrogate = findViewById(R.id.detail_dialog_abrogate);
    }
    
    /**
     * 设置dialog显示的位置
     */
    protected void setViewLocation() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        
        // getMetrics fills displayMetrics with the app's display size; its height becomes the
        // window's y offset below.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        //窗口的高度
        int screenHeight = displayMetrics.heightPixels;
        
        // The dialog's current window attributes are edited in place and then applied through
        // onWindowAttributesChanged.
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        wl.x = 0;
        wl.y = screenHeight;
        // 以下这两句是为了保证按钮可以水平满屏
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        
        // 设置显示位置
        onWindowAttributesChanged(wl);
        
    }
}
