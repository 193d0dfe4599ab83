/*
 * Serializable point-of-interest record with coordinates and a p_type key that selects its
 * category and icons. type() matches p_type against a list of ten categories built on first use,
 * each with a label, key and view icon. get_vie, get_def and get_sel append a suffix to p_type and
 * resolve the icon by name through reflection on R.mipmap. When no field matches, they use the
 * _vie icon of the last category, poi_serve_icon_more.
 */
package cn.cyvinex.mappy.models;

import cn.cyvinex.mappy.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MS_Poi implements Serializable{

    public String identifier;

    /** 名称 */
    public String title;
    public double lon;
    public double lat;
    /** 地址 */
    public String address;
    public String p_type; //poi的类型，来决定标记图标类型
    public String remark; //少许的注释说明

    public MS_Poi(){}

    /**
     * Field-by-field copy constructor; poi must be non-null, and the copy shares the same string
     * objects.
     */
    public MS_Poi(MS_Poi poi){
        identifier = poi.identifier ;
        title =poi.title ;
        lon =poi.lon ;
        lat =poi.lat ;
        address =poi.address ;
        p_type =poi.p_type ;
        remark =poi.remark ;
    }


    /**
     * Static caches: filled once on first use, then shared by every MS_Poi for the life of the
     * process.
     */
    private static List<Type> _list;
    private static Map<String,Integer> _map;

    /**
     * Linear search in list order; returns null when p_type is null or matches no key, because
     * key.equals(null) is false.
     */
    public Type type(){
        for (Type type: type_list()) {
            if(type.key.equals(p_type)){
                return type;
            }
        }
        return null;
    }

    /**
     * Category entry: display label, the p_type key it matches, and the resource id of its view
     * icon.
     */
    public static class Type{
        public String name;
        public String key;
        public int r_id;

        public Type(String aName,String aKey,int aResId){
            name = aName;key = aKey;r_id = aResId;
        }
    }


    /**
     * Built lazily without locking; the list order decides which entry type() finds first.
     */
    public static List<Type> type_list(){
        if(_list == null){
            _list = new ArrayList<Type>();
            // Labels are the display text; the keys are the values p_type takes, and with a _vie,
            // _def or _sel suffix they name R.mipmap fields.
            _list.add(new Type("检查","poi_serve_icon_eamine",R.mipmap.poi_serve_icon_eamine_vie));
            _list.add(new Type("餐饮","poi_serve_icon_food",R.mipmap.poi_serve_icon_food_vie));
            _list.add(new Type("住宿","poi_serve_icon_hotel",R.mipmap.poi_serve_icon_hotel_vie));
            _list.add(new Type("维修","poi_serve_icon_maintain",R.mipmap.poi_serve_icon_maintain_vie));
            _list.add(new Type("山峰","poi_serve_icon_mountain",R.mipmap.poi_serve_icon_mountain_vie));
            _list.add(new Type("景点","poi_serve_icon_scenicspot",R.mipmap.poi_serve_icon_scenicspot_vie));
            _list.add(new Type("购物","poi_serve_icon_shop",R.mipmap.poi_serve_icon_shop_vie));
            _list.add(new Type("厕所","poi_serve_icon_toilet",R.mipmap.poi_serve_icon_toilet_vie));
            _list.add(new Type("注意","poi_serve_icon_warn",R.mipmap.poi_serve_icon_warn_vie));
            _list.add(new Type("其它","poi_serve_icon_more",R.mipmap.poi_serve_icon_more_vie));
        }
        return  _list;
    }


    //标准存储ID 形式
    //poi_serve_icon_eamine_def //poi_serve_icon_eamine_sel  //poi_serve_icon_eamine_vie

    private static Map<String,Integer> type_map(){
        // Ten categories times three suffixes give 30 entries, mapping each key string to the
        // R.mipmap resource of the same name.
        if(_map == null) {
            _map = new HashMap<>();
            _map.put("poi_serve_icon_eamine_vie", R.mipmap.poi_serve_icon_eamine_vie);
            _map.put("poi_serve_icon_food_vie", R.mipmap.poi_serve_icon_food_vie);
            _map.put("poi_serve_icon_hotel_vie", R.mipmap.poi_serve_icon_hotel_vie);
            _map.put("poi_serve_icon_maintain_vie", R.mipmap.poi_serve_icon_maintain_vie);
            _map.put("poi_serve_icon_mountain_vie", R.mipmap.poi_serve_icon_mountain_vie);
            _map.put("poi_serve_icon_scenicspot_vie", R.mipmap.poi_serve_icon_scenicspot_vie);
            _map.put("poi_serve_icon_shop_vie", R.mipmap.poi_serve_icon_shop_vie);
            _map.put("poi_serve_icon_toilet_vie", R.mipmap.poi_serve_icon_toilet_vie);
            _map.put("poi_serve_icon_warn_vie", R.mipmap.poi_serve_icon_warn_vie);
            _map.put("poi_serve_icon_more_vie", R.mipmap.poi_serve_icon_more_vie);

            _map.put("poi_serve_icon_eamine_def", R.mipmap.poi_serve_icon_eamine_def);
            _map.put("poi_serve_icon_food_def", R.mipmap.poi_serve_icon_food_def);
            _map.put("poi_serve_icon_hotel_def", R.mipmap.poi_serve_icon_hotel_def);
            _map.put("poi_serve_icon_maintain_def", R.mipmap.poi_serve_icon_maintain_def);
            _map.put("poi_serve_icon_mountain_def", R.mipmap.poi_serve_icon_mountain_def);
            _map.put("poi_serve_icon_scenicspot_def", R.mipmap.poi_serve_icon_scenicspot_def);
            _map.put("poi_serve_icon_shop_def", R.mipmap.poi_serve_icon_shop_def);
            _map.put("poi_serve_icon_toilet_def", R.mipmap.poi_serve_icon_toilet_def);
            _map.put("poi_serve_icon_warn_def", R.mipmap.poi_serve_icon_warn_def);
            _map.put("poi_serve_icon_more_def", R.mipmap.poi_serve_icon_more_def);

            _map.put("poi_serve_icon_eamine_sel", R.mipmap.poi_serve_icon_eamine_sel);
            _map.put("poi_serve_icon_food_sel", R.mipmap.poi_serve_icon_food_sel);
            _map.put("poi_serve_icon_hotel_sel", R.mipmap.poi_serve_icon_hotel_sel);
            _map.put("poi_serve_icon_maintain_sel", R.mipmap.poi_serve_icon_maintain_sel);
            _map.put("poi_serve_icon_mountain_sel", R.mipmap.poi_serve_icon_mountain_sel);
            _map.put("poi_serve_icon_scenicspot_sel", R.mipmap.poi_serve_icon_scenicspot_sel);
            _map.put("poi_serve_icon_shop_sel", R.mipmap.poi_serve_icon_shop_sel);
            _map.put("poi_serve_icon_toilet_sel", R.mipmap.poi_serve_icon_toilet_sel);
            _map.put("poi_serve_icon_warn_sel", R.mipmap.poi_serve_icon_warn_sel);
            _map.put("poi_serve_icon_more_sel", R.mipmap.poi_serve_icon_more_sel);
        }
        return _map;
    }
    public int get_vie(){
        // Example: p_type "poi_serve_icon_food" resolves R.mipmap.poi_serve_icon_food_vie, while a
        // null p_type gives "null_vie", which no field matches, so the fallback icon is used.
        return get_resource(p_type+"_vie");
    }
    public int get_def(){
        // Same lookup with the _def suffix; e.g. "poi_serve_icon_shop" resolves
        // poi_serve_icon_shop_def.
        return get_resource(p_type+"_def");
    }
    public int get_sel(){
        // Same lookup with the _sel suffix; the fallback is still the _vie icon, not a _sel one.
        return get_resource(p_type+"_sel");
    }

    //按名称反射查找 R.mipmap 中的资源，找不到时使用默认图标
    private int get_resource(String s){
        Integer r_ir = null;
        try {
            // getField finds a public field by exact name; the argument to getInt is ignored for a
            // static field, so passing s has no effect.
            r_ir = R.mipmap.class.getField(s).getInt(s);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            // Any name missing from R.mipmap, or not readable, falls back to the view icon of the
            // "other" category.
            r_ir = type_map().get("poi_serve_icon_more_vie");
        }
        return r_ir;
    }

}
