/*
 * Plain holder for one row of the local_event table that LocalEventDao writes and reads back.
 */
package com.lanveria.boyaaad.dao;

/**
 * One stored ad event (exposure or click) waiting to be reported.
 */
public class LocalReportEntity {
	/**
	 * The ids are strings to match the table's TEXT columns, while AdEntity keeps adgroup_id as an
	 * int.
	 */
	private String adcampaign_id;
	private String adgroup_id;
	private String adset_id;
	private String event_type;
	/**
	 * Stored in the INTEGER event_time column; clickAd passes the SDK clock value here.
	 */
	private long event_time;

	public String getAdcampaign_id() {
		return adcampaign_id;
	}

	public void setAdcampaign_id(String adcampaign_id) {
		this.adcampaign_id = adcampaign_id;
	}

	public String getAdgroup_id() {
		return adgroup_id;
	}

	public void setAdgroup_id(String adgroup_id) {
		this.adgroup_id = adgroup_id;
	}

	public String getAdset_id() {
		return adset_id;
	}

	public void setAdset_id(String adset_id) {
		this.adset_id = adset_id;
	}

	public String getEvent_type() {
		return event_type;
	}

	public void setEvent_type(String event_type) {
		this.event_type = event_type;
	}

	public long getEvent_time() {
		return event_time;
	}

	public void setEvent_time(long event_time) {
		this.event_time = event_time;
	}
}
