package cn.torrazo.msmi;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the missing MSMI_Session of the chat library: a conversation (single_chat with a
 * user, group_chat with a group) or a system session (SysNotifi, Circle, Liked, Comment, Followed,
 * Support). Parcelable because MS_Chat_Activity reads the "session" extra with getParcelableExtra.
 */
public class MSMI_Session implements Parcelable {

    public static final String SYSTEM = "system";

    public long id;
    public String session_type;
    public String session_identifier;
    public String session_title;
    public String session_icon;
    public String content;          // last message
    public long send_time;          // seconds
    public int un_read_number;

    /** A chat session; the stored row (if any) is found by type and identifier when opened. */
    public MSMI_Session(String type, String identifier, String title, String icon) {
        session_type = type;
        session_identifier = identifier;
        session_title = title;
        session_icon = icon;
    }

    /** Loads the system session with this key (empty when nothing arrived for it yet). */
    public MSMI_Session(Context context, String key) {
        this(SYSTEM, key, key, null);
        Cursor c = MSMI_DB.helper(context).getWritableDatabase().query("session", null,
                "_type=? AND _identifier=?", new String[]{SYSTEM, key}, null, null, null);
        if (c.moveToFirst()) read(c);
        c.close();
    }

    MSMI_Session(Cursor c) {
        read(c);
    }

    private void read(Cursor c) {
        id = c.getLong(c.getColumnIndex("_id"));
        session_type = c.getString(c.getColumnIndex("_type"));
        session_identifier = c.getString(c.getColumnIndex("_identifier"));
        session_title = c.getString(c.getColumnIndex("_title"));
        session_icon = c.getString(c.getColumnIndex("_icon"));
        content = c.getString(c.getColumnIndex("_content"));
        send_time = c.getLong(c.getColumnIndex("_send_time"));
        un_read_number = c.getInt(c.getColumnIndex("_un_read"));
    }

    /** Unread messages over all sessions, system sessions included. */
    public static int all_un_read_count(Context context) {
        Cursor c = MSMI_DB.helper(context).getWritableDatabase().rawQuery("SELECT TOTAL(_un_read) FROM session", null);
        int n = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return n;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeLong(id);
        p.writeString(session_type);
        p.writeString(session_identifier);
        p.writeString(session_title);
        p.writeString(session_icon);
        p.writeString(content);
        p.writeLong(send_time);
        p.writeInt(un_read_number);
    }

    public static final Creator<MSMI_Session> CREATOR = new Creator<MSMI_Session>() {
        @Override
        public MSMI_Session createFromParcel(Parcel p) {
            MSMI_Session s = new MSMI_Session(null, null, null, null);
            s.id = p.readLong();
            s.session_type = p.readString();
            s.session_identifier = p.readString();
            s.session_title = p.readString();
            s.session_icon = p.readString();
            s.content = p.readString();
            s.send_time = p.readLong();
            s.un_read_number = p.readInt();
            return s;
        }

        @Override
        public MSMI_Session[] newArray(int size) {
            return new MSMI_Session[size];
        }
    };
}
