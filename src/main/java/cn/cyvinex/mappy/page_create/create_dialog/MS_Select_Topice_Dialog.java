/*
 * A bottom-sheet dialog that edits, in place, the list of up to three topic labels in blog.topics.
 * The constructor takes coordinates from the post, or else from the first file that has them, and
 * otherwise keeps 0,0. onCreate lists the topics already chosen, requests the hot, own and nearby
 * lists for those coordinates, and runs a search on every query change. Every label view comes
 * from topic_view, which registers it in all_label and routes taps to click_str. click_str toggles
 * the topic, rebuilds the chosen row, and re-marks every registered label, so one topic shows the
 * same state in every list.
 */
package cn.cyvinex.mappy.page_create.create_dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_PublishFile;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.utils.LableFlowLayout;
import cn.cyvinex.mappy.utils.ScreenUtil;
import cn.cyvinex.mappy.utils.ToastUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Select_Topice_Dialog extends BottomSheetDialog {
    private Activity activity;
    private LableFlowLayout checked_topic, new_topic, hot_topic, near_topic, add_topic;
    private View add_layout, checked_layout, add_btn;
    private SearchView searchView;
    private MS_Publish blog;
    /**
     * These stay 0 and are still sent to get_Topics when neither the post nor any file has
     * coordinates.
     */
    private double lon=0, lat=0;
    /**
     * Holds every label made so far, including those whose rows were later rebuilt, so that
     * click_str can refresh the selected state of all of them.
     */
    private List<View> all_label;
    /**
     * Holds the latest search request; responses from any other call are dropped.
     */
    private Call<JsonObject> search_call;

    public MS_Select_Topice_Dialog(Activity context, MS_Publish blog) {
        super(context, R.style.ActionSheetDialogStyle);
        this.activity = context;
        this.blog = blog;

        all_label = new ArrayList<>();
        // use the post's coordinates, otherwise those of the first file that has any
        if (blog.is_has_coord() == true) {
            lon = blog.lon;
            lat = blog.lat;
        }else {
            if (blog.files != null) {
                for (MS_PublishFile f : (ArrayList<MS_PublishFile>) blog.files) {
                    if (f.isHasCoord() == true) {
                        lon = f.lon;
                        lat = f.lat;
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms_select_topic_dialog);
        checked_topic = findViewById(R.id.ms_select_topic_checked);
        new_topic = findViewById(R.id.ms_select_topic_new);
        hot_topic = findViewById(R.id.ms_select_topic_hot);
        near_topic = findViewById(R.id.ms_select_topic_near);
        add_topic = findViewById(R.id.ms_select_topic_add);
        add_layout = findViewById(R.id.ms_select_topic_add_layout);
        add_btn = findViewById(R.id.ms_select_topic_add_btn);
        // Adds the typed query as a topic through click_str. Because click_str toggles, tapping
        // with an already chosen topic removes that topic.
        add_btn.setOnClickListener(view -> click_str(searchView.getQuery().toString()));
        checked_layout = findViewById(R.id.ms_select_topic_checked_layout);
        searchView = findViewById(R.id.ms_select_topic_searchview);
        searchView.setFocusableInTouchMode(true);
        searchView.onActionViewExpanded();//默认搜索框展开
        searchView.setIconifiedByDefault(true);//是否开启展开
        searchView.setSubmitButtonEnabled(false);// 是否设置搜索框展开后显示为带提交按钮模式

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit handling to the SearchView. Searching is driven by
                // onQueryTextChange instead.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each change cancels the request still in flight before a new one starts.
                if (search_call != null) {
                    search_call.cancel();
                    search_call = null;
                }
                if (TextUtils.isEmpty(s) == false) {
                    add_btn.setVisibility(View.VISIBLE);

                    search_call = MS_Server.ser.get_Serach(MS_User.mstoken(), s);
                    search_call.enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            // Drops stale replies. For example, if "a" then "ab" is typed quickly,
                            // a late reply for "a" no longer matches search_call and is ignored.
                            if (call != search_call) {
                                return;
                            }
                            if (Utils.success(response)) {

                                // Here ms_content is expected to be an array of strings. An empty
                                // or missing array hides the suggestion area.
                                JsonArray ja = response.body().getAsJsonArray("ms_content");
                                if (ja != null && ja.size() > 0) {
                                    add_layout.setVisibility(View.VISIBLE);
                                    add_topic.removeAllViews();

                                    for (JsonElement je : ja) {
                                        add_topic.addView(topic_view(je.getAsString()));
                                    }
                                }else {
                                    add_topic.removeAllViews();
                                    add_layout.setVisibility(View.GONE);
                                }
                            }else{
                                add_topic.removeAllViews();
                                add_layout.setVisibility(View.GONE);
                            }
                        }

                        // On failure, including a cancelled call, the suggestions already shown
                        // are left as they are.
                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {

                        }
                    });
                }else {
                    // An empty query clears the suggestions and hides the add button, since there
                    // is no text to add.
                    add_topic.removeAllViews();
                    add_layout.setVisibility(View.GONE);

                    add_btn.setVisibility(View.GONE);
                }
                return true;
            }
        });
        searchView.clearFocus();


        // Topics chosen earlier are shown first. The chosen row is hidden when the list is empty.
        if (blog.topics != null) {
            for (String label : blog.topics) {
                checked_topic.addView(topic_view(label));
            }
            checked_layout.setVisibility(blog.topics.size() == 0 ? View.GONE : View.VISIBLE);
        }
        download_topic();
        setViewLocation();
    }

    private void download_topic() {
        // A single request fills three rows: hot_lables goes to hot_topic, my_lables to new_topic,
        // and near_lables to near_topic. Views are appended without clearing, so this relies on
        // being called once, from onCreate.
        MS_Server.ser.get_Topics(MS_User.mstoken(), lon, lat).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)) {
                    // Unlike the search reply, ms_content here is an object that holds the three
                    // arrays.
                    JsonObject array = response.body().get("ms_content").getAsJsonObject();

                    JsonArray hotLabels = array.getAsJsonArray("hot_lables");
                    JsonArray myLabels = array.getAsJsonArray("my_lables");
                    JsonArray nearLabels = array.getAsJsonArray("near_lables");
                    if (hotLabels != null) {
                        for (JsonElement je : hotLabels) {
                            hot_topic.addView(topic_view(je.getAsString()));
                        }
                    }
                    if (myLabels != null) {
                        for (JsonElement je : myLabels) {
                            new_topic.addView(topic_view(je.getAsString()));
                        }
                    }
                    if (nearLabels != null) {
                        for (JsonElement je : nearLabels) {
                            near_topic.addView(topic_view(je.getAsString()));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }


    /**
     * Gives the same full-width placement as the time dialog: y and height are both the screen
     * height minus the status bar height.
     */
    protected void setViewLocation() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.x = 0;
        lp.y = ScreenUtil.getScreenHeight(activity) - ScreenUtil.getStatusBarHeight(activity);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = lp.y;
        this.onWindowAttributesChanged(lp);
    }

    /**
     * Returns null for a null or empty string. The raw topic goes into the tag, and click_str
     * matches on that tag. blog.topics must be non-null here, because indexOf is called on it.
     */
    private View topic_view(String string) {
        View view = null;
        if (string != null && string.length() > 0) {
            view = View.inflate(activity, R.layout.ms_topic_item, null);
            TextView text = view.findViewById(R.id.telable_item);
            text.setTag(string);
            text.setSelected(blog.topics.indexOf(string) >= 0);
            text.setText("#"+string+"#");
            text.setOnClickListener(view1 -> {
                click_str(string);
            });
            all_label.add(text);
        }
        return view;
    }

    /**
     * Tapping a chosen topic removes it. A new one is added only while fewer than three are
     * chosen: with [a,b,c], tapping d shows the toast and changes nothing, while tapping b leaves
     * [a,c].
     */
    private void click_str(String string) {
        if (blog.topics.indexOf(string) >= 0) {
            blog.topics.remove(string);
        }else {
            if (blog.topics.size() > 2) {
                ToastUtil.showShort(activity, "最多可选择三个话题");
            }else {
                blog.topics.add(string);
            }
        }
        // The chosen row is rebuilt from blog.topics on every toggle, and each rebuilt view is
        // also added to all_label.
        checked_topic.removeAllViews();
        for (String label : blog.topics) {
            checked_topic.addView(topic_view(label));
        }
        // The tags are matched against blog.topics, so the same topic appearing in the hot, nearby
        // or search rows takes the same selected state.
        for (View v : all_label) {
            v.setSelected(blog.topics.indexOf(v.getTag()) >= 0);
        }
        checked_layout.setVisibility(blog.topics.size() == 0 ? View.GONE : View.VISIBLE);
    }
}
