/*
 * Plain record of a gift: identifier, name, icon URL and quantity.
 */
package cn.cyvinex.mappy.models;

public class MS_Gift {
    public String identifier;
    public String name;
    public String icon_url;
    public int quantity;
}
