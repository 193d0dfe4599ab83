/*
 * Goods record whose price and quantity are kept as strings, not numbers.
 */
package cn.cyvinex.mappy.models;

public class MS_Goods {
    public String good_id;
    public String name;
    public String icon_url;
    public String detail;
    public String price;
    public String quantity;
}
