/*
 * Immutable serializable record of one section: id, name, state, type and tile image. sectionid is
 * the key that coupons carry in Article.sectionid to name their section.
 */
package net.welrelix.youhuiquan.vo;

import java.io.Serializable;

/**
 * 板块: type 0 is a "show" section, type 1 a "print" section.
 */
public class Section implements Serializable {
	private static final long serialVersionUID = 1L;

	private int sectionid;
	private String name;
	private int state;
	private int type;
	private Image img;

	public Section(int sectionid, String name, int state, int type, Image img) {
		this.sectionid = sectionid;
		this.name = name;
		this.state = state;
		this.type = type;
		this.img = img;
	}

	public int getSectionid() {
		return sectionid;
	}

	public String getName() {
		return name;
	}

	public int getState() {
		return state;
	}

	public int getType() {
		return type;
	}

	public Image getImg() {
		return img;
	}
}
