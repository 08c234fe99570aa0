/*
 * Wraps an article as a favorite entry that also carries a section's name, state and type. Every
 * constructor marks it as a favorite, and its overdue flag is stored rather than recomputed.
 */
package net.welrelix.youhuiquan.vo;

public class Favorite extends Article{

	private String name;
	private int state;
	private int type;
	private boolean isOverdue;

	public Favorite(int id, int sectionid, String title, long lastdatetime,
			float price, String desc, Image img, String name, int state,
			int type) {
		super(id, sectionid, title, lastdatetime, price, desc, img);
		this.name = name;
		this.state = state;
		this.type = type;
		// Calls the parent's check and keeps the result, which the override below returns later.
		this.isOverdue = super.isOverdue();
		setFavorite(true);
	}

	/**
	 * Copies the article's fields into this object and takes name, state and type from the
	 * section.
	 */
	public Favorite(Article article, Section section){
		super(article.getId(), article.getSectionid(), article.getTitle(), article.getLastdatetime(), article.getPrice(), article.getDesc(), article.getImg());
		this.name = section.getName();
		this.state = section.getState();
		this.type = section.getType();
		this.isOverdue = super.isOverdue();
		setFavorite(true);
	}
	
	/**
	 * The overdue flag stays false until setOverdue is called.
	 */
	public Favorite() {
		setFavorite(true);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Returns the stored flag, not a fresh check.
	 */
	@Override
	public boolean isOverdue() {
		return isOverdue;
	}

	public void setOverdue(boolean isOverdue) {
		this.isOverdue = isOverdue;
	}
}
