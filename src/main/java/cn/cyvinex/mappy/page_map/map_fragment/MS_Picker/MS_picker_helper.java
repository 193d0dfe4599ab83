/*
 * Builds a three-level location picker inside a given container and reports the coordinates of the
 * chosen entry to a callback. The constructor first reads the locations.json asset into a JSON
 * array and turns it into three parallel lists, one per picker column. Only then does it build the
 * picker, because the picker is handed those lists. Each top-level JSON entry holds a "content"
 * array of second-level entries, and each of those holds a "content" array of third-level entries.
 * Whenever the wheels move, the deepest entry that exists for the selected indices goes to the
 * listener.
 */
package cn.cyvinex.mappy.page_map.map_fragment.MS_Picker;

import android.graphics.Color;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.cyvinex.mappy.R;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnDismissListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*地图地址选择*/
public class MS_picker_helper {

    /**
     * Receives the latitude, longitude and zoom of the entry the wheels currently point at.
     */
    public interface setOptionsSelectChangeListener{
        void onOptionsChanges(double lat,double lon,int zoom);
    }

    private OptionsPickerView pvOptions;
    private ViewGroup viewG;
    private Activity activity;
    private setOptionsSelectChangeListener listener;
    /**
     * Parallel lists: options2Items.get(i) holds the children of options1Items.get(i), and
     * options3Items.get(i).get(j) holds the children of options2Items.get(i).get(j). All three
     * stay null if the asset could not be read or parsed.
     */
    private List<MS_Picker_data> options1Items ;
    private List<List<MS_Picker_data> > options2Items ;
    private List<List<List<MS_Picker_data> > > options3Items ;

    public MS_picker_helper(ViewGroup vg,Activity app,setOptionsSelectChangeListener listener){
        viewG = vg;
        activity = app;
        this.listener = listener;
        setData();
        getInstance();
    }

    private void setData() {
        InputStream inputStream = null;
        JSONArray array = null;
        try {
            // The whole asset is read with one read call into a buffer sized by available().
            inputStream = activity.getResources().getAssets().open("locations.json");
            int lenght = inputStream.available();
            byte[] buffer = new byte[lenght];
            inputStream.read(buffer);
            String json = EncodingUtils.getString(buffer, "UTF-8");
            array = new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(inputStream!=null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // With no parsed array the lists stay null, and the picker is later given null lists.
        if(array!=null){
            // Each pass walks the same array from the top. Level 1 yields the top entries, level 2
            // yields one child list per top entry, and level 3 yields one list of lists per top
            // entry.
            options1Items = new MS_picker_helper.JsonTool<MS_Picker_data>().getListContent(array,1);
            options2Items = new MS_picker_helper.JsonTool<List<MS_Picker_data> >().getListContent(array,2);
            options3Items = new MS_picker_helper.JsonTool<List<List<MS_Picker_data> > >().getListContent(array,3);
        }
    }

    private OptionsPickerView getInstance(){

            //条件选择器初始化，自定义布局
            pvOptions = new OptionsPickerBuilder(activity, null)
                    .isRestoreItem(true)
                    .setTextColorOut(0x66DDDDDD)
                    .setTextColorCenter(Color.WHITE)
                    .setDividerColor(0x3AFFFFFF)
                    .setOutSideCancelable(false)
                    .setBgColor(Color.TRANSPARENT)
                    .setLineSpacingMultiplier(1.8f)
                    .setDecorView(viewG)
                    .setLayoutRes(R.layout.ms_map_picker_options, new CustomListener() {

                        @Override
                        public void customLayout(View v) {

                        }
                    })
                    .setOptionsSelectChangeListener(new OnOptionsSelectChangeListener() {
                        @Override
                        public void onOptionsSelectChanged(int opt1, int opt2, int opt3) {
                            if(listener!=null){
                                MS_Picker_data name = null;
                                try {
                                    // Each level overwrites name when its index is in range, so
                                    // the deepest entry found wins. For example, indices (2, 0, 5)
                                    // with only three third-level entries stop at the second-level
                                    // entry. An exception at any level, such as from null lists,
                                    // keeps whatever was found before it, and with nothing found
                                    // no callback is made.
                                    if(options1Items.size()>opt1) name = options1Items.get(opt1);
                                    if(options2Items.get(opt1).size() > opt2) name = options2Items.get(opt1).get(opt2);
                                    if(options3Items.get(opt1).get(opt2).size() > opt3)  name = options3Items.get(opt1).get(opt2).get(opt3);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                if(name != null){
                                    listener.onOptionsChanges(name.lat, name.lon, name.zoom);
                                }
                            }
                        }
                    }).build();

            //三级选择器
            pvOptions.setPicker(options1Items, options2Items, options3Items);
            return pvOptions;
    }

    /**
     * Both show and dismiss do nothing when pvOptions is null or already in the requested state.
     */
    public void show(){
        if(pvOptions!= null && !pvOptions.isShowing()){
            pvOptions.show();
        }
    }

    public void dismiss(){
        if(pvOptions!= null && pvOptions.isShowing()){
            pvOptions.dismiss();
        }
    }

    /**
     * pvOptions is built in the constructor, so this works at any time after construction.
     */
    public void set_on_dismiss_lisetner(OnDismissListener lisetner){

        pvOptions.setOnDismissListener(lisetner);
    }

    /**
     * Recursively turns the nested JSON into lists of depth level. At level 1 each object becomes
     * an MS_Picker_data. At higher levels each object's "content" array is converted at level
     * minus one. F only drives the unchecked casts, since the inner recursion uses the raw type.
     * An object whose "content" lookup throws JSONException is logged and left out.
     */
    public class JsonTool<F>{
        public List<F> getListContent(JSONArray jsonArray, int level){
            List<F> list = new ArrayList<>();
            for(int i=0;i<jsonArray.length();i++){
                JSONObject js_ct = null;
                try {
                    js_ct = (JSONObject)jsonArray.get(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(js_ct!=null){
                    if(level>1){
                        try {
                            JSONArray locat = (JSONArray) js_ct.get("content");
                            list.add((F)new MS_picker_helper.JsonTool().getListContent(locat,level-1));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        list.add((F) new MS_Picker_data(js_ct));
                    }
                }
            }
            return list;
        }
    }

}
