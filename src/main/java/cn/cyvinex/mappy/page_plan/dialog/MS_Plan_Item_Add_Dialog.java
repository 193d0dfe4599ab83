/*
 * A bottom sheet offering two ways to add a plan item: picking a new location or choosing one from
 * the favourites. Each option starts an activity for result from the owning activity with its own
 * request code, then dismisses the sheet, so the outcome is handled by that activity. Callers get
 * the sheet from the static dialog() factory rather than a constructor.
 */
package cn.cyvinex.mappy.page_plan.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.page_plan.activity.MS_Faver_Selector_Activity;
import cn.cyvinex.mappy.page_plan.activity.MS_Plan_Locate_Activity;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Only one instance exists at a time. dialog() returns the existing one for the same context and
 * replaces it for a different context. Cancel also goes through dismiss, so it resets the instance
 * too.
 */
public class MS_Plan_Item_Add_Dialog extends BottomSheetDialog {

    private        Activity activity;
    private static MS_Plan_Item_Add_Dialog instance = null;

    /**
     * Request codes the owning activity compares in onActivityResult to tell a favourite pick from
     * a new location.
     */
    public final static int SEL_FAVER = 0x26fe;
    public final static int NEW_LOCATIN = 0x2700;

    public static MS_Plan_Item_Add_Dialog dialog(Activity context) {
        // The owning activity is compared by reference, so a new activity always gets a new dialog
        // bound to it.
        if (instance == null || instance.activity != context) {
            instance = new MS_Plan_Item_Add_Dialog(context);
        }
        return instance;
    }

    private MS_Plan_Item_Add_Dialog(Activity context) {
        super(context, R.style.ActionSheetDialogStyle);
        this.activity = context;
    }

    @Override
    public void show() {
        // Calling show on a sheet that is already visible does nothing.
        if (!instance.isShowing()) {
            super.show();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        instance = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view               = inflater.inflate(R.layout.ms_plan_item_add_dialog, null);
        setContentView(view);

        // Called after setContentView, so the window and its attributes exist when they are
        // changed.
        setViewLocation();

        view.findViewById(R.id.ms_plan_item_add_dialog_new).setOnClickListener(v -> {
            activity.startActivityForResult(new Intent(
                    activity, MS_Plan_Locate_Activity.class),
                    NEW_LOCATIN);
            // dismiss also clears the static instance, so the next dialog() call builds a new
            // sheet.
            dismiss();
        });
        view.findViewById(R.id.ms_plan_item_add_dialog_faver).setOnClickListener(v -> {
            activity.startActivityForResult(new Intent(activity,
                            MS_Faver_Selector_Activity.class), SEL_FAVER);
            dismiss();
        });
        view.findViewById(R.id.ms_plan_item_add_dialog_cancel).setOnClickListener(v -> {
            this.cancel();
        });
    }

    private void setViewLocation() {
        DisplayMetrics dm   = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight        = dm.heightPixels;

        Window window               = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();

        layoutParams.x      = 0;// 新位置X坐标
        // y is the full screen height, and width and height match the parent.
        layoutParams.y      = screenHeight; // 新位置Y坐标
        layoutParams.width  = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        this.onWindowAttributesChanged(layoutParams);
    }

}
