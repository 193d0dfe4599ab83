/*
 * Plain data holder pairing a person with sum and place strings.
 */
package cn.cyvinex.mappy.models;

public class MS_Supporter { 
 
	public MS_Person user;
	public String sum;  
	public String place;
}
