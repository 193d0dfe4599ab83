/*
 * A bottom sheet that edits a plan's title, remark and cover image in place: both text fields copy
 * every change straight back into the MS_Plan given to the constructor, so the caller's object is
 * already updated when the sheet closes. Tapping the cover launches an image picker through the
 * owning activity, and set_title_page loads a given image path or URL into the cover view. A touch
 * listener on the remark field decides whether a drag scrolls the field or its parent, and
 * switches focus and the soft keyboard between tap and drag. onCreate sizes the cover area and
 * finally stretches the window through setViewLocation.
 */
package cn.cyvinex.mappy.page_plan.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.models.MS_Plan;
import cn.cyvinex.mappy.utils.RoundImageView;
import cn.cyvinex.mappy.utils.ScreenUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class MS_Plan_Edit_Title_Dialog extends BottomSheetDialog {

    /**
     * Shared, mutable plan; the text watchers write into it directly, so edits are never held in
     * the dialog itself.
     */
    private MS_Plan plan;
    private Activity activity;

    private EditText remark_text;
    private EditText title_text;
    private RoundImageView title_page;

    public MS_Plan_Edit_Title_Dialog(Activity context,  MS_Plan ms_plan) {
        super(context, R.style.ActionSheetDialogStyle);
        this.activity   = context;
        this.plan       = ms_plan;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ms_plan_edit_title_dialog);

        // The cover height is a fixed fraction of the content width; for example 1080 px screen
        // minus 72 px of margin gives 1008, and 1008 × 0.3988604 ≈ 402 px high.
        int width  = ScreenUtil.getScreenWidth(activity) - Utils.dip2px(activity, 24);
        int height = (int) (width * 0.3988604f);
        findViewById(R.id.ms_plan_edit_title_page_layout).getLayoutParams().height = height;
        title_page = findViewById(R.id.ms_plan_edit_title_page_img);
        // set_title_page calls indexOf on its argument, so it is only reached for a non-null,
        // non-empty cover.
        if(plan.title_page != null && plan.title_page.length() > 0){
            set_title_page(plan.title_page);
        }
        title_page.setOnClickListener(v -> {
            // The picker is started from the activity, so the chosen image arrives in that
            // activity's onActivityResult under SELECT_TITLE_PAGE, not in this dialog.
            activity.startActivityForResult(
                    new Intent(Intent.ACTION_PICK).setType("image/*"),
                    SELECT_TITLE_PAGE);
        });

        title_text  = findViewById(R.id.ms_plan_edit_title_text);
        title_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                plan.title = title_text.getText() + "";
            }
        });
        // The text is set after the watcher is attached, so the watcher fires once at once and
        // plan.title is rewritten from the field; the remark text is set before its watcher and is
        // only rewritten once the user edits it.
        title_text.setText(plan.title);

        remark_text = findViewById(R.id.ems_plan_edit_remark_text);
        remark_text.setText(plan.remark);
        remark_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                plan.remark = remark_text.getText() + "";
            }
        });

        // 处理滑动冲突
        remark_text.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downx = event.getX();
                        downy = event.getY();
                        // While the field can still scroll up, the parent is told not to
                        // intercept, so a drag scrolls the remark text instead of the sheet.
                        if (remark_text.canScrollVertically(-1)) {
                            // 通知 父控件 不要影响 滚动时间
                            remark_text.getParent().requestDisallowInterceptTouchEvent(true);
                        } else {
                            remark_text.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Any vertical movement beyond 0.01 px from the down point counts as a
                        // drag: the field drops focus, the keyboard is hidden and the background
                        // turns white.
                        if ((Math.abs(event.getY() - downy)) > 0.01) {

                            remark_text.setFocusable(false);
                            InputMethodManager imm  = (InputMethodManager) getContext()
                                    .getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }

                            remark_text.setBackgroundResource(R.color.white);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // An up event at almost the same y as the down event counts as a tap,
                        // which restores focus, opens the keyboard and switches to the app
                        // background colour.
                        if ((Math.abs(event.getY() - downy)) < 0.01) {

                            remark_text.setFocusable(true);
                            remark_text.setFocusableInTouchMode(true);
                            remark_text.requestFocus();
                            InputMethodManager imm  = (InputMethodManager) getContext()
                                    .getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.showSoftInput(v, 0);
                            }
                            remark_text.setBackgroundResource(R.color.app_bg);
                        }
                        break;
                }
                // Returning false leaves the event to the EditText's own handling, so scrolling
                // and cursor placement keep working.
                return false;
            }
        });

        setViewLocation();
    }

    /**
     * Coordinates of the last ACTION_DOWN, kept across events so MOVE and UP can measure the
     * distance travelled.
     */
    float downx    = 0;
    float downy    = 0;

    private final int SELECT_TITLE_PAGE = 0x6fe;
    public void set_title_page(String url) {
        if (url.indexOf("cn.cyvinex.mappy") < 0) {
            url = "https://www.app-host.example" + url;
        }
        title_page.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // With the disk cache off, every call fetches the image again instead of reusing a stored
        // copy.
        Glide.with(activity)
                .load(url)
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .centerCrop())
                .into(title_page);
    }

    protected void setViewLocation() {
        Window window         = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.x        = 0;
        // The window is as tall as the screen minus the status bar, e.g. 2340 − 80 = 2260 px, and
        // y is set to the same value.
        layoutParams.y        = ScreenUtil.getScreenHeight(activity) - ScreenUtil.getStatusBarHeight(activity);
        layoutParams.width    = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height   = layoutParams.y;
        this.onWindowAttributesChanged(layoutParams);
    }
}
