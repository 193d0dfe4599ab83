/*
 * Opens a near full-screen editor for a circle's announcement that writes each change straight
 * into the MS_Circle passed in. The caller's object therefore already holds the edited text when
 * the dialog closes, and there is no separate save step. A touch listener on the field tells taps
 * from drags by vertical travel: a tap enables focus and shows the keyboard, and a drag drops
 * focus and hides it. The back button hides the keyboard and dismisses.
 */
package cn.cyvinex.mappy.page_circle.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.models.MS_Circle;
import cn.cyvinex.mappy.utils.ScreenUtil;

public class MS_Circle_Create_Gonggao_Dialog extends Dialog {
    private Activity activity;
    private MS_Circle circle;
    private EditText editText;
    /**
     * Touch-down position, kept across events so the later move and release events can measure
     * vertical travel from it.
     */
    float downx = 0,downy = 0;
    public MS_Circle_Create_Gonggao_Dialog(Activity activity, MS_Circle circle) {
        super(activity , R.style.ActionSheetDialogStyle);
        this.activity = activity;
        this.circle = circle;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View view = LayoutInflater.from(activity).inflate(R.layout.ms_public_text_activity,null);
        editText = view.findViewById(R.id.et_public);
        // Seeds the field with the current announcement before the watcher is attached, so this
        // initial setText does not write back into the circle.
        editText.setText(circle.announcement);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Copies the whole current text into the shared circle as a String on every
                // change, including deletions down to an empty string.
                circle.announcement = s + "";
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() ){
                    case MotionEvent.ACTION_DOWN:
                        downx = event.getX();
                        downy = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // A release within 0.01 vertically of the touch-down counts as a tap. For
                        // example, down at y=200.0 and up at y=200.0 makes the field focusable,
                        // requests focus and shows the keyboard.
                        if (Math.abs(event.getY()-downy)<0.01){
                            editText.setFocusable(true);
                            editText.setFocusableInTouchMode(true);
                            editText.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if(imm != null){
                                imm.showSoftInput(v,0);
                            }
                            editText.setBackgroundResource(R.color.app_bg);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Any vertical drift above 0.01 is treated as a drag: the field stops
                        // being focusable, the keyboard is hidden through the inflated view's
                        // window token, and the background is switched back.
                        if (Math.abs(event.getY()-downy)>0.01){
                            editText.setFocusable(false);
                            InputMethodManager mm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (mm != null) {
                                mm.hideSoftInputFromWindow(view.getWindowToken(),
                                        InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                            editText.setBackgroundResource(R.color.white);
                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the EditText still gets its
                // normal touch handling after these checks.
                return false;
            }
        });
        View back_btn = view.findViewById(R.id.ms_travel_select_blog_dialog_goback);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null){
                    // Hides the keyboard using the button's window token before dismissing. No
                    // text needs saving here because the watcher has already copied it into the
                    // circle.
                    imm.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                }
                dismiss();
            }
        });
        setContentView(view);
        setViewLocation();
    }
    protected void setViewLocation() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.x = 0;
        params.y = ScreenUtil.getScreenHeight(activity) - ScreenUtil.getStatusBarHeight(activity);
        params.width=ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = params.y;
        this.onWindowAttributesChanged(params);
    }
}
