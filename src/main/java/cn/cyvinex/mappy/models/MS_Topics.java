/*
 * Plain data holder for a topic's name, image and counters.
 */
package cn.cyvinex.mappy.models;

public class MS_Topics {  
	
	public String name;
	public String image;
	public int search_times;  
	public int searched;
	public int blog_num;
}
