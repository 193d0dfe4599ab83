/*
 * A bottom dialog sends a gift to a user, optionally tied to publish ids. Each time it starts, it
 * clears any selection, then fetches the gift list, supporter avatars, supporter count and coin
 * balance, and shows the gifts in a four-column grid. The chosen gift lives in select. It is shown
 * by repainting the visible rows on click, and by convert for rows bound later, and check_btn
 * enables the send button only when a gift is chosen. Sending compares the price with the last
 * fetched balance: a gift that costs too much opens the recharge dialog; otherwise the gift is
 * posted and the dialog closes.
 */
package cn.cyvinex.mappy.page_user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Gift;
import cn.cyvinex.mappy.models.MS_Person;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_Wating_PopWindow;
import cn.cyvinex.mappy.utils.ScreenUtil;
import cn.cyvinex.mappy.utils.ToastUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Gift_Dialog extends Dialog {

    private Context context;
    private String user_id;
    /**
     * The publish ids are passed unchanged to the gift list, support and supporter-list requests.
     */
    private String[] publish_id;
    private RecyclerView recyclerView;
    private MAdapter adapter;
    private LinearLayout suppoters;
    private TextView none_support,has_support;
    private List<RoundedImageView> suppoter_imgs;
    private TextView mygolds,sendout;
    private MS_Gift select;
    /**
     * This is the balance from the last response. It stays 0 until a response arrives, so before
     * then any gift with a positive price opens the recharge dialog.
     */
    private int my_golds;
    private List<MS_Person> support_users = new ArrayList<>();
    private MS_Supporter_Dialog supporter_dialog;
    private MS_Recharge_Dialog recharge_dialog;


    public MS_Gift_Dialog(Context context, String user_id, String... publish_id){
        super(context, R.style.ActionSheetDialogStyle);
        this.context = context;
        this.user_id = user_id;
        this.publish_id = publish_id;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialog_layout = inflater.inflate(R.layout.ms_gift_dialog_layout, null);
        setContentView(dialog_layout);
        suppoters = this.findViewById(R.id.ms_gift_supporters);
        none_support = this.findViewById(R.id.ms_gift_none_support_lable);
        has_support = this.findViewById(R.id.ms_gift_has_support_lable);
        suppoter_imgs = new ArrayList<>();
        suppoter_imgs.add((RoundedImageView) this.findViewById(R.id.ms_gift_supporter_1));
        suppoter_imgs.add((RoundedImageView) this.findViewById(R.id.ms_gift_supporter_2));
        suppoter_imgs.add((RoundedImageView) this.findViewById(R.id.ms_gift_supporter_3));
        suppoter_imgs.add((RoundedImageView) this.findViewById(R.id.ms_gift_supporter_4));
        suppoter_imgs.add((RoundedImageView) this.findViewById(R.id.ms_gift_supporter_5));
        sendout = this.findViewById(R.id.ms_gift_sendout_btn);
        mygolds = this.findViewById(R.id.ms_gift_mygolds);
        // The lambda reads select at click time, not when the listener is set.
        sendout.setOnClickListener(v -> sendout_request(select));
        mygolds.setOnClickListener(v -> recharge());
        suppoters.setOnClickListener(v -> show_supporters_dialog());
        adapter = new MAdapter(R.layout.ms_gift_dialog_item_layout);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Only the rows currently on screen are cleared here. Rows bound later get their
                // highlight in convert by comparing with select.
                for (int i = 0; i < recyclerView.getChildCount(); i++) {
                    recyclerView.getChildAt(i).findViewById(R.id.ms_gift_item).setBackgroundResource(0);
                }
                view.findViewById(R.id.ms_gift_item).setBackgroundResource(R.drawable.ms_gift_item_back);
                select = (MS_Gift) adapter.getItem(position);
                check_btn();
            }
        });
        recyclerView = this.findViewById(R.id.ms_gift_recycle_view);
        recyclerView.setLayoutManager(new GridLayoutManager(context,4));
        recyclerView.setAdapter(adapter);
        setViewLocation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clearing the selection on every show disables the send button until the user picks
        // again.
        select = null;
        check_btn();
        request_data();
    }

    private void check_btn(){
        if(select == null){
            sendout.setBackgroundResource(R.drawable.ms_wallet_checkin_back);
            sendout.setTextColor(Color.parseColor("#cdcdcd"));
            sendout.setEnabled(false);
        }else {
            sendout.setBackgroundResource(R.drawable.ms_wallet_btn_back);
            sendout.setTextColor(Color.parseColor("#353A50"));
            sendout.setEnabled(true);
        }
    }

    private void request_data(){
        MS_Server.ser.get_gift_list(MS_User.mstoken(),user_id,publish_id).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(!Utils.success(response)) return;
                // The response body carries ms_content, which holds gifts, supporters,
                // supporters_count and currency.
                JsonObject json = response.body().get("ms_content").getAsJsonObject();
                List<MS_Gift> gifts = new Gson().fromJson(json.get("gifts"),new TypeToken<List<MS_Gift>>(){}.getType());
                adapter.setNewData(gifts);

                support_users = new Gson().fromJson(json.get("supporters"),new TypeToken<List<MS_Person>>(){}.getType());
                has_support.setText("已有" + json.get("supporters_count").getAsInt() + "人支持");
                if(support_users != null && support_users.size() !=0){
                    // Avatars are filled up to the smaller of the supporter count and the five
                    // image slots. For example, 8 supporters fill all 5 slots, and 3 supporters
                    // fill the first 3.
                    int count = support_users.size() < suppoter_imgs.size() ? support_users.size() : suppoter_imgs.size();
                    none_support.setVisibility(View.GONE);
                    for(int i = 0 ; i < count ; i++){
                        Glide.with(context).load("https://static.example" + support_users.get(i).avatar).into(suppoter_imgs.get(i));
                    }
                }else {
                    none_support.setVisibility(View.VISIBLE);
                }

                // The same currency value is shown as text and parsed as an int for the price
                // check in sendout_request.
                mygolds.setText(json.get("currency").getAsString());
                my_golds = json.get("currency").getAsInt();

                // The highlight is cleared on the visible rows because select was reset in
                // onStart.
                for (int i = 0; i < recyclerView.getChildCount(); i++) {
                    recyclerView.getChildAt(i).findViewById(R.id.ms_gift_item).setBackgroundResource(0);
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                ToastUtil.showLong(context,"请求失败");
            }
        });
    }

    private void setViewLocation() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        // The window's vertical offset is set to the full screen height, with full width and
        // height that fits the content.
        params.y = ScreenUtil.getScreenHeight(context);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        onWindowAttributesChanged(params);
    }


    private void sendout_request(MS_Gift gift){
        if(gift == null ) return;
        // Example: with a balance of 60, a 100-coin gift opens recharge, while a 60-coin gift is
        // sent, because an equal balance is enough.
        if(gift.quantity > my_golds){
            recharge();
        }else {
            MS_Wating_PopWindow.show(context);
            MS_Server.ser.post_support(MS_User.mstoken(),user_id,gift.identifier,publish_id).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if(Utils.success(response)){
                        ToastUtil.showLong(context,"支持已送达");
                    }
                    MS_Wating_PopWindow.close();
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    ToastUtil.showLong(context,"请求失败");
                    MS_Wating_PopWindow.close();
                }
            });
            // The dialog closes right after the request is queued. The callbacks then report the
            // result by toast and close the waiting popup on both success and failure.
            this.dismiss();
        }
    }

    private void recharge(){
        // The recharge dialog is created on first use and reused afterwards, and it is not shown
        // twice.
        if(recharge_dialog == null) recharge_dialog = new MS_Recharge_Dialog(context);
        if(!recharge_dialog.isShowing())recharge_dialog.show();
    }

    private void show_supporters_dialog(){
        if(supporter_dialog == null) supporter_dialog = new MS_Supporter_Dialog(context,user_id,publish_id);
        // The supporter list opens only when the last fetch returned at least one supporter.
        if(!supporter_dialog.isShowing() && support_users != null && support_users.size() >0)supporter_dialog.show();
    }



    class MAdapter extends BaseQuickAdapter<MS_Gift, BaseViewHolder>{

        public MAdapter(int layoutResId) {
            super(layoutResId);
        }



        @Override
        protected void convert(BaseViewHolder helper, MS_Gift item) {

            // Each cell is made a quarter of the screen width to match the four grid spans. For
            // example, a 1080-pixel-wide screen gives 270-pixel cells.
            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) helper.itemView.getLayoutParams();
            int width = ScreenUtil.getScreenWidth(context)/4;
            params.width = width;
            helper.itemView.setLayoutParams(params);
            ImageView img = helper.itemView.findViewById(R.id.ms_gift_item_img);
            TextView name = helper.itemView.findViewById(R.id.ms_gift_item_name);
            TextView price = helper.itemView.findViewById(R.id.ms_gift_item_price);
            Glide.with(context).load("https://static.example" + item.icon_url).into(img);
            name.setText(item.name);
            price.setText( item.quantity + "金币");
            // The highlight uses reference equality with select. After setNewData, the gifts are
            // new objects, so no row matches an earlier selection.
            helper.itemView.findViewById(R.id.ms_gift_item).setBackgroundResource(item == select ? R.drawable.ms_gift_item_back : 0);

        }
    }

}
