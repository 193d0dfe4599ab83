package cn.torrazo.msmi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stand-in for the missing MSMI_DB of the chat library: the local chat store, one database per
 * signed-in chat user (MSMI_User.current_user).
 */
public class MSMI_DB extends SQLiteOpenHelper {

    private static MSMI_DB helper;
    private static Context owner;

    private MSMI_DB(Context context, String name) {
        super(context, name, null, 1);
    }

    public static synchronized SQLiteOpenHelper helper(Context context) {
        String name = "MSMI_" + (MSMI_User.current_user == null ? "" : MSMI_User.current_user.identifier) + ".db";
        // A new application (a new process, or a new test) opens its own file
        if (helper == null || owner != context.getApplicationContext() || !name.equals(helper.getDatabaseName())) {
            if (helper != null) helper.close();
            owner = context.getApplicationContext();
            helper = new MSMI_DB(owner, name);
        }
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user (_id INTEGER PRIMARY KEY AUTOINCREMENT, _identifier TEXT UNIQUE, _name TEXT, _avatar TEXT, _remark TEXT)");
        // _type: single_chat, group_chat or system (then _identifier is SysNotifi, Circle, Liked...)
        db.execSQL("CREATE TABLE session (_id INTEGER PRIMARY KEY AUTOINCREMENT, _type TEXT, _identifier TEXT, _title TEXT, _icon TEXT,"
                + " _content TEXT, _send_time INTEGER, _un_read INTEGER DEFAULT 0, UNIQUE(_type, _identifier))");
        // _sender = user._identifier; _send_time in seconds; _information = MSMI_Information JSON
        db.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT, _session_type TEXT, _session_identifier TEXT, _sender TEXT,"
                + " _content TEXT, _content_type TEXT, _content_file TEXT, _content_preview TEXT, _send_time INTEGER, _information TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
