/*
 * Minimal person record: avatar, identifier, display name and remark.
 */
package cn.cyvinex.mappy.models;

public class MS_Person {
    public String avatar;
    public String identifier;
    public String name;
    public String remark;
}
