/*
 * Deletes article and favorite rows whose lastdatetime is earlier than the moment the ClearDao was
 * built, and returns the total number of rows removed.
 */
package net.welrelix.youhuiquan.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

public class ClearDao {
	private DBHelper helper;
	private long nowTime;
	
	public ClearDao(Context context) {
		this.helper=new DBHelper(context);
		nowTime=new Date().getTime();
	}
	public synchronized int clearOverdue() {
		int result=0;
		try{
			String whereClause="`lastdatetime` < ?";
			String[] whereArgs=new String[]{String.valueOf(nowTime)};
			SQLiteDatabase db=helper.getWritableDatabase();
			result+=db.delete("article",whereClause, whereArgs);
			result+=db.delete("favorite",whereClause, whereArgs);
			db.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
}
