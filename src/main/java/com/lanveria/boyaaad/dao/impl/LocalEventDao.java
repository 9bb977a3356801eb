/*
 * Writes, reads and deletes rows of the local_event table through the DBHelper it is given,
 * selecting rows by event_type. Reads return rows in insertion order.
 */
package com.lanveria.boyaaad.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanveria.boyaaad.dao.DBHelper;
import com.lanveria.boyaaad.dao.LocalReportEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores, reads and deletes the locally kept ad events by event type.
 */
public class LocalEventDao {

	private DBHelper helper;

	public LocalEventDao(DBHelper helper) {
		this.helper = helper;
	}

	/** Inserts all the events in one transaction. */
	public void saveLocalReportEntityList(List<LocalReportEntity> list) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// All rows commit together; if any insert throws, endTransaction runs without
		// setTransactionSuccessful and the whole batch rolls back.
		db.beginTransaction();
		try {
			for (LocalReportEntity e : list) {
				ContentValues values = new ContentValues();
				values.put("adcampaign_id", e.getAdcampaign_id());
				values.put("adgroup_id", e.getAdgroup_id());
				values.put("adset_id", e.getAdset_id());
				values.put("event_type", e.getEvent_type());
				values.put("event_time", e.getEvent_time());
				// insert returns -1 instead of throwing when a row fails, so that row is skipped
				// and the rest still commit.
				db.insert(DBHelper.TABLE_EVENT, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** The stored events of that type, oldest first. */
	public List<LocalReportEntity> getAllLocalReportEntityList(String type) {
		List<LocalReportEntity> list = new ArrayList<LocalReportEntity>();
		// Ordering by the AUTOINCREMENT id returns rows in the order they were saved; a type with
		// no rows gives an empty list.
		Cursor c = helper.getReadableDatabase().query(DBHelper.TABLE_EVENT, null, "event_type = ?",
				new String[] { type }, null, null, "id");
		try {
			while (c.moveToNext()) {
				LocalReportEntity e = new LocalReportEntity();
				e.setAdcampaign_id(c.getString(c.getColumnIndex("adcampaign_id")));
				e.setAdgroup_id(c.getString(c.getColumnIndex("adgroup_id")));
				e.setAdset_id(c.getString(c.getColumnIndex("adset_id")));
				e.setEvent_type(c.getString(c.getColumnIndex("event_type")));
				e.setEvent_time(c.getLong(c.getColumnIndex("event_time")));
				list.add(e);
			}
		} finally {
			// The cursor is closed even if reading a column throws.
			c.close();
		}
		return list;
	}

	public void deleteDataByType(String type) {
		// Every row of that type is removed, not only the rows a previous read returned.
		helper.getWritableDatabase().delete(DBHelper.TABLE_EVENT, "event_type = ?", new String[] { type });
	}
}
