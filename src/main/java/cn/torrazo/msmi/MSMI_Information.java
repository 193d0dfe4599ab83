/*
 * Carries message details that Gson serializes to JSON, and rewrites a stored join request's row
 * once it has been answered.
 */
package cn.torrazo.msmi;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

public class MSMI_Information {
	public String m_opt;	// JoinRequest(确认加入)
	public String m_id;		// ID
	public String m_name;	// 昵称
	public String m_img;	// 图片
	public String m_tag;	// 备注
	//////////////////////////////////////////////
	public int thumbnailWidth;
	public int thumbnailHeight;
	//////////////////////////////////////////////
	public int duration;
	public MSMI_Information(){
	}
	public String to_json() {
		return new Gson().toJson(this);
	}
	/**
	 * Only a pending JoinRequest changes: m_opt becomes JoinRequest_yes when contains is true,
	 * else JoinRequest_no, and the whole object is re-serialized into the _information column of
	 * the message row whose _id equals id.
	 */
	public void judgment(Context context, boolean contains, long id) {
		if (m_opt.equals("JoinRequest")) {
			m_opt = contains?"JoinRequest_yes":"JoinRequest_no";
			ContentValues cv = new ContentValues();
			cv.put("_information", new Gson().toJson(this));
			SQLiteDatabase db = MSMI_DB.helper(context).getWritableDatabase();
			db.update("message", cv, "_id=?", new String[]{""+id});
		}
	}
}
