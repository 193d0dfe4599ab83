/*
 * An activity that edits an existing post, named by the intent's identifier extra, and sends only
 * the changed fields to the server. setData loads the post, keeps copies of its original time and
 * topics, and then fills and wires the UI. Each editor (remark text, time dialog, topic dialog,
 * location activity) puts its field into params when it differs from the original and removes it
 * when it matches again. perper enables the commit button exactly when params is non-empty.
 * create_request sends params with topics split out as a separate argument and closes the screen
 * on any reply. The handlers use blog, so they are wired only after a successful load.
 */
package cn.cyvinex.mappy.page_talks.talke_activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.page_create.create_activity.MS_Publish_Locate_Activity;
import cn.cyvinex.mappy.page_create.create_dialog.MS_Select_Time_Dialog;
import cn.cyvinex.mappy.page_create.create_dialog.MS_Select_Topice_Dialog;
import cn.cyvinex.mappy.utils.LableFlowLayout;
import cn.cyvinex.mappy.utils.Utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Blog_Editor extends MS_BaseActivity {
    public static int EDIT_BLOG_CODE = 1461;

    /**
     * The post loaded from the server; the time and topic dialogs get this object, and their
     * result is read back from it.
     */
    private MS_Publish blog;
    private String identifier_param;
    /**
     * Original values for comparison, needed because the dialogs' results land in blog itself.
     */
    private Date tmp_date;
    private List<String> tmp_topic;
    /**
     * Holds only the changed fields, keyed by the server's field names; empty means there is
     * nothing to update.
     */
    private Map<String,Object> params;

    private MS_TitleBar titleBar;
    private EditText remark_text;
    private LableFlowLayout topic_list;
    private TextView select_time_text;
    private View select_time_btn;
    private View select_location_btn;
    private TextView select_location_text;
    private View topic_layout;

    private MS_Select_Time_Dialog select_time_dialog;
    private MS_Select_Topice_Dialog topice_dialog;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_blog_editor_layout);

        // Without this extra no post is loaded and none of the editors are wired.
        identifier_param = getIntent().getStringExtra("identifier");

        titleBar = new MS_TitleBar(this)
                .set_title_text("编辑")
                .set_commit_text("更新")
                .set_commit_btn_enabled(false)
                .set_commit_ntn_lisener((view)->{ setResult(RESULT_OK); create_request();})
                .set_left_btn_lisener((view)-> { setResult(RESULT_CANCELED);finish();});

        remark_text = $(R.id.ms_create_blog_edit_text);
        topic_list = $(R.id.blog_lable);
        select_time_text = $(R.id.ms_publish_blog_select_time_text);
        select_time_btn = $(R.id.ms_publish_blog_select_time_btn);
        select_location_btn = $(R.id.ms_publish_blog_select_location_btn);
        select_location_text = $(R.id.ms_publish_blog_select_location_text);
        topic_layout = $(R.id.ms_publis_blog_topic_layout);

        params = new HashMap<>();

    }


    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);

        if(identifier_param != null) {

            MS_Server.ser.getTelldetails(MS_User.mstoken(),identifier_param).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if(Utils.success(response)) {
                        // The post is read from the ms_content key of the response body.
                        blog = new Gson().fromJson(response.body().get("ms_content"), (new MS_Publish()).getClass());
                        if(blog!=null) {
                            tmp_date = blog.created_at;
                            if(blog.topics != null) {
                                // Copied into a new list, so later changes to blog.topics leave
                                // this copy intact for comparison.
                                tmp_topic = new ArrayList<>();
                                for (String s : blog.topics) {
                                    tmp_topic.add(s);
                                }
                            }
                            // Files and previews are emptied, so the location activity later
                            // receives an empty photo list.
                            blog.files.clear(); blog.previews.clear();
                            set_blog_to_ui();
                        }
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    Toast.makeText(context,"请求失败",Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void set_blog_to_ui() {

        // The text is set before the watcher is added, so filling the field doesn't count as an
        // edit.
        remark_text.setText (blog.remark == null ? "" : blog.remark);
        remark_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                String r = remark_text.getText().toString();
                // Compared with the loaded remark, so typing the original text back removes the
                // entry again.
                if(is_diff(r,blog.remark)) {
                    params.put("remark",r);
                } else {
                    params.remove("remark");
                }
                perper();
            }
        });

        select_time_btn.setOnClickListener(view -> show_select_time());
        select_location_btn.setOnClickListener(view -> show_select_location());
        topic_layout.setOnClickListener(view -> edit_topic());


        // selected display update
        select_time_text.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(blog.created_at));
        select_location_text.setText(blog.build);
        set_topics();

        perper();
    }

    private void edit_topic() {
        if(topice_dialog == null || !topice_dialog.isShowing()) {
            topice_dialog = new MS_Select_Topice_Dialog(this,blog);
            topice_dialog.setOnDismissListener(dialogInterface -> {
                // Counts as unchanged when both are null or both lists hold the same items in the
                // same order; e.g. [a, b] against [b, a] is a change.
                if(tmp_topic == null ? blog.topics == null : tmp_topic.equals(blog.topics)) {
                    params.remove("topics");
                } else {
                    // Stored as an array, which create_request takes back out of the body.
                    params.put("topics",blog.topics.toArray(new String[blog.topics.size()]));
                }
                perper();
                set_topics();
            });
            topice_dialog.show();
        }
    }

    // set up topic display
    private void set_topics() {
        // With no topic list, the earlier chips stay as they were.
        if(blog.topics == null) return ;
        topic_list.removeAllViews();
        for (String str : blog.topics) {
            View v = View.inflate(this,R.layout.ms_topic_item,null);
            TextView textView = v.findViewById(R.id.telable_item);
            // Each chip is tagged with the bare topic, while its text wraps it in # signs, e.g.
            // trip shows as #trip#.
            textView.setTag(str);
            textView.setSelected(true);
            textView.setText("#"+str+"#");
            topic_list.addView(v);
        }

        // Hidden when the list is empty, so no blank row is left.
        topic_list.setVisibility(blog.topics.size() == 0 ?  View.GONE : View.VISIBLE);
    }

    private void show_select_time() {
        if ((select_time_dialog == null) || !select_time_dialog.isShowing()) {
            select_time_dialog = new MS_Select_Time_Dialog(this, blog);
            select_time_dialog.setOnDismissListener(dialogInterface -> {
                // Compared with the time as it was loaded, so picking the original time again
                // drops the entry.
                if(blog.created_at.equals(tmp_date)) {
                    params.remove("created_at");
                } else {
                    // The server gets whole seconds; e.g. 90,500 ms becomes 90.
                    params.put("created_at",blog.created_at.getTime()/1000);
                }
                select_time_text.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(blog.created_at));
                perper();
            });
            select_time_dialog.show();
        }
    }

    private void show_select_location() {
        // Request code 7867 is passed both as an extra and as the result code checked in
        // onActivityResult.
        startActivityForResult(new Intent(this,MS_Publish_Locate_Activity.class)
                        .putExtra("requestCode",7867)
                        .putExtra("photos",blog.files)
                        .putExtra("lon",blog.lon)
                        .putExtra("lat",blog.lat)
                        .putExtra("build",blog.build)
                        .putExtra("address",blog.address)
                ,7867);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result or another request code leaves params untouched.
        if(resultCode == RESULT_OK && requestCode == 7867) {
            if(data!=null) {
                double lon,lat;
                // A missing coordinate reads as 0.
                lon = data.getDoubleExtra("lon",0);
                lat = data.getDoubleExtra("lat",0);
                String bu = data.getStringExtra("build");
                String ad = data.getStringExtra("address");
                // If any one of the four values differs, all four are sent together; only when all
                // four match are they all dropped.
                if(is_diff(lon,blog.lon) || is_diff(lat,blog.lat) || is_diff(bu,blog.build) || is_diff(ad,blog.address)) {
                    params.put("lon",lon);
                    params.put("lat",lat);
                    params.put("build",bu);
                    params.put("address",ad);
                } else {
                    params.remove("lon");
                    params.remove("lat");
                    params.remove("build");
                    params.remove("address");
                }
                select_location_text.setText(bu);
                perper();
            }
        }
    }

    /**
     * Called after every edit, so the button tracks whether params has any entries.
     */
    private void perper() {
        titleBar.set_commit_btn_enabled(params.size()>0);
    }

    private void create_request() {
        // With nothing changed the tap sends nothing and the screen stays open.
        if(params.size() > 0 ) {
            // Topics leave a copy of params here, so the copy carries only the plain fields. topic is null
            // when topics were not changed.
            Map<String,Object> body = new HashMap<>(params);
            String[] topic = (String[]) body.remove("topics");
            MS_Server.ser.edit_blog(MS_User.mstoken(),identifier_param,body,topic).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if(Utils.success(response)) {
                        Toast.makeText(context,"更新成功",Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context,"更新失败",Toast.LENGTH_SHORT).show();
                    }
                    // The screen closes after any server reply, success or not; a network failure
                    // only shows a message and stays open.
                    finish();
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    Toast.makeText(context,"请求失败",Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    // whether two values differ
    private boolean is_diff(String s1,String s2) {
        // Two nulls are equal; a null against a value is a difference.
        if(s1 == null && s2 == null) return false;
        if(s1 == null) return true;
        if(s2 == null) return true;
        return !s1.equals(s2);
    }

    private boolean is_diff(double s1,double s2){
        // Counts as different only when the gap is over 0.01 either way: 0.005 squares to 0.000025
        // and is equal, 0.02 squares to 0.0004 and is different.
        double w = s1 - s2;
        return w * w > 0.0001;
    }

}
