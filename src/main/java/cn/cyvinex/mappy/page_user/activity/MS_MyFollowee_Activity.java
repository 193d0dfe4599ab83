/*
 * Shows one of two people lists, chosen by the "type" intent extra: people the user follows ("关注")
 * or the user's followers ("粉丝"). The chosen server call replaces ms_people and only then attaches
 * the adapter. Each row's follow icon is picked by checking the shared
 * MS_User.currend_user.following list, not the loaded list. Pressing the icon calls put_follow,
 * replaces that shared list with the server's reply and redraws every row. Opening a person page
 * uses request code 656, and returning from it redraws the rows too.
 */
package cn.cyvinex.mappy.page_user.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Person;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.utils.ToastUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_MyFollowee_Activity extends MS_BaseActivity {

    /**
     * The adapter reads the ms_people field on every call, so replacing the list reference in a
     * callback is enough for it to see new data.
     */
    MyAdapter myAdapter;
    private List<MS_Person> ms_people = new ArrayList<>();
    private ListView followeeList;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_title_listview_layout);
        MS_TitleBar bar = new MS_TitleBar(this).hiden_right_btn();
        followeeList = findViewById(R.id.ms_title_list_view);
        myAdapter = new MyAdapter();
        // The extra is read without a null check, so callers must pass it; any other value leaves
        // the title unset and loads nothing.
        String type=getIntent().getStringExtra("type");
        if (type.equals("关注")){
            bar.set_title_text("我关注的人");
            getMyFolloweeList();
        }else if (type.equals("粉丝")) {
            bar.set_title_text("我的粉丝");
            getMyFansList();
        }
        // Set right away, so the caller always gets RESULT_OK, whatever happens with the load.
        setResult(Activity.RESULT_OK);
    }

    private void getMyFolloweeList() {
        MS_Server.ser.get_Following(MS_User.mstoken()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)) {
                    JsonObject m = response.body();
                    // For the following list, "ms_content" is itself the array of people.
                    ms_people = new Gson().fromJson(m.get("ms_content"),new TypeToken<List<MS_Person>>(){}.getType());

                    // The adapter is attached only after a successful load, so the list stays
                    // empty until then.
                    followeeList.setAdapter(myAdapter);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                ToastUtil.showShort(context, "网络错误，加载失败");
            }
        });
    }
    private void getMyFansList(){
        MS_Server.ser.get_Follower(MS_User.mstoken()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)) {
                    JsonObject m = response.body();
                    // For followers, the array sits one level deeper, under "ms_content" →
                    // "followers".
                    ms_people = new Gson().fromJson(m.get("ms_content").getAsJsonObject().get("followers").getAsJsonArray(),new TypeToken<List<MS_Person>>(){}.getType());

                    followeeList.setAdapter(myAdapter);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                ToastUtil.showShort(context, "网络错误，加载失败");
            }
        });
    }

    class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return ms_people.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolders viewHolder;
            // The view holder saves one findViewById pass for each recycled row.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.layout_followess_item, null);
                viewHolder=new ViewHolders();
                viewHolder.followee_head= view.findViewById(R.id.img_followee_herd);
                viewHolder.followee_name= view.findViewById(R.id.followee_name);
                viewHolder.followee_off_no= view.findViewById(R.id.followee_off_no);
                view.setTag(viewHolder);
            } else {
                viewHolder= (ViewHolders) view.getTag();
            }

            viewHolder.followee_name.setText(""+ms_people.get(position).name);
            Glide.with(MS_MyFollowee_Activity.this).load("https://www.photo-host.example"+ ms_people.get(position).avatar).apply(new RequestOptions().centerCrop()).into(viewHolder.followee_head);
            // Membership is tested by identifier in the shared following list. In the followers
            // list, this marks which followers the user also follows.
            if (MS_User.currend_user.following.indexOf(ms_people.get(position).identifier)>=0){
                viewHolder.followee_off_no.setImageResource(R.mipmap.nav_icons_follow_def);
                viewHolder.followee_off_no.setActivated(true);
            }   else {
                viewHolder.followee_off_no.setImageResource(R.mipmap.profile_button_following_def);
                viewHolder.followee_off_no.setActivated(false);
            }

            // Listeners are set again on every bind, so a recycled view always captures its
            // current position.
            viewHolder.followee_name.setOnClickListener(v->{
                Intent intent = new Intent(context, MS_Person_Activity.class);
                intent.putExtra("id", ms_people.get(position).identifier);
                startActivityForResult(intent,656);
            });

            viewHolder.followee_head.setOnClickListener(v->{
                Intent intent = new Intent(context, MS_Person_Activity.class);
                intent.putExtra("id", ms_people.get(position).identifier);
                startActivityForResult(intent,656);
            });

            viewHolder.followee_off_no.setOnClickListener(v->{
                // The person is fixed when the icon is clicked, so the toast names the person who
                // was clicked.
                final MS_Person person = ms_people.get(position);

                MS_Server.ser.put_follow(MS_User.mstoken(), person.identifier).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (Utils.success(response)) {
                            JsonObject m = response.body();
                            // Replaces the shared following list with the list the server returns.
                            MS_User.currend_user.following = new Gson().fromJson(m.get("ms_content"), new TypeToken<List<String>>() {
                            }.getType());
                        }

                        // The toast wording depends on membership after the call. When the call is
                        // not a success, the shared list is unchanged and the toast reflects the
                        // old state.
                        if (MS_User.currend_user.following.indexOf(person.identifier) < 0) {
                            ToastUtil.showShort(context, "已不再关注" + person.name);
                        } else {
                            ToastUtil.showShort(context, "已关注" + person.name);
                        }
                        // Redraws every row from the updated shared list.
                        myAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        ToastUtil.showShort(context, "网络错误，操作失败");
                    }
                });
            });

            return view;
        }
    }

    /**
     * Holds a row's avatar, name and follow icon, stored in the row view's tag.
     */
    public final class ViewHolders {
        public RoundedImageView followee_head;
        public TextView followee_name;
        public ImageView followee_off_no;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Redraws the rows after a person page opened from this list closes, so the icons match
        // the shared following list.
        if (requestCode == 656) {
            myAdapter.notifyDataSetChanged();
        }
    }
}
