/*
 * Shows a bottom sheet where the user types a plan name and creates that plan on the server.
 * onCreate inflates the layout, routes clicks on the close and create views to the single onClick
 * handler, and then sizes the window. The create view runs postPlan, which sends the user's token
 * and the typed name asynchronously and closes the sheet only when the server reports success.
 */
package cn.cyvinex.mappy.page_plan.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.utils.ToastUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Plan_Add_Dialog extends BottomSheetDialog implements View.OnClickListener {


    private Activity activity;
    private TextView _dialog_project_establish;
    private EditText  plan_name;
    private ImageView _dialog_off;

    public MS_Plan_Add_Dialog(Activity activity) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.activity = activity;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated with no parent; setContentView below makes it the sheet's
        // content.
        View view = LayoutInflater.from(activity).inflate(R.layout.ms_plan_add_dailog, null);

        _dialog_project_establish = view.findViewById(R.id._dialog_project_establish);
        plan_name = view.findViewById(R.id.plan_name);
        _dialog_off = view.findViewById(R.id._dialog_off);

        _dialog_project_establish.setOnClickListener(this);
        _dialog_off.setOnClickListener(this);
        setContentView(view);
        setViewLocation();
    }


    /**
     * Pins the window to the left edge with y set to the full screen height in pixels, makes it
     * fill the screen in both directions, and applies the changed attributes through
     * onWindowAttributesChanged.
     */
    private void setViewLocation() {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenHeight = dm.heightPixels;
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.x = 0;
        p.y = screenHeight;
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        p.height = ViewGroup.LayoutParams.MATCH_PARENT;
        onWindowAttributesChanged(p);
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view fall through the switch and do nothing.
        switch (v.getId()){
            case R.id._dialog_off:
                this.dismiss();
                break;

            case R.id._dialog_project_establish:
                postPlan();
                break;
        }
    }

    private void postPlan(){
        // The name is sent exactly as typed, so an empty field still produces a request and the
        // server decides whether it is acceptable.
        Call<JsonObject> call = MS_Server.ser.post_plan(MS_User.mstoken(),plan_name.getText().toString());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // On a failed result the server's ms_message text is shown if a body is present,
                // otherwise a fixed creation-failure toast; in both cases the sheet stays open so
                // the user can retry.
                if (Utils.success(response)) {
                    dismiss();
                } else if (response.body() != null) {
                    ToastUtil.showLong(activity, response.body().get("ms_message").getAsString());
                } else {
                    ToastUtil.showLong(activity, "创建失败");
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network or conversion failures also leave the sheet open and only show a
                // request-failure toast.
                ToastUtil.showLong(activity, "请求失败");
            }
        });
    }
}
