package cn.cyvinex.mappy.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * Watches the decor view's global layout: when the visible height shrinks by more than 200 px
 * the soft keyboard is taken as shown, and as hidden when it grows back.
 */
public class SoftKeyBoardListener {

    private final View rootView;
    private int visibleHeight;
    private boolean keyboardShown;

    public SoftKeyBoardListener(Activity activity) {
        rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            int height = r.height();
            if (visibleHeight == 0) {
                visibleHeight = height;
                return;
            }
            if (visibleHeight - height > 200) {
                keyboardShown = true;
                visibleHeight = height;
            } else if (height - visibleHeight > 200) {
                keyboardShown = false;
                visibleHeight = height;
            }
        });
    }
}
