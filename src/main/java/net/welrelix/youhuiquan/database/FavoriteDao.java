/*
 * Stores favorites in the favorite table and reads them back as Favorite objects. They can be read
 * for one section as a set or a list, or for all sections grouped by section. Each row flattens
 * the Image the same way the other tables do. Because rows are keyed by an autoincrement _id, the
 * same coupon id can appear several times, and cancelFavorite deletes every row with that id. Each
 * method opens and closes its own database handle.
 */
package net.welrelix.youhuiquan.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.welrelix.youhuiquan.vo.Article;
import net.welrelix.youhuiquan.vo.Favorite;
import net.welrelix.youhuiquan.vo.Image;

public class FavoriteDao {
	private DBHelper helper;
	
	public FavoriteDao(Context context) {
		this.helper=new DBHelper(context);
	}

	public synchronized int addFavorite(Favorite favorite) {
		int result=0;
		SQLiteDatabase db=helper.getWritableDatabase();
		// The favorite must carry an image, because its fields are read without a null check.
		Image img=favorite.getImg();
		ContentValues values=new ContentValues();
		values.put("id", favorite.getId());
		values.put("sectionid", favorite.getSectionid());
		values.put("title", favorite.getTitle());
		values.put("name", favorite.getName());
		values.put("lastdatetime", favorite.getLastdatetime());
		values.put("price", favorite.getPrice());
		values.put("desc", favorite.getDesc());
		values.put("state", favorite.getState());
		values.put("type", favorite.getType());
		// SQLite has no boolean type, so the overdue flag is stored as 1 or 0; getFavorite does
		// not read it back.
		values.put("isoverdue", favorite.isOverdue()?1:0);
		values.put("url", img.getUrl());
		values.put("originalurl",img.getOriginalurl());
		values.put("size",img.getSize());
		values.put("width", img.getWidth());
		values.put("height", img.getHeight());
		// insert returns the new row's _id, or -1 if the insert fails; the value is cast to int.
		result=(int) db.insert("favorite", null, values);
		db.close();
		return result;
	}
	private synchronized Favorite getFavorite(Cursor c){
		// ImageDao reads the image columns from the same cursor row.
		return new Favorite(c.getInt(c.getColumnIndex("id")), c.getInt(c.getColumnIndex("sectionid")),
				c.getString(c.getColumnIndex("title")), c.getLong(c.getColumnIndex("lastdatetime")),
				c.getFloat(c.getColumnIndex("price")), c.getString(c.getColumnIndex("desc")),
				ImageDao.getImage(c), c.getString(c.getColumnIndex("name")),
				c.getInt(c.getColumnIndex("state")), c.getInt(c.getColumnIndex("type")));
	}
	/**
	 * Same rows as findBySectionidToList, but duplicates collapse according to Favorite's
	 * equals/hashCode.
	 */
	public synchronized Set<Article> findBySectionid(int sectionid) {
		Set<Article> set=new HashSet<Article>();
		SQLiteDatabase db=helper.getReadableDatabase();
		Cursor c=db.query("favorite", null, "`sectionid`=?", new String[]{String.valueOf(sectionid)}, null, null, null);
		while (c.moveToNext()) {
			set.add(this.getFavorite(c));
		}
		c.close();
		db.close();
		return set;
	}
	public synchronized List<Article> findBySectionidToList(int sectionid) {
		List<Article> list=new ArrayList<Article>();
		SQLiteDatabase db=helper.getReadableDatabase();
		Cursor c=db.query("favorite", null, "`sectionid`=?", new String[]{String.valueOf(sectionid)}, null, null, null);
		while (c.moveToNext()) {
			list.add(this.getFavorite(c));
		}
		c.close();
		db.close();
		return list;
	}
	/**
	 * Deletes matching rows in every section, because the where clause tests only id.
	 */
	public synchronized int cancelFavorite(int id) {
		int result=0;
		SQLiteDatabase db=helper.getWritableDatabase();
		db.delete("favorite", "`id`=?", new String[]{String.valueOf(id)});
		db.close();
		return result;
	}
	/**
	 * 	按频道整理数据
	 * */
	public synchronized List<List<Favorite>> findAll(){
		List<List<Favorite>> favoriteList=new ArrayList<List<Favorite>>();
		List<Integer> sectionidList=new ArrayList<Integer>();
		SQLiteDatabase db=helper.getReadableDatabase();
		Cursor c=db.query("favorite", null, null, null, null, null, null);
		while (c.moveToNext()) {
			Favorite favorite=this.getFavorite(c);
			int sectionid=favorite.getSectionid();
			if (sectionidList.contains(sectionid)) {
				favoriteList.get(sectionidList.indexOf(sectionid)).add(favorite);
			}else {
				List<Favorite> list=new LinkedList<Favorite>();
				list.add(favorite);
				favoriteList.add(list);
				sectionidList.add(sectionid);
			}
		}
		c.close();
		db.close();
		return favoriteList;
	}
	public synchronized int deleteAll() {
		SQLiteDatabase db=helper.getWritableDatabase();
		// With a null where clause, delete removes every row and returns how many were removed.
		int result=db.delete("favorite", null, null);
		db.close();
		return result;
	}
}
