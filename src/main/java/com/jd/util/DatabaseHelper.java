/*
 * Opens the Friend.db SQLite database at version 1 and creates the Neighbors table on first open.
 * onUpgrade is empty, so raising the version leaves the table unchanged.
 */
package com.jd.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context) {
		super(context, "Friend.db", null, 1);
	}
	
	@Override  
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table Neighbors" +
				"(Id integer primary key autoincrement,Ip varchar(64),"
				+ "Host varchar(64),LoginId varchar(256) null,Password varchar(256) null,Anonymous bit,IfHouse bit)");
	}
	
	@Override  
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {  
    }  
}
