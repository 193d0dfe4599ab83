/*
 * Image preview holder: the URL is set at construction, and width and height stay 0 until
 * assigned.
 */
package cn.cyvinex.mappy.models;

public class MS_Preview {
    public String p_url;
    public int width,height;


    public MS_Preview(String anUrl){
        p_url = anUrl;
    }
}
