/*
 * Plain data holder for a reply: text, users, timestamp and likers, with no behavior.
 */
package cn.cyvinex.mappy.models;

import java.util.ArrayList;
import java.util.Date;

public class MS_Replys { 
	public String identifier; 
	public String content; 
	public MS_Person to_user;
	public Date created_at;   
	public ArrayList likers; 
	
	public MS_Person user;
}
