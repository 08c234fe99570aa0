/*
 * Serializable holder for one recommended app: each field is a String that is set and read through
 * plain accessors, with no checks. Because it travels in Intents and in a serialized cache file,
 * its field names and types define the stored form. A field whose type changes makes older cache
 * files fail to read, and a renamed field comes back null.
 */
package net.welrelix.youhuiquan.toolbox;

import java.io.Serializable;

/**
 * 推荐应用信息. Sent in Intents and kept in the serialized cache file.
 */
public class AppInfoDto implements Serializable {
	/**
	 * Kept at 1 so that adding a field still reads older serialized copies, with the new field
	 * left null.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String appName;
	private String appIntroduction;
	private String slogan;
	private String downloadStringUrl;
	/**
	 * Readers must accept both forms, a network url and a local file path.
	 */
	private String iconUrl;//网络地址，图标保存后为本地路径
	private String packageName;
	private String version;
	private String aminFinish;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppIntroduction() {
		return appIntroduction;
	}

	public void setAppIntroduction(String appIntroduction) {
		this.appIntroduction = appIntroduction;
	}

	public String getSlogan() {
		return slogan;
	}

	public void setSlogan(String slogan) {
		this.slogan = slogan;
	}

	public String getDownloadStringUrl() {
		return downloadStringUrl;
	}

	public void setDownloadStringUrl(String downloadStringUrl) {
		this.downloadStringUrl = downloadStringUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setAminFinish(String aminFinish) {
		this.aminFinish = aminFinish;
	}
}
