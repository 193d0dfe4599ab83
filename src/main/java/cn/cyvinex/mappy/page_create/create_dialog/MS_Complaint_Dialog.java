/*
 * Shows a bottom sheet listing complaint categories fetched from the server and opens the
 * complaint screen for the one the user taps. The constructor stores the target identifier and a
 * category key; onCreate requests the category map and picks the list under that key from its
 * "ms_content" object. Taps forward both the identifier and the chosen category string as extras,
 * then close the sheet. setViewLocation stretches the window across the full width, and the
 * TAG_Type strings are the keys used for the lookup.
 */
package cn.cyvinex.mappy.page_create.create_dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.page_create.create_activity.MS_Complaint_Activity;
import cn.cyvinex.mappy.utils.ToastUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// 类描述：举报对话框
public class MS_Complaint_Dialog extends BottomSheetDialog {

    private Activity activity;
    /**
     * Stays null until a reply arrives; the click listener reads from it by row position.
     */
    private List<String> types;
    /**
     * Key looked up in the reply's "ms_content" object, normally one of the TAG_Type strings.
     */
    private String tag_type;
    private ListView listView;
    private String identifier;

    public MS_Complaint_Dialog(Activity activity, String tag_type, String identifier) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.activity = activity;
        this.tag_type = tag_type;
        this.identifier = identifier;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms_complaint_dialog);
        listView = findViewById(R.id.ms_complaint_listview);
        // The request is sent on every onCreate, so the list is empty until the callback fills it.
        MS_Server.ser.complaint_type(MS_User.mstoken()).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // When this check fails no adapter is set and no toast is shown, so the sheet
                // stays empty.
                if (Utils.success(response)) {
                    JsonObject complaint_type = response.body();
                    JsonObject ms_content = complaint_type.get("ms_content").getAsJsonObject();
                    // Converts the JSON array stored under tag_type into plain strings, which
                    // become both the row labels and the "type" extra.
                    types = new Gson().fromJson(ms_content.get(tag_type), new TypeToken<List<String>>(){}.getType());
                    ArrayAdapter arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_activated_1, types);
                    listView.setAdapter(arrayAdapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Row positions line up with types because the adapter was built from
                            // that same list.
                            activity.startActivity(new Intent(activity, MS_Complaint_Activity.class).putExtra("identifier", identifier).putExtra("type", types.get(position)));
                            MS_Complaint_Dialog.this.dismiss();
                        }
                    });
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                ToastUtil.showShort(activity, "请求失败");
            }
        });
        // Runs right after the request is queued, so the window is placed before any categories
        // arrive.
        setViewLocation();
    }

    /**
     * Reads the display metrics and writes the new window attributes back through
     * onWindowAttributesChanged.
     */
    private void setViewLocation() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.x = 0;
        // The vertical offset is the full display height in pixels, for example 1920 on a
        // 1920-pixel-tall display.
        params.y = screenHeight;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        onWindowAttributesChanged(params);
    }
    /**
     * Keys that select which category list from the reply's "ms_content" object is displayed.
     */
    public static class TAG_Type {
        public static String COMMENT = "COMMENT_TYPE";
        public static String USER = "USER_TYPE";
        public static String PUBLISH = "PUB_TYPE";
    }
}
