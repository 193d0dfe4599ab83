/*
 * Takes the verification code for the number passed in "phone_number" and sends it to the server.
 * On success it stores the returned user and token and finishes with RESULT_OK, so the phone
 * number screen can decide where to go next. A resend link is locked behind a 60 s countdown. The
 * countdown starts after each successful resend and, on entry, resumes from the request time
 * shared by the phone number screen.
 */
package cn.cyvinex.mappy.root;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.utils.Utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.wynsbin.vciv.VerificationCodeInputView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Login_MSMCode_Activity extends MS_BaseActivity {
    private VerificationCodeInputView codeInputView;
    private String phone_number;
    private TextView try_agin;
    private MyCountDownTimer countDownTimer;
    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_login_msm_code_activity);
        codeInputView = $(R.id.ms_login_code_edit_text);
        try_agin = $(R.id.ms_login_code_try_agin);
        $(view ->{finish();}, R.id.ms_login_code_cancel_btn);
        phone_number = getIntent().getStringExtra("phone_number");
    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);
        codeInputView.setOnInputListener(new VerificationCodeInputView.OnInputListener() {
            @Override
            public void onInput() {

            }

            @Override
            public void onComplete(String code) {
                // The completed code goes straight to send_code, and partial input sends nothing.
                send_code(code);
            }
        });
        try_agin.setOnClickListener(view -> {
            // "0" is the same second argument the phone number screen uses. A failed resend,
            // whether from the network or the server, shows nothing and leaves the link as it was.
            MS_Server.ser.get_Authentication(phone_number,"0").enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (Utils.success(response)){
                        // Only a successful resend starts a full 60000 ms countdown, which keeps
                        // the link disabled until it ends.
                        countDownTimer = new MyCountDownTimer(60000,1000);
                        countDownTimer.start();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {

                }
            });
        });

        // lastCodeRequestTime is the time of the last successful code request made on the phone
        // number screen. The remaining countdown resumes from it, e.g. a request made 15 s ago
        // gives a 45000 ms timer.
        if (System.currentTimeMillis() - MS_Login_PhoneNumber_Activity.lastCodeRequestTime < 60000){
            countDownTimer = new MyCountDownTimer(60000 - (System.currentTimeMillis() - MS_Login_PhoneNumber_Activity.lastCodeRequestTime),1000);
            countDownTimer.start();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer exists only if a countdown was started. Cancelling it stops ticks from
        // touching try_agin after the screen is gone.
        if (countDownTimer != null)
            countDownTimer.cancel();
    }


    /**
     * On success the "ms_content" object becomes MS_User.currend_user. Only a non-empty ms_token
     * is saved under "Ms_token" before finishing with RESULT_OK; with an empty token the screen
     * stays open. On a server error, "ms_message" is toasted when a body exists, and the input is
     * cleared for another try.
     */
    private void send_code(String code){
        MS_Server.ser.get_RegistAuthCode(phone_number,code).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)){
                    MS_User.currend_user =  new Gson().fromJson(response.body().get("ms_content"),MS_User.class);
                        if (MS_User.currend_user.ms_token != null && MS_User.currend_user.ms_token.length()>0){
                            // commit() writes synchronously, so the token is stored before
                            // finish() runs.
                            context.getSharedPreferences("userInfo",MODE_PRIVATE).edit().putString("Ms_token",MS_User.currend_user.ms_token).commit();
                            setResult(RESULT_OK);
                            finish();
                        }
                }else {
                    if (response.body() != null)
                        showShotToast(response.body().get("ms_message").getAsString());
                    codeInputView.clearCode();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                showShotToast("网络错误，请重试");
                codeInputView.clearCode();
            }
        });
    }

    /**
     * While counting, the resend link is unclickable and grey and shows the whole seconds left. At
     * the end it gets back its label and blue colour and becomes clickable again.
     */
    class MyCountDownTimer extends CountDownTimer {
        /**
         * @param millisInFuture    :指定倒计时的时间
         * @param countDownInterval ：指定倒计时的间隔时间，比如说每隔1秒会执行一下onTick方法，此处为1000ms
         */
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            try_agin.setClickable(false);
            // Integer division drops the remainder: 45000 ms shows "45秒" and 44999 ms shows "44秒".
            try_agin.setText(millisUntilFinished / 1000 + "秒");
            try_agin.setTextColor(0xFF999999);
        }

        @Override
        public void onFinish() {
            try_agin.setText("重新发送验证码");
            try_agin.setClickable(true);
            try_agin.setTextColor(0xFF004499);
        }

    }
}
