/*
 * Saves articles for each section in the article table and reads them back newest id first. Each
 * article's Image is flattened into the url, originalurl, size, width and height columns and
 * rebuilt with ImageDao on reading. addArticle replaces a section's rows by deleting them, then
 * inserting the list. Each method opens and closes its own database handle, and synchronized
 * orders calls made on one instance.
 */
package net.welrelix.youhuiquan.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.welrelix.youhuiquan.vo.Article;
import net.welrelix.youhuiquan.vo.Image;

public class ArticleDao {
	private DBHelper helper;
	public ArticleDao(Context context){
		this.helper=new DBHelper(context);
	}
	/**
	 * Returns the number of rows inserted. The delete and the inserts use separate handles and are
	 * not one transaction.
	 */
	public synchronized int addArticle(int sectionid,List<? extends Article> list) {
		this.deleteArticle(sectionid);
		return this.insertAllArticle(list);
	}
	public synchronized int deleteArticle(int sectionid) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int result=db.delete("article", "sectionid=?", new String[]{String.valueOf(sectionid)});
		db.close();
		return result;
	}
	public synchronized int insertAllArticle(List<? extends Article> list) {
		int result=0;
		SQLiteDatabase db=helper.getWritableDatabase();
		ContentValues values=new ContentValues();
		// id is the table's primary key, so an article whose id already exists under another
		// section is rejected by insert and not counted.
		for(Article article:list){
			Image img=article.getImg();
			// One ContentValues is reused across the loop; clearing it keeps columns from carrying
			// over to the next row.
			values.clear();
			values.put("id", article.getId());
			values.put("sectionid", article.getSectionid());
			values.put("title", article.getTitle());
			values.put("lastdatetime", article.getLastdatetime());
			values.put("price", article.getPrice());
			values.put("desc", article.getDesc());
			// Every article must carry an image, because its fields are read without a null check.
			values.put("url", img.getUrl());
			values.put("originalurl",img.getOriginalurl());
			values.put("size",img.getSize());
			values.put("width", img.getWidth());
			values.put("height", img.getHeight());
			// Counts the rows inserted; insert returns the row id, or -1 on failure.
			if(db.insert("article", null, values)!=-1)
				result++;
		}
		db.close();
		return result;
	}
	private synchronized Article getArticle(Cursor c){
		return new Article(c.getInt(c.getColumnIndex("id")),
				c.getInt(c.getColumnIndex("sectionid")), 
				c.getString(c.getColumnIndex("title")),
				c.getLong(c.getColumnIndex("lastdatetime")),
				c.getFloat(c.getColumnIndex("price")), 
				c.getString(c.getColumnIndex("desc")),
				ImageDao.getImage(c));
	}
	public synchronized List<Article> findBySectionId(int sectionid) {
		List<Article> list=new ArrayList<Article>();
		SQLiteDatabase db=helper.getReadableDatabase();
		// A null projection returns all columns, which getArticle and ImageDao look up by name.
		// Rows come back by id descending; for example, ids 7, 12 and 3 are returned as 12, 7, 3.
		Cursor c=db.query("article", null, "sectionid=?", new String[]{String.valueOf(sectionid)}, null, null, "`id` desc");
		while (c.moveToNext()) {
			list.add(this.getArticle(c));
		}
		c.close();
		db.close();
		return list;
	}
}
