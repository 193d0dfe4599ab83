/*
 * Plan item that adds plan placement, display and map-marker state to MS_LocationObject and maps
 * icon_id to drawable resources. Each new item gets a random colour from random_color.
 * get_icon_def, get_icon_sel and get_place_holder replace a null icon_id with poi_icon_momebts,
 * then look up the base, _sel or _pla key in a static table built on first use.
 */
package cn.cyvinex.mappy.models;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.page_plan.drag_list.MS_Plan_Item_Layout;

import com.amap.api.maps.model.Marker;

import java.util.Date;
import java.util.HashMap;
import java.util.Random;

public class MS_PlanItem  extends MS_LocationObject{
    public String plan_identifier;
    public Date date;
    public int hand_color;

    public MS_Preview preview;

    /**
     * transient keeps the live map Marker out of serialized item data.
     */
    public transient Marker marker;

    public String remark;
    public String quote;
    public int _type;
    public int at_index;
    public int at_day;


    public String at_point;
    public String icon_id;

    /**
     * Also transient: a view reference that is not serialized with the item.
     */
    public transient MS_Plan_Item_Layout item_layout;


    public MS_PlanItem(){
        hand_color = random_color();
    }

    //图标ID与资源的对应关系
    private static HashMap<String,Integer> icons;
    private static HashMap<String,Integer> icons_name;

    private static HashMap<String,Integer> getIcons(){
        if(icons == null){
            icons = new HashMap<>();
            // Key scheme: the bare id gives the default image, _sel the selected image and _pla
            // the placeholder; nine ids with three keys each make 27 entries.
            icons.put("poi_icon_momebts",R.mipmap.poi_icon_momebts_def);
            icons.put("poi_icon_momebts_sel",R.mipmap.poi_icon_momebts_sel);
            icons.put("poi_icon_momebts_pla",R.mipmap.poi_icon_momebts_placeholder);
            icons.put("poi_icon_aircraft",R.mipmap.poi_icon_aircraft_def);
            icons.put("poi_icon_aircraft_sel",R.mipmap.poi_icon_aircraft_sel);
            icons.put("poi_icon_aircraft_pla",R.mipmap.poi_icon_aircraft_placeholder);
            icons.put("poi_icon_boat",R.mipmap.poi_icon_boat_def);
            icons.put("poi_icon_boat_sel",R.mipmap.poi_icon_boat_sel);
            icons.put("poi_icon_boat_pla",R.mipmap.poi_icon_boat_placeholder);
            icons.put("poi_icon_bus",R.mipmap.poi_icon_bus_def);
            icons.put("poi_icon_bus_sel",R.mipmap.poi_icon_bus_sel);
            icons.put("poi_icon_bus_pla",R.mipmap.poi_icon_bus_placeholder);
            icons.put("poi_icon_food",R.mipmap.poi_icon_food_def);
            icons.put("poi_icon_food_sel",R.mipmap.poi_icon_food_sel);
            icons.put("poi_icon_food_pla",R.mipmap.poi_icon_food_placeholder);
            icons.put("poi_icon_hotel",R.mipmap.poi_icon_hotel_def);
            icons.put("poi_icon_hotel_sel",R.mipmap.poi_icon_hotel_sel);
            icons.put("poi_icon_hotel_pla",R.mipmap.poi_icon_hotel_placeholder);
            icons.put("poi_icon_shop",R.mipmap.poi_icon_shop_def);
            icons.put("poi_icon_shop_sel",R.mipmap.poi_icon_shop_sel);
            icons.put("poi_icon_shop_pla",R.mipmap.poi_icon_shop_placeholder);
            icons.put("poi_icon_train",R.mipmap.poi_icon_train_def);
            icons.put("poi_icon_train_sel",R.mipmap.poi_icon_train_sel);
            icons.put("poi_icon_train_pla",R.mipmap.poi_icon_train_placeholder);
            icons.put("poi_icon_bike",R.mipmap.poi_icon_bike_def);
            icons.put("poi_icon_bike_sel",R.mipmap.poi_icon_bike_sel);
            icons.put("poi_icon_bike_pla",R.mipmap.poi_icon_bike_placeholder);
        }
        return icons;
    }

    public int get_icon_def(){
        // Writes the default back into icon_id, so calling a getter also changes the item; icon_id
        // must be one of the nine mapped ids, since a missing key yields null and unboxing it to
        // int throws NullPointerException.
        icon_id = icon_id == null?"poi_icon_momebts":icon_id;
        return getIcons().get(icon_id);
    }
    public int get_icon_sel(){
        icon_id = icon_id == null?"poi_icon_momebts":icon_id;
        // Example: icon_id "poi_icon_bus" looks up "poi_icon_bus_sel".
        return getIcons().get(icon_id+"_sel");
    }
    public int get_place_holder(){
        icon_id = icon_id == null?"poi_icon_momebts":icon_id;
        // Example: icon_id "poi_icon_bus" looks up "poi_icon_bus_pla".
        return getIcons().get(icon_id+"_pla");
    }

    private int random_color(){
        // nextInt(0XFFFFFF) returns 0 to 0xFFFFFE, which fits in the low 24 bits.
        int random_color_int = new Random().nextInt(0XFFFFFF);
        // 3 << 28 is 0x30000000, and the random part never carries into the top byte, so e.g.
        // 0x00AB12 becomes 0x3000AB12 and the top byte is always 0x30.
        return (3 << 28)+random_color_int;
    }

}
