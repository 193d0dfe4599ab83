/*
 * Offers three publishing choices in a dialog: a single travel post, a batch of travel posts, or a
 * blog post. Each choice starts its publishing screen and then dismisses the dialog. When a circle
 * identifier is given, the batch choice is hidden, and the identifier goes to the single-travel
 * and blog screens as "circle_identifier". onCreate also makes the window full width with wrapped
 * height.
 */
package cn.cyvinex.mappy.page_create.create_dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.page_create.create_activity.MS_Publish_Blogs_Activity;
import cn.cyvinex.mappy.page_create.create_activity.MS_Publish_Travel_Activity;
import cn.cyvinex.mappy.page_create.create_activity.MS_Publish_Travel_batch_Activity;
import cn.cyvinex.mappy.utils.ScreenUtil;

// 类描述：创建dialog
public class MS_Create_Publish_Dialog extends Dialog {

    private Activity activity;
    private View root;
    /**
     * May be null, and null is forwarded as the extra; it also decides whether the batch option
     * stays visible.
     */
    private String c_identifier;

    public MS_Create_Publish_Dialog(Activity context, String c_identifier) {
        super(context, R.style.ActionSheetDialogStyle);
        this.activity = context;
        this.c_identifier = c_identifier;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = LayoutInflater.from(activity).inflate(R.layout.ms_create_travel_dailog, null);
        setContentView(root);

        root.findViewById(R.id.ms_create_travel_dailog_single).setOnClickListener(v -> show_single() );
        root.findViewById(R.id.ms_create_travel_dailog_mutile).setOnClickListener(v -> show_mutile() );
        root.findViewById(R.id.ms_create_blog_dailog_single).setOnClickListener(v -> show_blog() );
        // Only the batch choice is hidden here, and the batch screen is the only one that never
        // receives the circle identifier.
        if (c_identifier != null) {
            root.findViewById(R.id.ms_create_travel_dailog_mutile).setVisibility(View.GONE);
        }

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.x = 0;
        // The root view has not been laid out yet, so getHeight() returns 0 and y equals the
        // screen height, for example 2340 on a 2340-pixel-tall screen.
        params.y = ScreenUtil.getScreenHeight(activity) - root.getHeight();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.onWindowAttributesChanged(params);
    }

    private void show_blog() {
        activity.startActivity(new Intent(activity, MS_Publish_Blogs_Activity.class).putExtra("circle_identifier", c_identifier) );
        dismiss();
    }

    private void show_single() {
        activity.startActivity(new Intent(activity, MS_Publish_Travel_Activity.class).putExtra("circle_identifier", c_identifier) );
        dismiss();
    }

    /**
     * Starts the batch screen without the circle identifier, and it can only be reached when
     * c_identifier is null.
     */
    private void show_mutile() {
        activity.startActivity(new Intent(activity, MS_Publish_Travel_batch_Activity.class));
        dismiss();
    }
}
