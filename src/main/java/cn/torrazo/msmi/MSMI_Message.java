package cn.torrazo.msmi;

import android.database.Cursor;

import com.google.gson.Gson;

/**
 * Stand-in for the missing MSMI_Message of the chat library: one stored message, read from a row
 * of MSMI.messages_in_session / get_message_by_id (message joined with the sender's user row).
 */
public class MSMI_Message {

    public long id;
    public String content;
    public String content_type;
    public String content_file;
    public String content_preview;
    public long send_time;      // seconds
    public MSMI_User sender;

    private String information;

    public MSMI_Message(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        content = cursor.getString(cursor.getColumnIndex("_content"));
        content_type = cursor.getString(cursor.getColumnIndex("_content_type"));
        content_file = cursor.getString(cursor.getColumnIndex("_content_file"));
        content_preview = cursor.getString(cursor.getColumnIndex("_content_preview"));
        send_time = cursor.getLong(cursor.getColumnIndex("_send_time"));
        information = cursor.getString(cursor.getColumnIndex("_information"));
        sender = new MSMI_User(cursor.getString(cursor.getColumnIndex("_sender")),
                cursor.getString(cursor.getColumnIndex("_sender_name")),
                cursor.getString(cursor.getColumnIndex("_sender_avatar")));
    }

    /** The attached information, or null when the message has none. */
    public MSMI_Information get_information() {
        if (information == null || information.isEmpty()) return null;
        return new Gson().fromJson(information, MSMI_Information.class);
    }
}
