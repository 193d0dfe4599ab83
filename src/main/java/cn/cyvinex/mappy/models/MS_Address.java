/*
 * Named, coded node that owns a list of child MS_Address entries, so addresses can nest into a
 * tree.
 */
package cn.cyvinex.mappy.models;

import java.util.ArrayList;
import java.util.List;

public class MS_Address {

    public String Name,Code;

    public List<MS_Address> list;

    public MS_Address(String aName,String aCode){
        Name = aName; Code  = aCode;
        // Starts as an empty list rather than null, so children can be added straight away.
        list = new ArrayList<>();
    }
}
