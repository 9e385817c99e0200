/*
 * Opens an SQLite database at schema version 1 holding a payorder table of request text and a time
 * value; the table is created on first open, and opening happens in the constructor.
 */
package com.landeza.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	private SQLiteDatabase db;
	private Context context;

	public DatabaseHelper(Context context) {
		super(context, "tapfunssdk", null, 1);
		this.context = context;
		db  = getReadableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table payorder(id integer primary key autoincrement," +
				"request text" +
				",time integer(13)" +
				")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}



}
