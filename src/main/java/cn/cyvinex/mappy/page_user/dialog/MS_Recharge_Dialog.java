/*
 * A bottom-sheet dialog that shows the user's currency balance and a three-column grid of goods
 * for sale, both loaded from the server. onCreate inflates the layout, wires the agreement link
 * and the grid's item click, positions the window, and only then starts get_goods_list. The
 * request's callback writes the balance into yue and replaces the adapter's data, so both fields
 * must be assigned before the request starts. Tapping a goods cell starts the payment activity for
 * that item and closes the dialog.
 */
package cn.cyvinex.mappy.page_user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Goods;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.page_user.activity.MS_Payment_Activity;
import cn.cyvinex.mappy.root.MS_Agreement_Activity;
import cn.cyvinex.mappy.utils.ScreenUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Recharge_Dialog extends Dialog {

    private RecyclerView recyclerView;
    private MAdapter adapter;
    /**
     * Used to inflate the layout, start activities and measure the screen, so it must be a context
     * that can start activities.
     */
    private Context context;
    /**
     * Shows the "currency" value from the goods response.
     */
    private TextView yue;

    public MS_Recharge_Dialog(@NonNull Context context) {
        // Every dialog in this package uses the same ActionSheetDialogStyle theme, which the
        // bottom-sheet placement in setViewLocation relies on.
        super(context, R.style.ActionSheetDialogStyle);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the window's width and height come from setViewLocation
        // rather than from the root's layout params.
        View view = inflater.inflate(R.layout.ms_recharge_dialog_layout, null);

        recyclerView = view.findViewById(R.id.ms_recharge_list);
        yue = view.findViewById(R.id.ms_recharge_yue);

        view.findViewById(R.id.ms_recharge_xieyi).setOnClickListener(v -> {
            context.startActivity(new Intent(context, MS_Agreement_Activity.class).putExtra("URL","https://app.example/payment_agreement.html"));
        });

        adapter = new MAdapter(R.layout.ms_recharge_dialog_item_layout);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                MS_Goods item = (MS_Goods) adapter.getItem(position);

                // Hands the payment activity the chosen item's id, name and price under the keys
                // "goods_id", "pay_title" and "pay_number".
                context.startActivity(new Intent(context, MS_Payment_Activity.class).putExtra("goods_id",item.good_id).putExtra("pay_title",item.name).putExtra("pay_number",item.price));

                // Dismissed after launching so the dialog does not stay behind the payment screen.
                dismiss();
            }
        });

        // Three columns, matching the one-third width that convert gives each cell.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        recyclerView.setAdapter(adapter);

        // The content view must be set before setViewLocation, which edits this dialog's window
        // attributes.
        this.setContentView(view);
        setViewLocation();
        get_goods_list();
    }

    class MAdapter extends BaseQuickAdapter<MS_Goods, BaseViewHolder> {
        public MAdapter(int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, MS_Goods item) {
            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams)helper.itemView.getLayoutParams();
            // Forces each cell to exactly a third of the screen width, for example 1080 px / 3 =
            // 360 px, using integer division.
            layoutParams.width = ScreenUtil.getScreenWidth(context) / 3;
            helper.itemView.setLayoutParams(layoutParams);

            TextView quantity = helper.itemView.findViewById(R.id.ms_recharge_item_quantiy);
            TextView price = helper.itemView.findViewById(R.id.ms_recharge_item_price);

            quantity.setText(item.quantity);
            // With a price of 6 this shows "￥ 6元".
            price.setText("￥ " + item.price + "元");
        }
    }

    private void get_goods_list() {
        // Sends the session token and the platform string "android". The balance and goods are
        // read from the "ms_content" object of a successful reply.
        MS_Server.ser.get_goods(MS_User.mstoken(),"android").enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)) {
                    JsonObject jsonObject = response.body().get("ms_content").getAsJsonObject();

                    yue.setText(jsonObject.get("currency").getAsString());

                    // A TypeToken is needed because the element type of List<MS_Goods> is erased
                    // at runtime, and Gson must know it to build MS_Goods objects.
                    Type type = new  TypeToken<List<MS_Goods>>(){}.getType();
                    List<MS_Goods> goodslist = new Gson().fromJson(jsonObject.get("goods"), type);
                    // setNewData replaces any previous list rather than appending to it.
                    adapter.setNewData(goodslist);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    private void setViewLocation() {
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        // Places the window at x 0 with y set to the screen height, at full width and content
        // height. onWindowAttributesChanged then applies these values to the window.
        lp.x = 0;//新位置X坐标
        lp.y = ScreenUtil.getScreenHeight(context);//新位置Y坐标
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;//宽度
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;//高度

        this.onWindowAttributesChanged(lp);
    }
}
