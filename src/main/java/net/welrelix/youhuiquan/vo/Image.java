/*
 * Immutable serializable record of one picture: its thumbnail and full-size urls and its
 * dimensions. Article and Section each hold one, so it is stored and sent along with them.
 */
package net.welrelix.youhuiquan.vo;

import java.io.Serializable;

/**
 * 图片信息: the thumbnail url, the full-size url, and the size the server gives (0 when absent).
 */
public class Image implements Serializable {
	private static final long serialVersionUID = 1L;

	private String url;
	private String originalurl;
	private int height;
	private int width;
	private int size;

	/**
	 * Height comes before width here, so swapped arguments silently swap the sides.
	 */
	public Image(String url, String originalurl, int height, int width,
			int size) {
		this.url = url;
		this.originalurl = originalurl;
		this.height = height;
		this.width = width;
		this.size = size;
	}

	public String getUrl() {
		return url;
	}

	public String getOriginalurl() {
		return originalurl;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public int getSize() {
		return size;
	}
}
