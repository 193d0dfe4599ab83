/*
 * Runs WeChat Pay from the app side in two halves linked by static fields. pay asks the server to
 * open a wxpay order, copies the signed fields of its reply into a PayReq, remembers the goods id
 * and listener, and hands the request to WeChat. When WeChat returns, it starts this activity, and
 * onCreate or onNewIntent passes the intent to handleIntent, which calls onResp. A pay response
 * then leads to check_order before the screen closes. check_order is also used by the Alipay
 * helper in this package, and it fires the listener only when the server reports the order as
 * paid.
 */
package cn.cyvinex.mappy.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cn.cyvinex.mappy.app.MS_Application;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.page_user.activity.MS_Payment_Activity;
import cn.cyvinex.mappy.utils.Utils;

import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * WeChat Pay's callback screen (WeChat opens <package>.wxapi.WXPayEntryActivity when it is done)
 * and the app's one registered WeChat API, which sharing uses too.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    /** The app's id on WeChat's open platform (a placeholder: the first commit names none). */
    public static final String APP_ID = "wx4c1f0e5d2b7a9c63";

    private static IWXAPI api;
    /**
     * Set by pay just before WeChat is launched. They are read by onResp in the activity WeChat
     * opens later, which has no other way to reach them.
     */
    private static String paying_goods;
    private static MS_Payment_Activity.OnPayFinishListener pay_listener;

    public static IWXAPI API() {
        if (api == null) {
            // The application context keeps this static API from holding on to any activity;
            // registerApp runs once, at the first creation.
            api = WXAPIFactory.createWXAPI(MS_Application.getContext(), APP_ID, true);
            api.registerApp(APP_ID);
        }
        return api;
    }

    /**
     * Orders the goods from the server and hands the order to WeChat. The listener fires when WeChat
     * comes back and the server confirms the order.
     */
    public static void pay(final String goods_id, final MS_Payment_Activity.OnPayFinishListener listener) {
        MS_Server.ser.post_recharge(MS_User.mstoken(), goods_id, "wxpay").enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!Utils.success(response)) {
                    toast(response.body() == null ? "下单失败" : response.body().get("ms_message").getAsString());
                    return;
                }
                // ms_content carries the order signed by the server; each field is copied as a
                // string into the request.
                JsonObject order = response.body().getAsJsonObject("ms_content");
                PayReq req = new PayReq();
                req.appId = APP_ID;
                req.partnerId = order.get("partnerid").getAsString();
                req.prepayId = order.get("prepayid").getAsString();
                req.nonceStr = order.get("noncestr").getAsString();
                req.timeStamp = order.get("timestamp").getAsString();
                req.packageValue = order.get("package").getAsString();
                req.sign = order.get("sign").getAsString();
                paying_goods = goods_id;
                pay_listener = listener;
                // A missing WeChat app and a refused sendReq both end in the same install hint,
                // and the listener is not called.
                if (!API().isWXAppInstalled() || !API().sendReq(req)) {
                    toast("请先安装微信");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                toast("请求失败，请稍后再试");
            }
        });
    }

    /** Asks the server whether the order of the goods is paid; only a paid order finishes the payment. */
    static void check_order(String goods_id, final MS_Payment_Activity.OnPayFinishListener listener) {
        MS_Server.ser.post_check_order(MS_User.mstoken(), goods_id).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Both a successful reply and paid being true are needed; every other reply shows
                // the unfinished-payment toast.
                if (Utils.success(response) && response.body().getAsJsonObject("ms_content").get("paid").getAsBoolean()) {
                    toast("支付成功");
                    if (listener != null) {
                        listener.pay_finished();
                    }
                } else {
                    toast("支付未完成");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                toast("请求失败，请稍后再试");
            }
        });
    }

    private static void toast(String msg) {
        // Uses the application context because these callbacks can arrive after the calling screen
        // has gone.
        Toast.makeText(MS_Application.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        API().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        API().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // WeChat's own result code is not read; whatever it reports, the server's order state
        // decides.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && paying_goods != null) {
            check_order(paying_goods, pay_listener);
        }
        // The activity sets no layout, so it finishes after every response, pay or not.
        finish();
    }
}
