/*
 * Lets the user choose a circle type from a list the server supplies. onCreate shows the sheet
 * with an empty JsonArray and then requests the types. When the call succeeds, the array is
 * replaced with the response's ms_content.types list and the adapter redraws. Tapping a row writes
 * that string into circle.circle_type of the MS_Circle passed in and closes the sheet, and the
 * adapter marks whichever row's text equals that field.
 */
package cn.cyvinex.mappy.page_circle.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Circle;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.utils.ScreenUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Circle_Create_Type_Dialog extends BottomSheetDialog {

    private ListView listView;
    private MS_Circle circle;

    private CircleTypeAdapter typeAdapter;
    /**
     * Starts empty, so the adapter reports zero rows until the request returns. On success it is
     * replaced wholesale rather than appended to.
     */
    private JsonArray array = new JsonArray();

    public MS_Circle_Create_Type_Dialog(Context context, MS_Circle circle) {
        super(context  , R.style.ActionSheetDialogStyle);
        this.circle = circle;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms_circle_map_plan_select_dialog);
        listView = findViewById(R.id.ms_circle_map_plan_select_dialog_listview);
        typeAdapter = new CircleTypeAdapter();
        listView.setAdapter(typeAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JsonElement e = (JsonElement) typeAdapter.getItem(position);
                circle.circle_type = e.getAsString();
                typeAdapter.notifyDataSetChanged();
                dismiss();
            }
        });
        setViewLocation();
        // Requested after the adapter is attached, so the list is already bound and only needs
        // notifyDataSetChanged once the data arrives.
        get_type_data();
    }
    private void get_type_data(){
        // Runs asynchronously through Retrofit's enqueue, using the user's token from MS_User. On
        // Android these callbacks arrive on the main thread, which lets onResponse touch the
        // adapter directly.
        MS_Server.ser.get_circle_types(MS_User.mstoken()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Only responses that Utils.success accepts change the list; otherwise the sheet
                // keeps whatever rows it already shows.
                if(Utils.success(response)){
                    JsonObject object = response.body();
                    // Expects a body shaped like {ms_content:{types:[...]}} whose elements are
                    // JSON strings, since both the rows and the click handler read each element
                    // with getAsString.
                    array = object.get("ms_content").getAsJsonObject().get("types").getAsJsonArray();
                    typeAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    protected void setViewLocation() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.x = 0;
        params.y = ScreenUtil.getScreenHeight(getContext()) - ScreenUtil.getStatusBarHeight(getContext());
        params.width= ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = params.y;
        this.onWindowAttributesChanged(params);
    }
    class CircleTypeAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return array.size();
        }

        @Override
        public Object getItem(int position) {
            return array.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JsonElement e = array.get(position);
            String type = e.getAsString();

            View view = LayoutInflater.from(getContext()).inflate(R.layout.ms_circle_map_plans_item_layout , null);
            TextView tv_name= view.findViewById(R.id.ms_circle_map_plan_item_name);
            ImageView check_btn = view.findViewById(R.id.ms_circle_map_plan_item_check_btn);
            tv_name.setText(type);
            // Matching is by string equality with circle_type, so a type missing from the returned
            // list leaves every row unmarked. Because the call is made on the row's string, a null
            // circle_type simply does not match.
            if(type.equals(circle.circle_type)) {
                check_btn.setSelected(true);
                tv_name.setTextColor(0xff23a5e6);
            }else {
                check_btn.setSelected(false);
                tv_name.setTextColor(0xff555555);
            }
            return view;
        }
    }
}
