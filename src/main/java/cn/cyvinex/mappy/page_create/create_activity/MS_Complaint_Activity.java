/*
 * Shows a complaint form and posts the typed remark, together with the "identifier" and "type"
 * extras from the launching intent and the current user's token, through MS_Server. The request
 * runs asynchronously with Retrofit's enqueue. Utils.success decides the outcome: success shows a
 * toast and closes the screen, while a rejected response or a transport failure only shows a toast
 * and leaves the form open.
 */
package cn.cyvinex.mappy.page_create.create_activity;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.utils.Utils;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Complaint_Activity extends MS_BaseActivity {
    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_complaint_activity);

        new MS_TitleBar(this)
                .hiden_right_btn()
                .set_title_text("举报");

        EditText remark = $(R.id.ms_complaint_remark_edit_text);
        TextView commit_btn = $(R.id.ms_complaint_commit_btn);

        // Both extras are read once when the view is built, and each click reuses them; either may
        // be null if the launcher did not supply it.
        String identifier = getIntent().getStringExtra("identifier");
        String type = getIntent().getStringExtra("type");

        commit_btn.setOnClickListener(v -> {
            // The remark is read when the button is clicked, not when the screen opens, so the
            // latest edit is sent; each tap enqueues a separate request.
            MS_Server.ser.post_complaint(MS_User.mstoken(),identifier, type,remark.getText().toString())
                    .enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            if(Utils.success(response)) {
                                showShotToast("举报成功");
                                // The screen closes only on success, so after a failure the typed
                                // remark stays in place for another attempt.
                                finish();
                            } else {
                                showShotToast("举报失败");
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            showShotToast("请求失败");
                        }
                    });
        });
    }
}
