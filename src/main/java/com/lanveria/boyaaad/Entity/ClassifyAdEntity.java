/*
 * Pairs a group name with its ads; both start empty rather than null.
 */
package com.lanveria.boyaaad.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of ads for the classify dialog.
 */
public class ClassifyAdEntity {
	private String name = "";
	private List<AdEntity> listAd = new ArrayList<AdEntity>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<AdEntity> getListAd() {
		return listAd;
	}

	/**
	 * The given list is stored as is, so later changes the caller makes to it show through
	 * getListAd.
	 */
	public void setListAd(List<AdEntity> listAd) {
		this.listAd = listAd;
	}
}
