package com.norritro.pacbuzz.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Class for database creation and version management.
 * */
public class dbHelper extends SQLiteOpenHelper{

	private Context CONTEXT;
	
	/**
	 * Constructor
	 * @param context Context of the Calling Activity
	 * */
	public dbHelper(Context context){
		// Database file "pacbuzz" at version 1; raising the version calls onUpgrade, which does
		// nothing, so the schema would stay unchanged.
		super(context, "pacbuzz", null, 1);
		this.CONTEXT = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		// Runs only when the database file does not exist yet.
		createTableStructure(sqLiteDatabase);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {}
		
	/**
	 * Method to create the table structure used by the App
	 * @param sqLiteDatabase the SQLite Database
	 * */
	private void createTableStructure(SQLiteDatabase sqLiteDatabase){
		//MAGAZINES
		String _magazinesTable = "CREATE TABLE IF NOT EXISTS MAGAZINES (" +
				"ID INTEGER PRIMARY KEY NOT NULL, " +
				"NAME VARCHAR NOT NULL, " +
				"DESCRIPTION VARCHAR NOT NULL, " +
				"DATE VARCHAR NOT NULL, " +
				"COVER VARCHAR NOT NULL, " +
				"CONTENT VARCHAR NOT NULL, " +
				"TOTAL_PAGES INTEGER NOT NULL, " +
				"DOWNLOAD_ID VARCHAR NOT NULL, " +
				"DOWNLOAD_STATUS VARCHAR NOT NULL);";
		// IF NOT EXISTS makes a repeated call leave an existing table untouched.
		sqLiteDatabase.execSQL(_magazinesTable);
	}
}
