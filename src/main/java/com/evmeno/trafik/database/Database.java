/*
 * Opens the SQLite file trafficdb.db at schema version 1 through SQLiteOpenHelper. On first
 * creation it builds the favorite table, which holds a name, a longitude and latitude stored as
 * text, and an integer zoom level.
 */
package com.evmeno.trafik.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database extends SQLiteOpenHelper
{
	
	private static final int SURUM = 1;
	private static final String DATABASE_NAME = "trafficdb.db";
	
	public Database(Context con)
	{
		super(con, DATABASE_NAME, null, SURUM);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE favorite " +
				   "(" +
				   "id INTEGER PRIMARY KEY AUTOINCREMENT," +
				   "name TEXT," +
				   "longitude TEXT," +
				   "latitude TEXT," +
				   "zoomlevel INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Any rise in SURUM drops this table and rebuilds it empty, so all saved favorites are
		// lost on upgrade.
		db.execSQL("DROP TABLE IF EXISTS favorite");
		onCreate(db);
		
	}
}
