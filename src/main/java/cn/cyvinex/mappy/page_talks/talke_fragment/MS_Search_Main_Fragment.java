/*
 * Builds a search landing screen from one server request that returns hot topics, hot travel posts
 * and hot users. setData attaches two horizontal lists and their click handlers before it sends
 * the request. A successful response is parsed into three lists: the topics are rebuilt as
 * tappable chips, and the other two lists replace the adapters' data. Tapping a travel card opens
 * its detail page. Tapping a user opens either the current user's own info page or another
 * person's page. Tapping a topic chip opens topic search for that topic.
 */
package cn.cyvinex.mappy.page_talks.talke_fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseFragment;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Talks_Search_topics_activity;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Travel_Detail_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_Person_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_UserInfo_Activity;
import cn.cyvinex.mappy.utils.LableFlowLayout;
import cn.cyvinex.mappy.utils.RoundImageView;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Search_Main_Fragment extends MS_BaseFragment {

    private LableFlowLayout topic_list;
    private RecyclerView travel_list,user_list;
    /**
     * Each of these three lists holds the result of the last successful response and stays null
     * until one arrives.
     */
    private List<String> topics;
    private List<MS_User> users;
    private List<MS_Publish> travels;

    private SearchTravelAdapter travel_adapter;
    private SearchUserAdapter user_adapter;

    @Override
    protected void initView(View vie, Bundle savedInstanceState) {
        topic_list = $(R.id.ms_search_main_fragment_topic_list);
        travel_list = $(R.id.ms_search_main_fragment_travel_list);
        user_list = $(R.id.ms_search_main_fragment_user_list);
    }

    @Override
    protected void setData() {
        super.setData();

        // The adapters are attached while still empty, so the lists show nothing until setNewData
        // is called in the response callback.
        travel_adapter = new SearchTravelAdapter(R.layout.ms_search_travel_card_item);
        travel_list.setAdapter(travel_adapter);
        travel_list.setLayoutManager(new LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL,false));
        travel_adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                MS_Publish travel = (MS_Publish) adapter.getItem(position);
                // Only the publication's identifier is passed on; the detail screen is opened
                // through its own static show helper.
                MS_Travel_Detail_Activity.show(activity,travel.identifier);
            }
        });

        user_adapter = new SearchUserAdapter(R.layout.ms_search_user_card_item);
        user_list.setAdapter(user_adapter);
        user_list.setLayoutManager(new LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL,false));
        user_adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                MS_User select = (MS_User) adapter.getItem(position);
                Class act;
                // equals is called on the tapped user's identifier, so that field must be
                // non-null. A match with the current user sends the tap to the editable
                // own-profile screen instead of the public one.
                if (select.identifier.equals(MS_User.currend_user.identifier))
                    act = MS_UserInfo_Activity.class;
                else
                    act = MS_Person_Activity.class;
                // Both target screens receive the user's identifier under the same "id" extra.
                startActivity(new Intent(activity,act).putExtra("id",select.identifier) );
            }
        });

        // The request is sent last so that both adapters and listeners already exist when
        // onResponse fills them.
        get_search_main_data();
    }

    private void get_search_main_data() {
        MS_Server.ser.get_search_main(MS_User.mstoken()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The fields and views are updated only when Utils.success accepts the response.
                if (Utils.success(response)) {
                    JsonObject body = response.body();
                    // All three arrays are read from the same "ms_content" object. A TypeToken is
                    // used so that Gson builds lists with the right element type rather than raw
                    // maps.
                    topics = new Gson().fromJson(body.get("ms_content").getAsJsonObject().get("hot_topic"),new TypeToken<List<String>>(){}.getType());
                    travels = new Gson().fromJson(body.get("ms_content").getAsJsonObject().get("hot_travel"),new TypeToken<List<MS_Publish>>(){}.getType());
                    users = new Gson().fromJson(body.get("ms_content").getAsJsonObject().get("hot_user"),new TypeToken<List<MS_User>>(){}.getType());

                    update_topics();
                    travel_adapter.setNewData(travels);
                    user_adapter.setNewData(users);
                }
            }

            // On a failed request nothing on screen changes and the previous lists stay in place.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    private void update_topics() {
        // Old chips are removed first, so a second response replaces the topics instead of
        // appending duplicates.
        topic_list.removeAllViews();

        for (String topic : topics){
            View view = View.inflate(activity, R.layout.ms_topic_item, null);
            TextView tv = view.findViewById(R.id.telable_item);
            // The label is wrapped in hash marks, so a topic "beach" shows as "#beach#". The click
            // handler still passes the bare topic text without the marks.
            tv.setText("#" + topic + "#");
            tv.setOnClickListener(v -> {
                startActivity(new Intent(activity,MS_Talks_Search_topics_activity.class).putExtra("topic",topic));
            });
            topic_list.addView(view);
        }

        // Asks the flow layout to measure and place the newly added chips again.
        topic_list.requestLayout();
    }

    @Override
    protected int setRootView() {
        return R.layout.ms_search_main_fragment;
    }

    class SearchTravelAdapter extends BaseQuickAdapter<MS_Publish, BaseViewHolder>{
        /**
         * One formatter per adapter, reused for every card; it shows creation times in
         * year-month-day form only.
         */
        SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd");
        public SearchTravelAdapter(int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, MS_Publish item) {
            //头部
            RoundedImageView avartar = helper.itemView.findViewById(R.id.ms_user_avatar);
            TextView user_name = helper.itemView.findViewById(R.id.ms_user_name);
            //中间图
            RoundImageView image = helper.itemView.findViewById(R.id.ms_mine_travel_card_image);
            TextView title = helper.itemView.findViewById(R.id.ms_mine_travel_card_title);

            TextView date = helper.itemView.findViewById(R.id.ms_mine_travel_card_date);

            //blog数
            TextView num = helper.itemView.findViewById(R.id.ms_mine_travel_card_num);

            // The avatar path from the model is appended to a fixed host prefix to make the full
            // image URL.
            Glide.with(activity).load(
                             "https://www.torrazo.cn"+ item.user.avatar).into(avartar);
            user_name.setText(item.user.name);

            // The first entry of the publication's file list is used as the card's cover image.
            Glide.with(activity).load("https://www.torrazo.cn"+ item.files.get(0)).into(image);

            title.setText(item.title);

            //有blog时显示第一个blog的时间
            date.setText(fm.format(item.created_at));
            if (item.blogs != null && item.blogs.size() > 0)
                date.setText(fm.format(item.blogs.get(0).created_at));
            // A count of 3 shows "3", while a count of 0 or less shows an empty label.
            num.setText(item.blogs_num > 0 ? ""+item.blogs_num : "");
        }
    }

    class SearchUserAdapter extends BaseQuickAdapter<MS_User, BaseViewHolder>{
        public SearchUserAdapter(int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, MS_User item) {
            RoundImageView title = helper.itemView.findViewById(R.id.ms_search_user_card_title_page);
            RoundedImageView avatar = helper.itemView.findViewById(R.id.ms_search_user_card_avatar);
            TextView name = helper.itemView.findViewById(R.id.ms_search_user_card_name);
            TextView sub_title = helper.itemView.findViewById(R.id.ms_search_user_card_sub_title);

            Glide.with(activity).load("https://www.torrazo.cn" + item.title_page).into(title);
            Glide.with(activity).load("https://www.torrazo.cn" + item.avatar).into(avatar);
            name.setText(item.name);
            // With country "France" and 12 followers the label reads "France · 12个粉丝". With an
            // empty country it reads "12个粉丝" and has no separator.
            sub_title.setText((item.address_country.length() == 0 ? "" : item.address_country + " · ") + item.follower.size() +"个粉丝");

        }
    }

}
