/*
 * Flat record of a member's profile and location plus circle counters; a manager value of 9 marks
 * the circle master.
 */
package cn.cyvinex.mappy.models;

public class MS_CircleMember {
    //user
    public String avatar;
    public String identifier;
    public String name;
    public String address_country;
    public String address_state;
    public String address_city;

    //CircleMember
    public int locations;
    public int manager;
}
