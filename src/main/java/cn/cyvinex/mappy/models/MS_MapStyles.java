/*
 * String-only record describing one map style with its group, preview and source file.
 */
package cn.cyvinex.mappy.models;

public class MS_MapStyles {
    public String s_id;
    public String map_style;
    public String s_name;
    public String s_group;
    public String preview;
    public String remark;
    public String source_file;
}
