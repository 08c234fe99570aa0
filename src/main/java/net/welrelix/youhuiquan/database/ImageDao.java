/*
 * Builds an Image from the url, originalurl, height, width and size columns of the cursor's
 * current row. The article, favorite and section readers all use it, so their queries must include
 * those columns.
 */
package net.welrelix.youhuiquan.database;

import android.database.Cursor;

import net.welrelix.youhuiquan.vo.Image;

public class ImageDao {
	public static synchronized Image getImage(Cursor c){
		return new Image(c.getString(c.getColumnIndex("url")),
				c.getString(c.getColumnIndex("originalurl")), 
				c.getInt(c.getColumnIndex("height")), 
				c.getInt(c.getColumnIndex("width")), 
				c.getInt(c.getColumnIndex("size")));
	}
}
