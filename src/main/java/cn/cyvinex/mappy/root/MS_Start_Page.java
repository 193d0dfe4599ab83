/*
 * Splash screen that picks the first real screen from the stored login token. With a non-empty
 * token it fetches the user. On success it caches the user in MS_User.currend_user and opens
 * MainActivity. If the server rejects the request, it clears the "userInfo" preferences and opens
 * phone login. Both paths then finish. With no token it goes straight to login.
 */
package cn.cyvinex.mappy.root;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.utils.Utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Start_Page extends MS_BaseActivity {
    @Override
    protected void initView(Bundle savedInstanceState) {



        setContentView(R.layout.ms_start_page);

        if (MS_User.mstoken().length() > 0) {
            MS_Server.ser.get_User(MS_User.mstoken()).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (Utils.success(response)) {

                         // MainActivity reads MS_User.currend_user in its initView, so it must be
                         // set before that activity starts.
                         MS_User  user = new Gson().fromJson(response.body().get("ms_content"), MS_User.class);
                        MS_User.currend_user = user;

                        startActivity(new Intent(context, MainActivity.class));
                    } else {
                        showLongToast("拉取用户信息失败，重新登录");
                        SharedPreferences.Editor editor = getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit();
                        // commit writes synchronously, so the stored login is gone before the
                        // login screen opens.
                        editor.clear().commit();
                        Intent intent1 = new Intent(context, MS_Login_PhoneNumber_Activity.class);
                        startActivity(intent1);
                    }
                    // Finishing on either branch keeps the splash out of the back stack.
                    finish();
                }
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    // A network failure only shows a toast and does not finish, so the splash
                    // stays on screen.
                    showLongToast("请求失败，请稍后再试");
                }

            });



        } else {
            startActivity(new Intent(context, MS_Login_PhoneNumber_Activity.class));
            finish();
        }
    }

}
