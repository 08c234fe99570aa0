/*
 * Creates the youhuiquan_db schema the first time the database is opened: the section, article,
 * favorite and updatetime tables. Image data is stored in url, originalurl, size, width and height
 * columns in section, article and favorite, and ImageDao.getImage reads it back.
 */
package net.welrelix.youhuiquan.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper{
	private static final String NAME="youhuiquan_db";
	/**
	 * Raising VERSION makes SQLiteOpenHelper call onUpgrade on existing databases instead of
	 * onCreate.
	 */
	private static final int VERSION=1;
	public DBHelper(Context context) {
		super(context, NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table `section` (" +
						"`sectionid` integer primary key,"+
						"`name` text,"+
						"`state` integer,"+
						"`type` integer,"+
						"`url` text,"+
						"`originalurl` text,"+
						"`height` integer default 0,"+
						"`width` integer default 0,"+
						"`size` integer default 0)");
		// id is the primary key across all sections, not within a single section. ClearDao
		// compares lastdatetime with millisecond timestamps.
		db.execSQL("create table `article` (" +
						"`id` integer primary key,"+
						"`sectionid` integer,"+
						"`title` text,"+
						"`lastdatetime` integer,"+
						"`price` decimal,"+
						"`desc` text,"+
						"`isfavorate` integer default 0,"+
						"`url` text,"+
						"`originalurl` text,"+
						"`size` integer default 0,"+
						"`width` integer default 0,"+
						"`height` integer default 0)");
		// Rows have their own autoincrement _id, so the same coupon id can be stored more than
		// once.
		db.execSQL("create table `favorite` (" +
						"`_id` integer primary key autoincrement, "+
						"`id` integer,"+
						"`sectionid` integer,"+
						"`title` text,"+
						"`name` text,"+
						"`lastdatetime` integer,"+
						"`price` decimal,"+
						"`desc` text,"+
						"`state` integer,"+
						"`type` integer,"+
						"`isoverdue` integer,"+
						"`url` text,"+
						"`originalurl` text,"+
						"`size` integer,"+
						"`width` integer,"+
						"`height` integer)");
		// Holds at most one row per section; UpdatetimeDao updates the row or inserts it.
		db.execSQL("create table `updatetime` (" +
						"`sectionid` integer primary key,"+//频道的唯一标示
						"`updatetime` integer)");//更新时间
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
