package cn.cyvinex.mappy.models;

import java.io.Serializable;
import java.util.Date;

/**
 * Base of every model that sits at a place on the map (blogs, travels, plan items, map blogs).
 * Fields marked MS_Paramed are sent by MS_Publish.to_blog_body; getFields() includes them.
 */
public class MS_LocationObject implements Serializable {
    public String identifier;
    public String type;             // "Blog" / "Travel", or a timeline label

    @MS_Paramed
    public String build;            // place name
    @MS_Paramed
    public String address;
    @MS_Paramed
    public double lat;
    @MS_Paramed
    public double lon;
    @MS_Paramed
    public Date created_at;         // sent as epoch seconds
    @MS_Paramed
    public String file_type;        // "image", "video" or "audio"

    public MS_LocationObject() {
    }
}
