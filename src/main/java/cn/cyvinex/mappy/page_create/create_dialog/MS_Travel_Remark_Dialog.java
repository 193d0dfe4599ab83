/*
 * Full-height dialog for editing a travel's remark text in an EditText. Every change is written
 * straight into travel.remark, so there is no save step and any way of closing keeps the text. A
 * touch listener tells taps from drags: a tap gives focus and the keyboard, and a drag drops both.
 */
package cn.cyvinex.mappy.page_create.create_dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.utils.ScreenUtil;

public class MS_Travel_Remark_Dialog extends Dialog {

    private Activity activity;
    private MS_Publish travel;
    private EditText editText;
    /**
     * Touch-down coordinates; downy is compared against later MOVE and UP events.
     */
    float downx = 0 ,downy = 0;

    public MS_Travel_Remark_Dialog(Activity activity, MS_Publish travel) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.activity = activity;
        this.travel = travel;

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View  materialLayout = LayoutInflater.from(activity).inflate(R.layout.ms_public_text_activity, null);
        editText = materialLayout.findViewById(R.id.et_public);
        editText.setText(travel.remark);
        // The listener is added after setText, so loading the existing remark does not fire it.
        // After that, each change copies the whole text into travel.remark.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


               travel.remark = s + "";


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
         // Taps and drags are told apart by vertical distance from the down point. An ACTION_UP
         // within 0.01 px of downy counts as a tap: it enables focus, shows the keyboard and sets
         // the editing background. Any ACTION_MOVE more than 0.01 px away removes focusability,
         // hides the keyboard and restores white. Returning false lets the EditText still handle
         // each event, for scrolling and cursor placement.
         editText.setOnTouchListener(new View.OnTouchListener() {

             @Override
             public boolean onTouch(View v, MotionEvent event) {
                 switch (event.getAction()) {
                     case MotionEvent.ACTION_DOWN:
                     downx = event.getX();
                     downy = event.getY();
                     break;
                     case MotionEvent.ACTION_UP:
                         if (  Math.abs(event.getY() - downy) < 0.01 ) {
                             editText.setFocusable(true);
                             editText.setFocusableInTouchMode(true);
                             editText.requestFocus();
                             InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                             if (inputManager != null) {
                                 inputManager.showSoftInput(v, 0);
                             }
                             editText.setBackgroundResource(R.color.app_bg);
                         }
                         break;
                     case MotionEvent.ACTION_MOVE:
                         if (  Math.abs(event.getY() - downy) > 0.01 ) {
                             editText.setFocusable(false);
                             InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                             if (inputManager != null) {
                                 inputManager.hideSoftInputFromWindow(materialLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                             }
                             editText.setBackgroundResource(R.color.white);
                         }
                         break;
                 }
                 return false;
             }
         });


        // The keyboard is hidden before dismissing, so it does not stay over the activity.
        materialLayout.findViewById(R.id.ms_travel_select_blog_dialog_goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                MS_Travel_Remark_Dialog.this.dismiss();
            }
        });



        setContentView(materialLayout);
        //设置dialog的位置和宽高等属性
        setViewLocation();


    }

    /**
     * Same window sizing as the base dialog: full width, with y and height set to screen height
     * minus status bar height, applied through onWindowAttributesChanged.
     */
    protected void setViewLocation() {
        Window dialogWindow = getWindow();

        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.x = 0; // 新位置X坐标
        p.y = ScreenUtil.getScreenHeight(this.activity) - ScreenUtil.getStatusBarHeight(this.activity); // 新位置Y坐标
        p.width = WindowManager.LayoutParams.FILL_PARENT; // 宽度
        p.height = p.y;
        onWindowAttributesChanged(p);
    }
}
