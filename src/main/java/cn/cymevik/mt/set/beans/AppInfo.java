/*
 * Carries one listed app between the fetch, the adapters and YzzService. It implements
 * Serializable so it can be put into an Intent as the "appInfo" extra. Most fields are plain
 * getter and setter pairs. isInstall and packageNameString start as false and null, and
 * MoreAppActivity sets them only when an installed non-system package's label equals nameString.
 */
package cn.cymevik.mt.set.beans;

import java.io.Serializable;

/**
 * 应用信息实体类
 */
public class AppInfo implements Serializable {
	private int id;
	private String imgUrlString;
	private String nameString;
	private String desString;
	private String downloadUrl;
	/**
	 * Held as text and shown with the suffix "次下载", so it is never parsed as a number.
	 */
	private String downloaNum;
	private boolean isInstall;
	/**
	 * Stays null for apps that are not installed, and launching reads it only when isInstall is
	 * true.
	 */
	private String packageNameString;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getImgUrlString() {
		return imgUrlString;
	}

	public void setImgUrlString(String imgUrlString) {
		this.imgUrlString = imgUrlString;
	}

	public String getNameString() {
		return nameString;
	}

	public void setNameString(String nameString) {
		this.nameString = nameString;
	}

	public String getDesString() {
		return desString;
	}

	public void setDesString(String desString) {
		this.desString = desString;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public boolean isInstall() {
		return isInstall;
	}

	public void setInstall(boolean isInstall) {
		this.isInstall = isInstall;
	}

	public String getDownloaNum() {
		return downloaNum;
	}

	public void setDownloaNum(String downloaNum) {
		this.downloaNum = downloaNum;
	}

	public String getPackageNameString() {
		return packageNameString;
	}

	public void setPackageNameString(String packageNameString) {
		this.packageNameString = packageNameString;
	}
}
