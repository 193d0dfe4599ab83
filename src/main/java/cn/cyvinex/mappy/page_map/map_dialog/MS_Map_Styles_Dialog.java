/*
 * Shows a dialog where the user picks one of three map styles and toggles a server-side "show my
 * location" setting. Each time the dialog starts, it asks MS_Server for the current setting and
 * for the list of map styles. The style list fills mapStyles, and when it holds exactly two
 * entries their previews are loaded into the first and third images. Tapping an image reports an
 * index and a style file URL to the ISettingChanged listener and closes the dialog. The isUpdated
 * flag is shared by the settings fetch, the switch listener and the revert path, so that neither
 * the first load of the setting nor a revert is sent back as a change.
 */
package cn.cyvinex.mappy.page_map.map_dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_MapStyles;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.suke.widget.SwitchButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 *
 * 地图风格设置界面
 */
public class MS_Map_Styles_Dialog extends Dialog {

    public Activity activity;
    private View root;
    private ImageView img1;
    private ImageView img2;
    private ImageView img3;
    /**
     * Filled only by a successful style-list response and empty until then, which is why the first
     * and third click handlers check its size before indexing.
     */
    private ArrayList<MS_MapStyles> mapStyles = new ArrayList<>();

    private SwitchButton swithc;

    /**
     * False until the server's value has been applied to the switch, and while it is false switch
     * changes are not saved; revert_show_location clears it briefly around its own setChecked.
     */
    private boolean isUpdated;

    private ISettingChanged _lisener;

    public interface ISettingChanged {
        /**
         * t is the chosen slot: 0 and 2 carry the source_file of the first and second fetched
         * style, and 1 always carries a null URL.
         */
        void select_map_style(int t, String url);
    }

    /**
     * Both requests are sent again every time the dialog is shown, after onCreate has bound the
     * views their callbacks write to.
     */
    @Override
    protected void onStart() {
        super.onStart();
        update_show_location_status();
        update_map_styles();
    }

    public MS_Map_Styles_Dialog(Activity activity, ISettingChanged lisener) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.activity = activity;
        this._lisener = lisener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        root = LayoutInflater.from(activity).inflate(R.layout.ms_map_setting_frag, null);

        img1 = root.findViewById(R.id.map_setting_img_1);
        img2 = root.findViewById(R.id.map_setting_img_2);
        img3 = root.findViewById(R.id.map_setting_img_3);
        swithc = root.findViewById(R.id.map_setting_switch_1);

        // Ignored until at least one style has loaded, so an early tap neither reports a choice
        // nor dismisses the dialog.
        img1.setOnClickListener(view -> {
            if (_lisener != null && mapStyles.size() > 0) {
                _lisener.select_map_style(0, mapStyles.get(0).source_file);
                dismiss();
            }
        });

        // Works before the style list arrives, since it needs no fetched entry.
        img2.setOnClickListener(view -> {
            if (_lisener != null) {
                _lisener.select_map_style(1, null);
                dismiss();
            }
        });

        // Needs a second fetched style; with fewer, the tap does nothing.
        img3.setOnClickListener(view -> {
            if (_lisener != null && mapStyles.size() > 1) {
                _lisener.select_map_style(2, mapStyles.get(1).source_file);
                dismiss();
            }
        });

        // Once isUpdated is true, the new state is sent as 1 or 0 under show_my_location, and a
        // rejected or failed request flips the switch back.
        swithc.setOnCheckedChangeListener((view, isChecked) -> {
            if (_lisener != null) {
                if (isUpdated) {
                    Map<String, Object> updates = new HashMap<>();
                    updates.put("show_my_location", isChecked ? 1 : 0);
                    Call<JsonObject> put_settings = MS_Server.ser.put_settings(MS_User.mstoken(), updates);
                    put_settings.enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            boolean success = Utils.success(response);
                            if (!success) {
                                revert_show_location(isChecked);
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            revert_show_location(isChecked);
                        }
                    });
                }
            }
        });

        setContentView(root);
        //获得Window对象
        setViewLocation();

    }

    /**
     * Puts the switch back to its state before the user's toggle, with isUpdated cleared so this
     * programmatic change does not start another save; for example, a failed turn-on (isChecked
     * true) sets it back to off and shows a toast.
     */
    private void revert_show_location(boolean isChecked) {
        isUpdated = false;
        swithc.setChecked(!isChecked);
        isUpdated = true;
        Toast.makeText(activity, "设置保存失败", Toast.LENGTH_SHORT).show();
    }

    private void update_show_location_status() {
        MS_Server.ser.get_settings(MS_User.mstoken()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                boolean success = Utils.success(response);
                if (success) {
                    JsonObject body = response.body();
                    // On the first load this is set before isUpdated becomes true, so the value is
                    // not written back; a failed request leaves the switch as it was and saving
                    // disabled.
                    swithc.setChecked(body.getAsJsonObject("ms_content").get("show_my_location").getAsBoolean());
                    isUpdated = true;
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    private void update_map_styles() {
        HashMap<String, String> ss = new HashMap<>();
        ss.put("s_type", "global_map_style");
        ss.put("s_group", "android");

        // Requests resources of type global_map_style in the android group.
        MS_Server.ser.getResourcesList(MS_User.mstoken(), ss).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                boolean success = Utils.success(response);
                if (success) {
                    JsonObject body = response.body();
                    Gson gson = new Gson();
                    mapStyles = gson.fromJson(body.get("ms_content").getAsJsonArray(), new TypeToken<List<MS_MapStyles>>() {
                    }.getType());

                    // Previews load only when exactly two styles come back; any other count leaves
                    // the images unchanged, while the click handlers still use whatever was
                    // parsed.
                    if (mapStyles.size() == 2) {
                        Glide.with(activity).load("https://www.styles.example" + mapStyles.get(0).preview).into(img1);
                        Glide.with(activity).load("https://www.styles.example" + mapStyles.get(1).preview).into(img3);
                    }
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    /**
     * Edits the window's own attributes in place: x is 0, y is the screen height in pixels, width
     * is -1 (MATCH_PARENT) and height is -2 (WRAP_CONTENT), then passes them to
     * onWindowAttributesChanged to apply.
     */
    private void setViewLocation() {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenHeight = dm.heightPixels;

        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.x = 0; //新位置X坐标
        lp.y = screenHeight; //新位置Y坐标
        lp.width = -1; //宽度
        lp.height = -2; //高度

        this.onWindowAttributesChanged(lp);
    }
}
