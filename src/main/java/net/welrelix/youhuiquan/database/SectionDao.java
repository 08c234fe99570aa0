/*
 * Saves the section list in the section table and reads it back. addSection replaces the whole
 * table with the given list. getSections returns every row in query order, and findBySectionid
 * returns one section or null. Each method opens and closes its own database handle.
 */
package net.welrelix.youhuiquan.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.welrelix.youhuiquan.vo.Image;
import net.welrelix.youhuiquan.vo.Section;

public class SectionDao {
	private DBHelper helper;
	
	public SectionDao(Context context) {
		this.helper=new DBHelper(context);
	}
	
	/**
	 * The list must be non-null and each section must carry an image. sectionid is an INTEGER
	 * PRIMARY KEY, so it is the rowid that insert returns, and result adds up those ids; sections
	 * 3 and 8 give 11, and each failed insert adds -1.
	 */
	public synchronized int addSection(List<Section> list) {
		int result=0;
		SQLiteDatabase db=helper.getWritableDatabase();
		db.execSQL("delete from `section`");
		db.delete("section", null, null);
		ContentValues values=new ContentValues();
		for(Section section:list){
			Image img=section.getImg();
			values.put("sectionid", section.getSectionid());
			values.put("name", section.getName());
			values.put("state", section.getState());
			values.put("type", section.getType());
			values.put("size", img.getSize());
			values.put("width", img.getWidth());
			values.put("height", img.getHeight());
			values.put("url", img.getUrl());
			values.put("originalurl",img.getOriginalurl());
			result+=(int) db.insert("section", null, values);
			// Clearing after each row keeps columns from carrying over to the next section.
			values.clear();
		}
		db.close();
		return result;
	}
	public synchronized List<Section> getSections() {
		List<Section> list=new ArrayList<Section>();
		SQLiteDatabase db=helper.getReadableDatabase();
		Cursor c=db.query("section", null, null, null, null, null, null);
		while (c.moveToNext()) {
			list.add(this.getSection(c));
		}
		c.close();
		db.close();
		return list;
	}
	private synchronized Section getSection(Cursor c){
		return new Section(c.getInt(c.getColumnIndex("sectionid")), 
				c.getString(c.getColumnIndex("name")), 
				c.getInt(c.getColumnIndex("state")), 
				c.getInt(c.getColumnIndex("type")), 
				ImageDao.getImage(c));
	}
	/**
	 * sectionid is the primary key, so at most one row matches; null is returned when none does.
	 */
	public synchronized Section findBySectionid(int sectionid) {
		SQLiteDatabase db=helper.getReadableDatabase();
		Section section=null;
		Cursor c=db.query("section" , null, "`sectionid`=?", new String[]{String.valueOf(sectionid)}, null, null, null);
		if (c.moveToNext()) {
			section=this.getSection(c);
		}
		c.close();
		db.close();
		return section;
	}
}
