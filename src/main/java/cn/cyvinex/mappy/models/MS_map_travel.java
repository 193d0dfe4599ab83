/*
 * Holds a travel's map blogs plus its line width and color values.
 */
package cn.cyvinex.mappy.models;

import java.util.List;

public class MS_map_travel extends MS_LocationObject {
    public List<MS_map_blog> blogs;
    public int lineWidth;
    public int color;
}
