/*
 * Holds one ad's server fields and its download progress as plain getters and setters that
 * AdItemAdapter and DownAppUtil read and write.
 */
package com.lanveria.boyaaad.Entity;

/**
 * One ad as the server describes it, plus its download progress.
 */
public class AdEntity {
	/**
	 * String fields start as "", so their getters return null only if a setter was given null;
	 * clickAd calls equals on report_mode without a null check.
	 */
	private String adcampaign_id = "";
	/**
	 * Ads are matched by this value when progress is applied and when DownAppUtil checks for a
	 * running download.
	 */
	private int adgroup_id;
	private String adset = "";
	/**
	 * The name is also the apk file name under Download_Ad and the download's title, so the same
	 * name means the same file.
	 */
	private String name = "";
	/**
	 * clickAd compares this with the installed package names to decide whether to open the app.
	 */
	private String package_name = "";
	private String title = "";
	private String description = "";
	private String hdpiImageurl = "";
	private String mdpiImageurl = "";
	private String ldpiImageurl = "";
	/**
	 * DownAppUtil downloads this url; clickAd's other branch opens a server click url instead.
	 */
	private String link_url = "";
	private String report_mode = "";
	/**
	 * Both sizes are copied from the progress broadcast's int extras; AdItemAdapter shows downSize
	 * / totalSize * 100 as a percent.
	 */
	private float downSize;
	private float totalSize;

	public String getAdcampaign_id() {
		return adcampaign_id;
	}

	public void setAdcampaign_id(String adcampaign_id) {
		this.adcampaign_id = adcampaign_id;
	}

	public int getAdgroup_id() {
		return adgroup_id;
	}

	public void setAdgroup_id(int adgroup_id) {
		this.adgroup_id = adgroup_id;
	}

	public String getAdset() {
		return adset;
	}

	public void setAdset(String adset) {
		this.adset = adset;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPackage_name() {
		return package_name;
	}

	public void setPackage_name(String package_name) {
		this.package_name = package_name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getHdpiImageurl() {
		return hdpiImageurl;
	}

	public void setHdpiImageurl(String hdpiImageurl) {
		this.hdpiImageurl = hdpiImageurl;
	}

	public String getMdpiImageurl() {
		return mdpiImageurl;
	}

	public void setMdpiImageurl(String mdpiImageurl) {
		this.mdpiImageurl = mdpiImageurl;
	}

	public String getLdpiImageurl() {
		return ldpiImageurl;
	}

	public void setLdpiImageurl(String ldpiImageurl) {
		this.ldpiImageurl = ldpiImageurl;
	}

	public String getLink_url() {
		return link_url;
	}

	public void setLink_url(String link_url) {
		this.link_url = link_url;
	}

	public String getReport_mode() {
		return report_mode;
	}

	public void setReport_mode(String report_mode) {
		this.report_mode = report_mode;
	}

	public float getDownSize() {
		return downSize;
	}

	public void setDownSize(float downSize) {
		this.downSize = downSize;
	}

	public float getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(float totalSize) {
		this.totalSize = totalSize;
	}
}
