/*
 * User profile data extending MS_Person, plus static state shared across the process: the current
 * user, the last location and a helper that reads the saved token.
 */
package cn.cyvinex.mappy.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import cn.cyvinex.mappy.app.MS_Application;

import java.util.List;

public class MS_User extends MS_Person {
    public List<String> follower;
    public List<String> following;
    public List<String> shield_list;
    public int liked;
    public int points;
    public int level;
    public boolean sex;
    public String status;
    public String title_page;
    public String ms_token;
    public String birthday;
    public String about_me;
    public String address_country;
    public String address_state;
    public String address_city;
    public String golds;
    public String chat_token;

    public static String mstoken(){
        // Reads key Ms_token from the private userInfo preferences and gives an empty string when
        // it was never stored.
        SharedPreferences pref = MS_Application.getContext().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        return pref.getString("Ms_token", "");
    }

    public static MS_User currend_user;
    public static Location myLocation;
}
