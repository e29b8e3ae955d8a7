/*
 * Keeps one shared SQLite helper for a local database with a single history table, where each row
 * holds a name, an id, a product string, an image name and a creation time. The table is created
 * on first open, and version 1 has no upgrade steps. Reads return the newest 100 rows as maps, and
 * writes insert one row inside a transaction.
 */
package net.obdefen.myojiWorld;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqliteUserData extends SQLiteOpenHelper{

	/**
	 * One instance is shared through getInstance; the synchronized method stops two threads from
	 * each creating a helper.
	 */
	private static SqliteUserData instance;
	AssetManager assetManager;

    private SqliteUserData(Context aContext, AssetManager mgr) {
        super(aContext, "sqliteUser.db", null, 1);
    	assetManager = mgr;
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		final String createOmamoriHistory = "CREATE TABLE IF NOT EXISTS"
				+ " omamoriHistory ("
				+ " HISTORYID INTEGER NOT NULL UNIQUE PRIMARY KEY AUTOINCREMENT,"
				+ " NAMAE TEXT,"
				+ " OMAMORIID INTEGER,"
				+ " PRODUCTID TEXT,"
				+ " IMAGENAME TEXT,"
				+ " CREATEDDATE INTEGER"
				+ " ); ";
		db.execSQL(createOmamoriHistory);
	}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    synchronized public static SqliteUserData getInstance(Context context, AssetManager mgr){
		if (instance == null){
			instance = new SqliteUserData(context, mgr);
		}
    	return instance;
    }
    
    public List getOmamoriHistory() {
		List list = new ArrayList();

		SQLiteDatabase database = getReadableDatabase();
		Cursor cursor = null;
		String sql = "SELECT HISTORYID,NAMAE,OMAMORIID,PRODUCTID,IMAGENAME,CREATEDDATE"
				+ " FROM omamoriHistory order by CREATEDDATE DESC LIMIT 100";

		// Rows come newest first by CREATEDDATE, at most 100 of them; each becomes a map with
		// camel-case keys and the date as a long.
		cursor = database.rawQuery(sql, new String[] {});
		while (cursor.moveToNext()) {
			Map map = new HashMap();
			map.put("historyId", cursor.getInt(0));
			map.put("namae", cursor.getString(1));
			map.put("omamoriId", cursor.getInt(2));
			map.put("productId", cursor.getString(3));
			map.put("imageName", cursor.getString(4));
			map.put("createdDate", cursor.getLong(5));
			list.add(map);
		}
		cursor.close();
		// Closes the helper's database after reading; a later getReadableDatabase or
		// getWritableDatabase call opens it again.
		this.close();
		return list;
    }

	public boolean insertOmamoriHistory(String namae, int omamoriId, String productId, String imageName, long createdDate) {
		boolean result = false;
		SQLiteDatabase database = getWritableDatabase();
		database.beginTransaction();
		ContentValues values = new ContentValues();
		values.put("NAMAE", namae);
		values.put("OMAMORIID", omamoriId);
		values.put("PRODUCTID", productId);
		values.put("IMAGENAME", imageName);
		values.put("CREATEDDATE", createdDate);
		// insert returns -1 on failure, so the result is true only when a row id comes back.
		result = database.insert("omamoriHistory", null, values) != -1;
		database.setTransactionSuccessful();
		database.endTransaction();
		return result;
	}

}
