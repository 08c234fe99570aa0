/*
 * Serializable value for one coupon. All fields are fixed by the constructor except the favorite
 * flag. Equality and the hash both use only id, so hash sets and list lookups treat two copies
 * with the same id as the same coupon, whatever their title, price or flag.
 */
package net.welrelix.youhuiquan.vo;

import java.io.Serializable;

/**
 * 优惠券. Two coupons are equal when their ids are, so a coupon parsed anew matches its stored
 * Favorite.
 */
public class Article implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private int sectionid;
	private String title;
	private long lastdatetime;//有效期，毫秒
	private float price;
	private String desc;
	private Image img;
	/**
	 * Not part of equals, so a set of Articles holds one entry per id whichever flag each copy
	 * carries.
	 */
	private boolean isFavorite;

	public Article() {
	}

	public Article(int id, int sectionid, String title, long lastdatetime,
			float price, String desc, Image img) {
		this.id = id;
		this.sectionid = sectionid;
		this.title = title;
		this.lastdatetime = lastdatetime;
		this.price = price;
		this.desc = desc;
		this.img = img;
	}

	public int getId() {
		return id;
	}

	public int getSectionid() {
		return sectionid;
	}

	public String getTitle() {
		return title;
	}

	public long getLastdatetime() {
		return lastdatetime;
	}

	public float getPrice() {
		return price;
	}

	public String getDesc() {
		return desc;
	}

	public Image getImg() {
		return img;
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	/**
	 * 是否过期
	 */
	public boolean isOverdue() {
		// Compared against the device clock in milliseconds; a lastdatetime equal to the current
		// time still counts as valid.
		return lastdatetime < System.currentTimeMillis();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Article && ((Article) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
