package cn.cyvinex.mappy.wxapi;

import android.app.Activity;
import android.widget.Toast;

import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.page_user.activity.MS_Payment_Activity;
import cn.cyvinex.mappy.utils.Utils;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Alipay path of the checkout: the server opens (or keeps) the order of the goods and settles it
 * with Alipay on its side; the app then asks whether the order is paid.
 */
public class MS_Alipay_Helper {

    public static void alipay(final Activity activity, final String goods_id, final MS_Payment_Activity.OnPayFinishListener listener) {
        MS_Server.ser.post_recharge(MS_User.mstoken(), goods_id, "alipay").enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)) {
                    WXPayEntryActivity.check_order(goods_id, listener);
                } else {
                    Toast.makeText(activity, response.body() == null ? "下单失败" : response.body().get("ms_message").getAsString(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(activity, "请求失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
