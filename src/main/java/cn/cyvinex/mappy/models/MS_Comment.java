/*
 * Comment record with its author, text, creation time, liker identifiers and nested replies.
 */
package cn.cyvinex.mappy.models;

import java.util.Date;
import java.util.List;

public class MS_Comment {
    public String identifier;
    public MS_User user;
    public String content; //评论内容
    public Date created_at;

    public List<String> likers;
    public List<MS_Replys> replys;

}
