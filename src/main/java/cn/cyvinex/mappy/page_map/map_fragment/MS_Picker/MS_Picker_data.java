/*
 * Holds one picker entry parsed from a JSON object: its name, its zoom, and longitude and latitude
 * split from the comma-separated "coors" string.
 */
package cn.cyvinex.mappy.page_map.map_fragment.MS_Picker;

import org.json.JSONException;
import org.json.JSONObject;

/*单个单位*/
public class MS_Picker_data {
    public String name = "";
    public double lat;
    public double lon;
    public int zoom;
    public MS_Picker_data(JSONObject json){
        try {
            name = json.getString("name");
            zoom = json.getInt("zoom");
            String cs = json.getString("coors");
            String[] strs = cs.split(",");
            // Longitude comes first in "coors"; e.g. "116.4,39.9" gives lon 116.4 and lat 39.9. A
            // JSONException leaves later fields at their defaults.
            lon = Double.parseDouble(strs[0]);
            lat = Double.parseDouble(strs[1]);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return name;
    }

}
