/*
 * Opens the SQLite file favoritepoidata.db at schema version 1. On first creation it builds the
 * favoritepoi table, which holds a name plus a longitude and latitude stored as text.
 */
package com.evmeno.trafik.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseFPoi extends SQLiteOpenHelper
{
	private static final int SURUM = 1;
	private static final String DATABASE_NAME = "favoritepoidata.db";
	
	public DatabaseFPoi(Context con)
	{
		super(con, DATABASE_NAME, null, SURUM);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE favoritepoi " +
				   "(" +
				   "id INTEGER PRIMARY KEY AUTOINCREMENT," +
				   "name TEXT," +
				   "longitude TEXT," +
				   "latitude TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Any rise in SURUM drops this table and rebuilds it empty, so all saved points are lost
		// on upgrade.
		db.execSQL("DROP TABLE IF EXISTS favoritepoi");
		onCreate(db);
		
	}
}
