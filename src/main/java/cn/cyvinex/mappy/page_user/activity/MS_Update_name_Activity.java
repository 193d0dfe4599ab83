/*
 * Lets the user edit their name and save it to the server. initView builds the title bar, whose
 * commit button calls UpName, and finds the edit field. setData uses both of these, so it relies
 * on initView having run first: it fills the field from the "user_name" intent extra and keeps the
 * commit button enabled only while the text is non-empty. UpName sends the text with the current
 * user's token, and on a successful response it reports RESULT_OK to the caller and closes.
 */
package cn.cyvinex.mappy.page_user.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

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

public class MS_Update_name_Activity extends MS_BaseActivity {

    private MS_TitleBar titleBar;
    private EditText edName;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_upname_activity);
        titleBar = new MS_TitleBar(this)
                .set_title_text("名字")
                .set_commit_text("完成")
                .set_commit_ntn_lisener(v -> UpName());
        edName = $(R.id.ed_name);
    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);
        // The text is set before the watcher is attached, so filling in the old name does not call
        // afterTextChanged and leaves the commit button's enabled state unchanged.
        edName.setText(getIntent().getStringExtra("user_name"));
        edName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the length is checked, so whitespace counts as text: a single space (length
                // 1) enables the button.
                titleBar.set_commit_btn_enabled(edName.getText().length() > 0);
            }
        });
    }

    private void UpName() {
        String name = edName.getText().toString();
        // The name goes out as the only "name" part of a multipart/form-data body, exactly as
        // typed, with no trimming.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("name", name);

        MS_Server.ser.update_user(MS_User.mstoken(), builder.build())
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // On a failed call or an unsuccessful response the screen stays open, so
                        // the user can retry; only a failed call shows a message.
                        if (Utils.success(response)) {
                            // RESULT_OK tells an activity that started this screen for a result
                            // that the name was accepted.
                            MS_Update_name_Activity.this.setResult(RESULT_OK);
                            MS_Update_name_Activity.this.finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        showShotToast("网络错误，修改失败");
                    }
                });
    }
}
