/*
 * Edits the user's signature. The field is prefilled from the "about_me" extra, and the title
 * bar's done button posts it as a multipart form to update_user with the current token. On a
 * response accepted by Utils.success the screen returns RESULT_OK and closes, and a network
 * failure shows a short toast.
 */
package cn.cyvinex.mappy.page_user.activity;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.utils.Utils;

import com.google.gson.JsonObject;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 个性签名
 */

public class MS_UpAutograph_Activity extends MS_BaseActivity {
    private EditText edAutograph;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_upautograph_activity);
        new MS_TitleBar(this)
                .set_title_text("个性签名")
                .set_commit_ntn_lisener(v -> {
                    UpAutograph();
                }).set_commit_text("完成");
        edAutograph = $(R.id.ed_autograph);
        // If the caller passes no "about_me" extra, getStringExtra yields null and the field
        // starts empty.
        edAutograph.setText(getIntent().getStringExtra("about_me"));
    }

    private void UpAutograph() {
        // The text is sent as typed, without trimming; an empty field still goes out as an empty
        // about_me part.
        String about_me = edAutograph.getText().toString();
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("about_me", about_me);
        MS_Server.ser.update_user(MS_User.mstoken(), builder.build())
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (Utils.success(response)) {
                            // RESULT_OK is set only on success, so the caller reloads; on a
                            // rejected response the screen stays open with no message.
                            setResult(RESULT_OK);
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Toast.makeText(MS_UpAutograph_Activity.this, "网络错误，修改失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
