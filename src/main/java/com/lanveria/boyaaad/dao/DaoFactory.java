package com.lanveria.boyaaad.dao;

import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.dao.impl.LocalEventDao;

/**
 * Hands out the DAOs over the database AdDataManagement opened at init.
 */
public class DaoFactory {

	public static LocalEventDao getLocalEventDao() {
		return new LocalEventDao(AdDataManagement.getInstance().getDBHelper());
	}
}
