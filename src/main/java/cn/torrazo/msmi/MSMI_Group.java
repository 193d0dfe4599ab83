/*
 * Holds a group's id, name and icon and wraps them as a group_chat session.
 */
package cn.torrazo.msmi;

public class MSMI_Group{
	public String group_id;
	public String group_name;
	public String group_icon;
	public MSMI_Session session() {
		return new MSMI_Session("group_chat", group_id, group_name, group_icon);
	}
}
