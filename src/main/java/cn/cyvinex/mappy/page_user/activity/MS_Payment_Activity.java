/*
 * Shows a payment screen for one item, whose id, title and amount come from the goods_id,
 * pay_title and pay_number intent extras. It has two buttons: one calls WXPayEntryActivity.pay and
 * the other MS_Alipay_Helper.alipay. Each passes goods_id and an OnPayFinishListener whose
 * callback closes the screen.
 */
package cn.cyvinex.mappy.page_user.activity;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.wxapi.MS_Alipay_Helper;
import cn.cyvinex.mappy.wxapi.WXPayEntryActivity;

public class MS_Payment_Activity extends MS_BaseActivity
{
    private LinearLayout wxpay_btn;
    private LinearLayout alipay_btn;

    private String goods_id;

    private TextView title;
    private TextView number;

    @Override
    protected void initView(Bundle savedInstanceState)
    {
        setContentView(R.layout.ms_payment_activity_layout);
        new MS_TitleBar(this).set_title_text("收银台").hiden_right_btn();

        // Read once here and captured by both click handlers below; if the extra is absent it
        // stays null and is passed on as is.
        goods_id = this.getIntent().getStringExtra("goods_id");
        title = $(R.id.ms_pay_title);
        number = $(R.id.ms_pay_number);
        title.setText("充值"+getIntent().getStringExtra("pay_title"));
        number.setText("￥ "+getIntent().getStringExtra("pay_number"));

        wxpay_btn = $(v ->
        {
            WXPayEntryActivity.pay(goods_id,new OnPayFinishListener()
            {
                @Override
                public void pay_finished()
                {
                    finish();
                }
            });
        },R.id.ms_wxpay);

        alipay_btn = $(v ->
        {
                MS_Alipay_Helper.alipay(this,goods_id,new OnPayFinishListener()
                {
                    @Override
                    public void pay_finished()
                    {
                        finish();
                    }
                });

        },R.id.ms_alipay);
    }

    /**
     * Callback handed to each payment helper; the helper, not this screen, decides when to invoke
     * it.
     */
    public interface OnPayFinishListener
    {
        void pay_finished();
    }


}
