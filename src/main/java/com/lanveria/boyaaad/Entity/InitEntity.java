/*
 * Holds the init answer's fields as plain getters and setters. Numbers start at 0 and strings at
 * "".
 */
package com.lanveria.boyaaad.Entity;

/**
 * The SDK configuration that the init request answers with.
 */
public class InitEntity {
	private long app_id;
	private int status;
	private int ad_status;
	/**
	 * Unlike the string fields, this array has no default and stays null until setAd_types is
	 * called, so callers of getAd_types must allow for null.
	 */
	private String[] ad_types;
	private String server_path = "";
	private String report_mode = "";
	private String report_domain = "";
	private int image_cache_time;
	private String floatState = "";

	public long getApp_id() {
		return app_id;
	}

	public void setApp_id(long app_id) {
		this.app_id = app_id;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getAd_status() {
		return ad_status;
	}

	public void setAd_status(int ad_status) {
		this.ad_status = ad_status;
	}

	/**
	 * The stored array itself is returned, so writing into it changes this entity.
	 */
	public String[] getAd_types() {
		return ad_types;
	}

	public void setAd_types(String[] ad_types) {
		this.ad_types = ad_types;
	}

	public String getServer_path() {
		return server_path;
	}

	public void setServer_path(String server_path) {
		this.server_path = server_path;
	}

	public String getReport_mode() {
		return report_mode;
	}

	public void setReport_mode(String report_mode) {
		this.report_mode = report_mode;
	}

	public String getReport_domain() {
		return report_domain;
	}

	public void setReport_domain(String report_domain) {
		this.report_domain = report_domain;
	}

	public int getImage_cache_time() {
		return image_cache_time;
	}

	public void setImage_cache_time(int image_cache_time) {
		this.image_cache_time = image_cache_time;
	}

	public String getFloatState() {
		return floatState;
	}

	public void setFloatState(String floatState) {
		this.floatState = floatState;
	}
}
