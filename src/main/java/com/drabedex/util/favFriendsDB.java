/*
 * Stores the ids of favourite friends in a one-table SQLite database and filters a given user
 * group down to those ids. Each public method opens the database through the helper, runs one
 * statement or query, and closes it again, so calls need no setup beyond construction and can come
 * in any order. putItem adds a row without checking for an existing one; callers can use
 * isItemExist first.
 */
package com.drabedex.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drabedex.types.Group;
import com.drabedex.types.User;

import java.util.ArrayList;

public class favFriendsDB extends SQLiteOpenHelper {

	protected static final boolean DEBUG = false;

	private static final String DB_NAME = "favfriends.db";
	private static final int DB_VERSION = 1;
	
	public favFriendsDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is only the row key; the friend id lives in id, which has no unique constraint, so
		// the same id can be stored more than once.
		db.execSQL("CREATE TABLE favfriends (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER NOT NULL) ");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards every stored favourite and recreates the empty table.
		db.execSQL("DROP TABLE IF EXISTS favfriends");
		onCreate(db);
	}
	
	public void resetTable(){
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM favfriends");
		db.close();
	}

	public void deleteItem(long id){
		SQLiteDatabase db = this.getWritableDatabase(); 
		// Removes every row with this id, so duplicate rows go together.
		db.delete("favfriends", "id = ? ", new String[]{""+new Long(id).toString()});
		db.close(); 
	}
	
	public boolean isItemExist(long id) {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery("select 1 from favfriends where id=? ", new String[] { String.valueOf(id) });
		// The query selects the constant 1 per match, so only the row count matters.
		boolean x = (cursor.getCount() > 0);
		cursor.close();
		db.close();
		return x;
	}
	
	public void putItem(long index){   
		SQLiteDatabase db = this.getWritableDatabase(); 
		ContentValues values = new ContentValues();  
		values.put("id", index);
		db.insert("favfriends", null, values);
		db.close();
	} 
	
	public Group<User> getItems(Group<User> users){   
		Group<User> favGroup = new Group<User>();
		ArrayList<Long> ids = new ArrayList<Long>();
		SQLiteDatabase db = this.getReadableDatabase();
		// No selection or ordering: all stored ids are read in whatever order SQLite returns.
		Cursor cursor = db.query("favfriends", new String[] { "id"
					}, null, null, null, null, null);  
		if (cursor != null && cursor.moveToFirst()) {
			do {
				ids.add(cursor.getLong(0));
			} while (cursor.moveToNext()); 
			cursor.close();
		} else if (cursor != null)  cursor.close();
		db.close();
		
		// The result follows the order of the given users, not of the table. A user whose id is
		// stored twice is added twice, and stored ids with no matching user are ignored.
		for (User user : users) {
			for (long id : ids) {
				if (id == user.id) favGroup.add(user);
			}
		}
		return favGroup;
		
	}
	
	
}
