/*
 * User record with a static current_user. It is built from given fields or loaded by identifier
 * from the "user" table through MSMI_DB. save writes it back, and session wraps it as a
 * single-chat session.
 */
package cn.torrazo.msmi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class MSMI_User {

    public static MSMI_User current_user;

    public long id;
    public String identifier;
    public String name;
    public String remark;
    public String avatar;
    public long member_type;

    public String token;

    public MSMI_User (String pIdentifier, String pName, String pAvatar) {
        identifier = pIdentifier;
        name = pName;
        avatar = pAvatar;
    }

    public MSMI_User (Context context, String pIdentifier) {
        SQLiteDatabase db = MSMI_DB.helper( context ).getWritableDatabase();

        // Passing null for the columns selects every column of rows whose _identifier matches.
        Cursor db_cursor = db.query(
                "user",
                null,
                "_identifier=?",
                new String[] { pIdentifier },
                null,
                null,
                null);

        // When no row matches, the fields keep their defaults: id stays 0 and the strings stay
        // null.
        if (db_cursor.moveToFirst() && db_cursor.getCount() > 0) {
            id = db_cursor.getLong(db_cursor.getColumnIndex("_id"));
            identifier = db_cursor.getString(db_cursor.getColumnIndex("_identifier"));
            name = db_cursor.getString(db_cursor.getColumnIndex("_name"));
            avatar = db_cursor.getString(db_cursor.getColumnIndex("_avatar"));
            remark = db_cursor.getString(db_cursor.getColumnIndex("_remark"));
        }

        db_cursor.close();

        // The constructor closes the database it opened, so callers get only the filled fields.
        db.close();
    }

    public MSMI_User () {

    }

    /**
     * This uses the caller's open database and does not close it. Only _identifier, _name, _avatar
     * and _remark are written; id, member_type and token are not. replace inserts a row, or
     * replaces a row that conflicts on a unique constraint. It returns the new row id, or -1 on
     * error.
     */
    public long save (SQLiteDatabase db) {

        ContentValues values = new ContentValues();

        values.put("_identifier", identifier);
        values.put("_name", name);
        values.put("_avatar", avatar);
        values.put("_remark", remark);

        return db.replace("user",null, values);

    }

    /**
     * The session type is "single_chat", keyed by this user's identifier and shown with their name
     * and avatar.
     */
    public MSMI_Session session () {

        MSMI_Session session = new MSMI_Session(
                "single_chat",
                this.identifier,
                this.name,
                this.avatar
        );

        return session;

    }
}
