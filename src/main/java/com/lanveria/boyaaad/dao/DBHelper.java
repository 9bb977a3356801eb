package com.lanveria.boyaaad.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's SQLite database: one table of ad events kept until the server takes them.
 */
public class DBHelper extends SQLiteOpenHelper {

	public static final String TABLE_EVENT = "local_event";
	private static final String DB_NAME = "lanveria_ad.db";
	private static final int DB_VERSION = 1;

	private Context mContext;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
	}

	/** The context the SDK was initialised with (ImageCache finds its disk dir through it). */
	public Context getContext() {
		return mContext;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_EVENT + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "adcampaign_id TEXT, adgroup_id TEXT, adset_id TEXT, event_type TEXT, event_time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
