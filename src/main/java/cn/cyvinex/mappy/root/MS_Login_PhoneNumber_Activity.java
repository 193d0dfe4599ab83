/*
 * Collects a phone number, formats it as 3-4-4 digit groups while typing, and enables commit only
 * when the digits match one of four patterns. Commit checks whether the number belongs to a
 * destroyed account and may ask for confirmation. It then requests an SMS code and opens the code
 * screen for a result. The static time and number shared with the code screen skip a new request
 * within 60 s. When the code screen returns RESULT_OK, the user's status picks the next screen.
 */
package cn.cyvinex.mappy.root;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.utils.Utils;

import com.google.gson.JsonObject;

import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Login_PhoneNumber_Activity extends MS_BaseActivity {
    /**
     * Epoch milliseconds of the last successful code request. At its start value of 0, the 60 s
     * checks here and in the code screen are false.
     */
    public static long lastCodeRequestTime = 0;
    /** Number that the request at lastCodeRequestTime was sent to. */
    private static String lastCodeRequestNumber = null;
    private ImageView commit;
    private EditText editText;

    private final int MSM_RES = 454;
    private TextView ysxy,yhxy;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_login_phone_number_activity);
        editText = $(R.id.ms_login_edit_text);
        yhxy = $(view -> {startActivity(new Intent(MS_Login_PhoneNumber_Activity.this,MS_Agreement_Activity.class).putExtra("URL","https://www.service.example/agreement.html"));},R.id.ms_regist_yhxy);
        ysxy = $(view -> {startActivity(new Intent(MS_Login_PhoneNumber_Activity.this,MS_Agreement_Activity.class).putExtra("URL","https://www.service.example/privacy.html"));},R.id.ms_regist_ysxy);
        commit = $(view -> check_account(), R.id.ms_commit_btn);
        commit.setEnabled(false);
        // activityList comes from the base activity. Every listed activity other than this one is
        // finished.
        for (Activity a : activityList) {
            if (a != this)
                a.finish();
        }
        // Any saved token is dropped on each visit. The code screen writes a new one after a
        // successful verification.
        getSharedPreferences("userInfo",MODE_PRIVATE).edit().remove("Ms_token").commit();
    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);
        String text = getSharedPreferences("userInfo",MODE_PRIVATE).getString("phone_number","");
        editText.setText(text);
        // Checks the refilled number once, so a valid saved number enables commit without any
        // typing.
        check_number(text);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String text = s.toString();
                int length = text.length();
                // Inserts or removes the dash at index 3: "1381" becomes "138-1", and deleting
                // back to "138-" gives "138". The setText call fires this watcher again, but the
                // new length (3 or 5) matches neither branch, so it does not loop.
                if (length == 4) {
                    if (text.substring(3).equals(new String("-"))) {
                        String text2 = text.substring(0, 3);
                        editText.setText(text2);
                        editText.setSelection(text2.length()); //将光标移至最后
                    } else {
                        String text2 = text.substring(0, 3) + "-" + text.substring(3);
                        editText.setText(text2);
                        editText.setSelection(text2.length()); //将光标移至最后
                    }
                } else if (length == 9) {
                    if (text.substring(8).equals(new String("-"))) {
                        String text2 = text.substring(0, 8);
                        editText.setText(text2);
                        editText.setSelection(text2.length());
                    } else {
                        String text2 = text.substring(0, 8) + "-" + text.substring(8);
                        editText.setText(text2);
                        editText.setSelection(text2.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                check_number(editable.toString());
            }
        });

    }
    /**
     * Dashes are stripped first, and matches() needs the whole string to fit one alternative. For
     * example, "138-1234-5678" becomes "13812345678", which matches the first pattern as the
     * prefix 138 plus 8 digits. Any other length or prefix matches none of the patterns and
     * disables commit.
     */
    private void check_number(String s){
        Pattern pattern1 = Pattern.compile("^((13[4-9])|(14[7-8])|(15[0-2,7-9])|(165)|(178)|(18[2-4,7-8])|(19[5,7,8]))\\d{8}|(170[3,5,6])\\d{7}$");
        Pattern pattern2 = Pattern.compile("^((13[0-2])|(14[5,6])|(15[5-6])|(16[6-7])|(17[1,5,6])|(18[5,6])|(196))\\d{8}|(170[4,7-9])\\d{7}$");
        Pattern pattern3 = Pattern.compile("^((133)|(149)|(153)|(162)|(17[3,7])|(18[0,1,9])|(19[0,1,3,9])|(392))\\d{8}|((170[0-2])|(174[0-5]))\\d{7}$");
        Pattern pattern4 = Pattern.compile("^((192))\\d{8}$");
        s = s.replaceAll("-","");
        if (!pattern1.matcher(s).matches() && !pattern2.matcher(s).matches() && !pattern3.matcher(s).matches() && !pattern4.matcher(s).matches()){
            commit.setEnabled(false);
        }else {
            commit.setEnabled(true);
        }
    }

    private void check_account(){
        // The reply's "ms_content.is_destroyed" flag decides: false goes straight to get_msm, true
        // shows a dialog first. An unsuccessful or failed reply does nothing.
        String num = editText.getText().toString().replaceAll("-","");
        MS_Server.ser.check_number(num).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)){
                    if (response.body().getAsJsonObject("ms_content").get("is_destroyed").getAsBoolean()){
                        new android.app.AlertDialog.Builder(context)
                                .setTitle("已注销用户登录")
                                .setMessage("此账号已注销，是否重新启用并恢复已有数据？")
                                .setPositiveButton("取消", (dialogInterface, i) -> {
                                    editText.setText("");
                                })
                                .setNegativeButton("确定", (dialogInterface, i) -> {
                                    get_msm();
                                }).show();
                    }else {
                        get_msm();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    private void get_msm(){
        String num = editText.getText().toString().replaceAll("-","");
        // The formatted text, dashes included, is saved for refilling on the next visit. The
        // server only ever gets num without dashes.
        getSharedPreferences("userInfo",MODE_PRIVATE).edit().putString("phone_number",editText.getText().toString()).commit();
        // Within 60 s of the last successful request for the same number no new code is sent;
        // the user goes straight to code entry.
        if (num.equals(lastCodeRequestNumber) && System.currentTimeMillis() - lastCodeRequestTime < 60000){
            startActivityForResult(new Intent(context, MS_Login_MSMCode_Activity.class).putExtra("phone_number",num),MSM_RES);
        }else {
            MS_Server.ser.get_Authentication(num,"0").enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // Time and number are recorded only on success, so a failed request leaves the
                    // previous 60 s window unchanged.
                    if (Utils.success(response)){
                        lastCodeRequestTime = System.currentTimeMillis();
                        lastCodeRequestNumber = num;
                        startActivityForResult(new Intent(context, MS_Login_MSMCode_Activity.class).putExtra("phone_number",num),MSM_RES);
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {

                }
            });
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The code screen sets currend_user before it returns RESULT_OK. Status "sign_in" opens
        // the main screen, and any other status opens profile setup.
        if (requestCode == MSM_RES && resultCode == RESULT_OK && MS_User.currend_user != null){
            if (MS_User.currend_user.status.equals("sign_in")){
                startActivity(new Intent(context,MainActivity.class));
            }else {
                startActivity(new Intent(context,MS_Login_SetUserInfo_Activity.class));
            }
            finish();
        }
    }


}
