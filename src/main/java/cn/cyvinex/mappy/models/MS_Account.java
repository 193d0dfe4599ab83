/*
 * Plain field holder pairing two MS_Person entries with a timestamp, display strings, a float
 * amount and an int currency code.
 */
package cn.cyvinex.mappy.models;

import java.util.Date;

public class MS_Account {
    public MS_Person from,to;
    public Date created_at;
    public String date_hand;
    public String moonth_sum;
    public String title;
    public String sub_title;
    public String action;
    public float cash;
    public int currency;
}
