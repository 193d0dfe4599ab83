/*
 * Shows a circle's announcement in a bottom sheet, or a fixed placeholder text when the string
 * passed to the constructor is null or empty. The text is read only in onCreate, so it must be
 * supplied before the dialog is first shown.
 */
package cn.cyvinex.mappy.page_circle.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.utils.ScreenUtil;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class MS_Circle_Announcement_Dialog extends BottomSheetDialog {
    private String announcement;
    public MS_Circle_Announcement_Dialog(Context context, String announcement) {
        super(context , R.style.ActionSheetDialogStyle);
        this.announcement = announcement;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms_circle_announcement_dialog);
        TextView textView = findViewById(R.id.ms_circle_announcement_text);
        // Null and zero-length both take the placeholder, but a string of only spaces counts as
        // present and is shown as is.
        if(announcement == null || announcement.length() == 0){
            textView.setText("暂无公告");
        }else {
            textView.setText(announcement);
        }
        setViewLocation();
    }
    /**
     * Sizes the window to the screen height minus the status bar, and uses that value as both the
     * y offset and the height.
     */
    protected void setViewLocation() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.x = 0;
        params.y = ScreenUtil.getScreenHeight(getContext()) - ScreenUtil.getStatusBarHeight(getContext());
        params.width=ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = params.y;
        this.onWindowAttributesChanged(params);
    }

}
