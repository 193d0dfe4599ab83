/*
 * Shows the user's star level and progress toward the next star. initView binds the views, wires
 * the back button and the two detail triggers, then calls down_load_date. On a successful response
 * that method feeds set_stars, set_progress and set_remark, which draw the result. Level_Detail is
 * a bottom sheet sized from the screen and status bar heights.
 */
package cn.cyvinex.mappy.page_user.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.utils.ScreenUtil;
import cn.cyvinex.mappy.utils.StatusBarUtils;
import cn.cyvinex.mappy.utils.Utils;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_User_Level_Activity extends MS_BaseActivity {

    private View goback;
    private View detail_dialog;
    private TextView remark;
    private LinearLayout starts_layout;
    private View progress, progress_back, listview;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_user_level_activity);

        goback = $(v -> finish(), R.id.ms_user_level_goback);
        // The detail view and the list both build a fresh Level_Detail on every tap; no dialog is
        // kept between taps.
        detail_dialog = $(v -> new Level_Detail(this).show(), R.id.ms_user_level_detail);
        remark = $(R.id.ms_user_level_remark);
        starts_layout = $(R.id.ms_user_level_stars_layout);
        progress = $(R.id.ms_user_level_progress);
        progress_back = $(R.id.ms_user_level_progress_back);
        listview = $(v -> new Level_Detail(this).show(), R.id.ms_user_level_list);
        StatusBarUtils.StatusBarDarkMode(this, 3);
        down_load_date();
    }

    private void down_load_date() {
        MS_Server.ser.get_user_level(MS_User.mstoken())
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (Utils.success(response)) {
                            // all_level is indexed by the current level to get the points needed
                            // for the next star. For example, points 30, level 2 and all_level
                            // [10, 20, 50] select two stars, fill 30/50 of the bar and show 20
                            // remaining.
                            JsonObject content = response.body().get("ms_content").getAsJsonObject();
                            int points = content.get("points").getAsInt();
                            int level = content.get("level").getAsInt();
                            JsonArray all_level = content.get("all_level").getAsJsonArray();
                            set_stars(level);
                            set_progress(points, all_level.get(level).getAsInt());
                            set_remark(all_level.get(level).getAsInt() - points);
                        }
                    }

                    // On failure no view is changed.
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                    }
                });
    }

    private void set_stars(int level) {
        // Marks the first level children as selected and never clears the others; level 0 selects
        // none.
        for (int i = 0; i < level; i++) {
            starts_layout.getChildAt(i).setSelected(true);
        }
    }

    private void set_progress(int value, int max_value) {
        int width = progress_back.getWidth();
        // Scales the track's width at the moment the response arrives by the points ratio, using
        // float division. For example, a 600 px track at 30 of 50 gives 360 px.
        progress.getLayoutParams().width = (int) (width * (value * 1.0f / max_value));
        // Changing the width field of the existing LayoutParams does not relayout the view by
        // itself, so a layout is requested.
        progress.requestLayout();
    }

    private void set_remark(int remark_int) {
        remark.setText("距离下一颗星还需" + remark_int + "星光");
    }

    /**
     * An inner class rather than a static one, so it can read the enclosing activity's context for
     * screen sizes.
     */
    class Level_Detail extends BottomSheetDialog {
        public Level_Detail(Context context) {
            super(context, R.style.ActionSheetDialogStyle);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.ms_user_level_detail_dialog);
            setViewLocation();
        }

        protected void setViewLocation() {
            Window dialogWindow = this.getWindow();
            // getAttributes returns the window's own params object, so the edits below change the
            // window's attributes directly.
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.x = 0;
            // y and height are both screen height minus status bar height. For example, a 2000 px
            // screen with an 80 px status bar gives 1920 for each.
            lp.y = ScreenUtil.getScreenHeight(MS_User_Level_Activity.this.context)
                    - ScreenUtil.getStatusBarHeight(MS_User_Level_Activity.this.context);
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = lp.y;
            this.onWindowAttributesChanged(lp);
        }

    }
}
