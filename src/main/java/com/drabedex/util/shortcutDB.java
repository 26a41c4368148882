/*
 * Keeps shortcuts (an id, a type and two titles) in a SQLite table where each id and type pair
 * appears at most once. Every method opens the database, runs one statement and closes it, so
 * methods can be called in any order. getItems rebuilds Shortcut objects from all rows.
 * isItemExist and deleteItem address a row by the same id and type pair that the unique index
 * enforces.
 */
package com.drabedex.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drabedex.types.Shortcut;

public class shortcutDB extends SQLiteOpenHelper {

	protected static final boolean DEBUG = false;

	private static final String DB_NAME = "shorcut.db";
	private static final int DB_VERSION = 1;
	
	public shortcutDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE shorcut (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER NOT NULL, title TEXT , type TEXT, title2 TEXT) ");
		// The unique index lets one id exist under several types but rejects a second row with the
		// same id and type.
		db.execSQL("CREATE UNIQUE INDEX idx_id ON shorcut (id, type)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading drops all saved shortcuts; onCreate then recreates both the table and the
		// index.
		db.execSQL("DROP TABLE IF EXISTS shorcut");
		onCreate(db);
	}
	
	public void resetTable(){
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM shorcut");
		db.close();
	}

	public void deleteItem(long id, String type){
		SQLiteDatabase db = this.getWritableDatabase(); 
		// Only the row matching both id and type is removed; the same id stored under other types
		// stays.
		db.delete("shorcut", "id = ? and type = ?", new String[]{""+new Long(id).toString(), type});
		db.close(); 
	}
	
	public boolean isItemExist(long id, String type) {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery("select 1 from shorcut where id=? and type=?", new String[] { String.valueOf(id), type });
		boolean x = (cursor.getCount() > 0);
		cursor.close();
		db.close();
		return x;
	}
	
	public void putItem(Shortcut s){   
		SQLiteDatabase db = this.getWritableDatabase(); 
		ContentValues values = new ContentValues();  
		values.put("id", s.id);
		values.put("title", s.title);
		values.put("title2", s.title2);
		values.put("type", s.type);
		// Because of the unique index, inserting an id and type pair that is already stored fails.
		// SQLiteDatabase.insert reports this by returning -1 rather than throwing, so the existing
		// row keeps its titles.
		db.insert("shorcut", null, values);
		db.close();
	} 
	
	public Shortcut[] getItems(){   
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query("shorcut", new String[] { "id", "title", "title2", "type"
					}, null, null, null, null, null);  
		// The array is sized from the row count up front and filled in cursor order; with no rows
		// the result is an empty array.
		int count = cursor.getCount();
		Shortcut[] s = new Shortcut[count];
		
		int i = 0;
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Shortcut s2 = new Shortcut();
				s2.id = cursor.getLong(0);
				s2.title = cursor.getString(1);
				s2.title2 = cursor.getString(2);
				s2.type = cursor.getString(3);
				s[i]=s2;
				i++;
			} while (cursor.moveToNext()); 
			cursor.close();
		} else if (cursor != null)  cursor.close();
		db.close();
		
		return s;
		
	}
	
	
}
