/*
 * Owns the local SQLite store "kaoke.db" as a single shared helper and keeps stored messages in
 * step with the server. onCreate defines three tables: messages, file paths keyed by message c_id,
 * and user sessions. The insert, update and exists helpers open a database handle and close it
 * when done, while rawQueryData hands an open cursor to the caller. setMsgToDatabase pulls the
 * server list into MyMsg and drops uploaded rows the server no longer has, and deleteMsgs pushes
 * local delete marks to the server. The data methods are synchronized on the one instance, and
 * both sync methods return success without work when Utility.ISOFFLINE is set.
 */
package com.melvalor.msg.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.entity.MsgEntity;
import com.melvalor.msg.service.ServerService;
import com.melvalor.msg.system.MsgSystemManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DataBaseUtility extends SQLiteOpenHelper {

	private static String DB_NAME = "kaoke.db";
	private static int DB_VERSION = 1;
	private static DataBaseUtility mInstance = null;

	private DataBaseUtility(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Only the first call's context is used; later calls return the same helper whatever context
	 * they pass.
	 */
	public static synchronized DataBaseUtility getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DataBaseUtility(context);
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created. c_id links MyMsg rows to MyMsgFile
		// rows and to the server message id, and flag columns hold "true" or "false" as text.
		db.execSQL("create table [MyMsg] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT,"+
		"[c_username] varchar,[c_id] integer,[c_utime] varchar,[c_ctime] varchar,[c_groupid] integer,"+
		"[c_group] varchar,[c_group_isdefault] varchar,[c_group_systype] varchar,[c_title] varchar,[c_content] varchar,"+
		"[c_enablecomment] varchar," +
		"[c_uploaded] varchar,"+
		"[c_isdelete] varchar)");
		
		db.execSQL("create table [MyMsgFile] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT,"+
		"[c_id] integer,"+
		"[c_filepath] varchar)");
		
		db.execSQL("create table [KaokeUser] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT,"+
		"[k_userid] integer,[k_username] varchar,[k_password] varchar,[k_firstname] varchar,[k_lastname] varchar,"+
		"[k_isinkaoke] varchar,[k_sessionid] varchar,[k_sessionexpirytime] varchar)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public synchronized UIFServiceData insertData(String sql, ContentValues values) {
		UIFServiceData d=null;
		// The first argument is the table name. An empty table name or null values give a
		// CODE_FAILURE result without touching the database.
		if (!sql.equals("") && values!=null) {
			SQLiteDatabase sd = getWritableDatabase();
			sd.insert(sql, null, values);
			sd.close();
			d = new UIFServiceData(UIFErrorManager.CODE_SUCCESS, "插入数据成功", "true");
		} else {
			d = new UIFServiceData(UIFErrorManager.CODE_FAILURE, "数据异常", "false");
		}
		return d;
	}

	public synchronized UIFServiceData updateData(String sql, ContentValues values, String whereClause,String[] whereArgs) {
		UIFServiceData d = null;
		// Every argument must be present and non-empty, so an empty where clause is rejected and
		// this helper cannot update every row at once.
		if (!sql.equals("") && values!=null && !whereClause.equals("") && whereArgs!=null) {
			SQLiteDatabase sd = getWritableDatabase();
			sd.update(sql, values, whereClause, whereArgs);
			sd.close();
			d = new UIFServiceData(UIFErrorManager.CODE_SUCCESS, "更新数据成功", "true");
		} else {
			d = new UIFServiceData(UIFErrorManager.CODE_FAILURE, "数据异常", "false");
		}
		return d;
	}

	public synchronized boolean isExist(String sql) {
		SQLiteDatabase sd = getReadableDatabase();
		Cursor cur=sd.rawQuery(sql, null);
		try {
			// True when the query yields at least one row; the cursor and the handle are closed in
			// the finally block on both paths.
			if (cur.moveToFirst()) {
				return true;
			} else {
				return false;
			}
		} finally {
			cur.close();
			sd.close();
		}
	}

	/**
	 * The cursor is returned open. The caller must close it, and the handle it came from is not
	 * closed here.
	 */
	public synchronized Cursor rawQueryData(String sql) {
		SQLiteDatabase sd = getReadableDatabase();
		return sd.rawQuery(sql, null);
	}
	

	public synchronized UIFServiceData setMsgToDatabase() {
		UIFServiceData d = null;
		if (Utility.ISOFFLINE) {
			d=UIFErrorManager.createSuccessServiceData();
		}else {
			// On success the data is cast to a List<MsgEntity>; a failure result is returned
			// unchanged and no local rows change.
			d=ServerService.getInstance().getAllMsgs();
			if (UIFErrorManager.isSuccess(d)) {
				@SuppressWarnings("unchecked")
				List<MsgEntity> l=(List<MsgEntity>) d.getData();
				for (int i = 0; i < l.size(); i++) {
					ContentValues v=new ContentValues();
					v.put("c_username", MsgSystemManager.getInstance().getUser().m_userName);
					v.put("c_id", l.get(i).id);
					v.put("c_ctime", l.get(i).getCtimeValue());
					v.put("c_utime", l.get(i).getUtimeValue());
					v.put("c_group", l.get(i).groupName);
					v.put("c_groupid", l.get(i).groupId);
					v.put("c_group_isdefault", String.valueOf(l.get(i).groupIsDefault));
					v.put("c_group_systype", String.valueOf(l.get(i).groupIsSystype));
					// Server rows are stored with a sync marker appended to the title and
					// c_uploaded set to "true", which is the flag the cleanup pass below selects
					// on.
					v.put("c_title",l.get(i).title+" [待同步]");
					v.put("c_enablecomment", String.valueOf(l.get(i).enable_comment));
					v.put("c_uploaded", "true");
					// The server id is concatenated into the SQL as a number; a hit means the
					// message is already stored locally.
					Cursor c=rawQueryData("select * from MyMsg where c_id="+l.get(i).id);
					if (c.moveToFirst()) {
						SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date dServer = null;
						Date dLocal = null;
						try {
							dLocal=s.parse(c.getString(c.getColumnIndex("c_utime")));
							dServer = s.parse(l.get(i).getUtimeValue());
						} catch (ParseException e) {
							e.printStackTrace();
						}
						// Only the title is refreshed, and only when the server utime is later.
						// Both times use the yyyy-MM-dd HH:mm:ss format; a time that does not parse
						// counts as not later.
						if (dServer != null && dLocal != null && dServer.after(dLocal)) {
							SQLiteDatabase sd=getWritableDatabase();
							sd.execSQL("update MyMsg set c_title=? where c_id=?",
									new Object[] {l.get(i).title+" [待同步]", l.get(i).id});
						}
					}else {
						insertData("MyMsg", v);
					}
					c.close();	
				}
				
				// Second pass: any uploaded row of the current user whose c_id is not in the
				// server list is deleted locally. For example, with local ids 3 and 7 and server
				// ids 3 and 5, row 7 is deleted, 3 is kept, and 5 was inserted in the first pass.
				Cursor c=getReadableDatabase().rawQuery("select c_id from MyMsg where c_username=? and c_uploaded='true'",
						new String[] {String.valueOf(MsgSystemManager.getInstance().getUser().m_userName)});
				while (c.moveToNext()) {
					boolean b_Delete=true;
					// Linear scan of the server list for each local row.
					for (int i = 0; i < l.size(); i++) {
						if (c.getInt(0)==l.get(i).id) {
							b_Delete=false;
							break;
						}
					}
					if (b_Delete) {
						SQLiteDatabase sd=getWritableDatabase();
						sd.execSQL("delete from MyMsg where c_id="+c.getInt(0));
					}
				}
				c.close();
				
			}
		}
		return d;
	}
	
	
	
	/**
	 * Handles the current user's rows marked c_isdelete='true'. It returns the result of the last
	 * server call made, a success result for a row never uploaded, or null when no row is marked.
	 */
	public synchronized UIFServiceData deleteMsgs()
	{
		UIFServiceData d=null;
		if (Utility.ISOFFLINE) {
			d=UIFErrorManager.createSuccessServiceData();
		}else {		
			Cursor c = getReadableDatabase().rawQuery("select * from MyMsg where c_username=? and c_isdelete='true'",
					new String[] {String.valueOf(MsgSystemManager.getInstance().getUser().m_userName)});
			while (c.moveToNext()) {
				// An uploaded row is removed locally only after the server answers. A row that was
				// never uploaded is removed at once, together with its MyMsgFile rows.
				if (Boolean.valueOf(c.getString(c.getColumnIndex("c_uploaded")))) {
					d=ServerService.getInstance().getUtime(c.getInt(c.getColumnIndex("c_id")));
					if (UIFErrorManager.isSuccess(d)) {
						SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date dServer = null;
						Date dLocal = null;
						try {
							dLocal=s.parse(c.getString(c.getColumnIndex("c_utime")));
							dServer = s.parse((String) d.getData());
						} catch (ParseException e) {
							e.printStackTrace();
						}
						// A server copy edited after the local one wins: the delete mark is
						// cleared and the row stays. A time that does not parse counts as not later.
						if (dServer != null && dLocal != null && dServer.after(dLocal)) {
							SQLiteDatabase sd=getWritableDatabase();
							sd.execSQL("update MyMsg set c_isdelete='false' where c_id="+c.getInt(c.getColumnIndex("c_id")));
						}else {
							// When the local copy is as new as the server's, or a time did not
							// parse, the server delete is requested and the local row is removed
							// only if it succeeds.
							d=ServerService.getInstance().deleteMsg(c.getInt(c.getColumnIndex("c_id")));
							if (UIFErrorManager.isSuccess(d)) {
								SQLiteDatabase sd=getWritableDatabase();
								sd.execSQL("delete from MyMsg where c_id="+c.getInt(c.getColumnIndex("c_id")));
							}
						}
					}else {
						// A 404 code from getUtime drops the local row; any other failure leaves
						// the row marked for a later run.
						if (d.getCode()==404) {
							SQLiteDatabase sd=getWritableDatabase();
							sd.execSQL("delete from MyMsg where c_id="+c.getInt(c.getColumnIndex("c_id")));
						}
					}
				}else {
					SQLiteDatabase sd=getWritableDatabase();
					sd.execSQL("delete from MyMsg where c_id="+c.getInt(c.getColumnIndex("c_id")));
					sd.execSQL("delete from MyMsgFile where c_id="+c.getInt(c.getColumnIndex("c_id")));
					d=UIFErrorManager.createSuccessServiceData();
				}
			}
			c.close();
		}
		return d;
	}
	
}
