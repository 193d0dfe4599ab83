/*
 * Trip plan model holding display settings and its items. is_changed compares the editable fields
 * with another plan using null-aware string equality, and copy clones every public field by
 * reflection.
 */
package cn.cyvinex.mappy.models;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MS_Plan {
    public String identifier;
    public MS_Person user;
    public String title;
    public String remark;
    public Date created_at;
    public String title_page;
    public int days;

    public long from_day;


    public int color;
    public int lineWidth;
    public String map_style_key;
    public String map_style_url_android;
    public byte[] mapstyle;

    public int items_num;
    /**
     * Starts as an empty list, so a new plan can take items without a null check.
     */
    public List<MS_PlanItem> items = new ArrayList<>();

    public boolean checked;

    //逐个对比属性
    public boolean is_changed(MS_Plan plan){

        // items, items_num, checked, identifier, user, created_at, map_style_url_android and
        // mapstyle are not compared, so a difference only in those returns false.
        return !(eql(title,plan.title) &&
                eql(remark,plan.remark )&&
                eql(title_page,plan.title_page) &&
                days == plan.days &&
                from_day == plan.from_day &&
                color == plan.color &&
                lineWidth == plan.lineWidth &&
                eql(map_style_key,plan.map_style_key ));

    }

    /**
     * True when both are null, or both non-null and equal; e.g. (null, "") gives false and ("a",
     * "a") gives true.
     */
    boolean eql(String src,String tag){
        boolean a =(src != null && tag != null)? src.equals(tag):false;
        a = (src == null && tag == null)? true:a;
        return a;
    }

    //通过反射复制所有公共字段
    public MS_Plan copy(){
        MS_Plan new_ms_plan = new MS_Plan();
        // getFields returns public fields, inherited ones included; the copy is shallow, so items,
        // user, dates and the mapstyle array are shared with this plan.
        Field[] fields = this.getClass().getFields();
        for(Field f : fields){
            String name = f.getName();
            try {
                // An access failure is ignored, leaving that field at the new plan's default
                // value.
                f.set(new_ms_plan,f.get(this));
            } catch (IllegalAccessException e) {
            }
        }
        return new_ms_plan;
    }

}
