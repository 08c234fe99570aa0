/*
 * Keeps one update time per section in the updatetime table. setUpdatetime updates the section's
 * row, or inserts one when no row matched. getUpdatetime returns 0 for a section with no row.
 */
package net.welrelix.youhuiquan.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class UpdatetimeDao {
	private DBHelper helper;
	
	public UpdatetimeDao(Context context) {
		this.helper=new DBHelper(context);
	}
	
	public synchronized int setUpdatetime(int sectionid,Long updatetime){
		int result;
		SQLiteDatabase db=helper.getWritableDatabase();
		ContentValues values=new ContentValues();
		values.put("updatetime", updatetime);
		// Returns the number of rows updated, so 0 means the row was newly inserted. Example: the
		// first call for section 4 updates nothing, then inserts (4, time) and returns 0.
		result=db.update("updatetime", values, "`sectionid`=?", new String[]{String.valueOf(sectionid)});
		if (result==0) {
			values.put("sectionid", sectionid);
			db.insert("updatetime", null, values);
		}
		db.close();
		return result;
	}
	public synchronized long getUpdatetime(int sectionid){
		long result=0;
		SQLiteDatabase db=helper.getReadableDatabase();
		Cursor c=db.query("updatetime", null, "`sectionid`=?", new String[]{String.valueOf(sectionid)}, null, null, null);
		if (c.moveToNext()) {
			result=c.getLong(c.getColumnIndex("updatetime"));
		}
		c.close();
		db.close();
		return result;
	}
}
