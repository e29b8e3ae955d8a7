/*
 * Builds and serves a bundled SQLite database. On first open it creates seven tables (officeRank,
 * message, myoji, item, aroundPrefecture, country, foreignName) and fills each one from a comma-
 * or tab-separated asset file. When the stored schema version is below 24, it applies cumulative
 * reload and create steps. The constructor is private, so outside code reaches the helper only
 * through getInstance, whose AssetManager feeds every loader. Query methods open the database with
 * getReadableDatabase, which is what runs creation or upgrade on first use. They bind their
 * arguments as strings, copy rows into HashMaps keyed by column name, and close the helper after
 * reading. A lookup that finds nothing yields 0, an empty string, an empty map or an empty list
 * instead of null.
 */
package net.obdefen.myojiWorld;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyojiWorldData extends SQLiteOpenHelper{
	/**
	 * Source of the asset files read by onCreate and onUpgrade; the query methods never use it. It
	 * is set once in the constructor, so a helper built with a different AssetManager would load
	 * different data.
	 */
	AssetManager assets;

	/**
	 * ザ・名字ワールドデータ
	 * @param context - {@link Context}
	 * @param assetManager - {@link AssetManager}
	 */
	private MyojiWorldData(Context context,AssetManager assetManager) {
		// Version 24 is compared with the version stored in the database file: a new file runs
		// onCreate, and a lower stored version runs onUpgrade with that old number. Raising this
		// constant is what makes existing installs pick up a new upgrade block.
		super(context, "myojiWorld.db",null, 24);
		assets = assetManager;
	}

	/**
	 * Creates and fills the tables in a fixed order, each as CREATE TABLE followed by a load
	 * block. The CREATE runs outside the try, so if an asset cannot be opened or parsed the table
	 * still exists, only empty, and the next table is still processed.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// These locals are shared by all seven load blocks; each block resets is and br to null
		// before opening its own file.
		InputStream is;
		BufferedReader br;
		String line;
		String[] column;
		ContentValues values;

		/** 役職情報テーブル */
		db.execSQL("CREATE TABLE officeRank (" +
				"color text , " +
				"name text , " +
				"rank integer PRIMARY KEY " +
				"); ");
		is = null;
		// Resetting br matters because the finally block keys on br: a stale reader left over from
		// the previous table would make it end a transaction this block never began and close
		// streams twice.
		br =null;
		try {
			is = assets.open("officeRank.csv");
			br =new BufferedReader(new InputStreamReader(is));
			// The transaction begins only after the reader exists, which is what lets the finally
			// block treat br != null as "a transaction is open". Grouping every insert of one file
			// into one transaction also commits the whole file at once instead of row by row.
			db.beginTransaction();
			// Every line, the first one included, is loaded as data, because there is no header
			// skip. readLine drops the line terminator, so the last field carries no stray
			// newline.
			while ((line = br.readLine()) != null) {
				// Fields are split on every comma with no quoting, so a value cannot contain a
				// comma. String.split also drops trailing empty fields: "red,chief," gives two
				// elements, column[2] throws, and the whole table rolls back.
				column = line.split(",");
				values = new ContentValues();
				values.put("color", column[0]);
				values.put("name", column[1]);
				// The rank text, for example "3", is stored as integer 3 through the column's
				// integer affinity. A duplicate rank makes insert return -1 instead of throwing,
				// so that row is skipped and loading continues.
				values.put("rank", column[2]);
				db.insert("officeRank", null, values);
			}
			// This is reached only when every line parsed and no exception was thrown, so a
			// partial file never commits.
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			// Streams are closed, and the transaction begun right after them is ended, only when
			// the reader was created. If assets.open fails, br stays null and nothing is closed or
			// ended here. A line that throws ends the transaction unmarked, so it is rolled back.
			if (br != null) {
				db.endTransaction();
				try {
					// The stream and the reader are both closed, and an IOException from either is
					// swallowed so the next table is still built.
					is.close();
					br.close();
				} catch (IOException e) {
				}
			}
		}

		/** メッセージテーブル */
		db.execSQL("CREATE TABLE message (" +
				"id integer PRIMARY KEY , " +
				"message text , " +
				"rare text " +
				"); ");
		is = null;
		// Same reset for the message load, so its finally block sees only this block's reader.
		br =null;
		try {
			is = assets.open("message.csv");
			br =new BufferedReader(new InputStreamReader(is));
			db.beginTransaction();
			while ((line = br.readLine()) != null) {
				// message.csv uses the same comma split, so the message text itself cannot contain
				// a comma without shifting the rare field.
				column = line.split(",");
				values = new ContentValues();
				values.put("id", column[0]);
				values.put("message", column[1]);
				// The rare value is stored as the exact text from the file; getMessageNormal and
				// getMessageRare later select rows whose text equals "0" or "1".
				values.put("rare", column[2]);
				db.insert("message", null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			if (br != null) {
				db.endTransaction();
				try {
					is.close();
					br.close();
				} catch (IOException e) {
				}
			}
		}

		/** 名字テーブル */
		db.execSQL("CREATE TABLE myoji (" +
				"count numeric , " +
				"myoji_kanji text , " +
				"rank integer PRIMARY KEY " +
				"); ");
		is = null;
		// Same reset for the myoji load.
		br =null;
		try {
			is = assets.open("myoji.csv");
			br =new BufferedReader(new InputStreamReader(is));
			db.beginTransaction();
			while ((line = br.readLine()) != null) {
				column = line.split(",");
				values = new ContentValues();
				// The count column has numeric affinity, so "1234" is stored as the number 1234,
				// which getMyoji later reads with getInt.
				values.put("count", column[0]);
				values.put("myoji_kanji", column[1]);
				values.put("rank", column[2]);
				// The myoji table is filled only here: onUpgrade neither creates nor reloads it,
				// so its contents come from the version that first created the file.
				db.insert("myoji", null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			if (br != null) {
				db.endTransaction();
				try {
					is.close();
					br.close();
				} catch (IOException e) {
				}
			}
		}

		/** アイテムテーブル */
		db.execSQL("CREATE TABLE item (" +
				"sort_order numeric , " +
				"item_id integer PRIMARY KEY, " +
				"item_name text , " +
				"item_price numeric , " +
				"item_kind text , " +
				"item_text text , " +
				"item_image text , " +
				"item_effect text , " +
				"item_effect_time numeric , " +
				"item_effect_percent numeric , " +
				"item_seller text , " +
				"item_grade text , " +
				"item_need numeric, " +
				" item_rare text " +
				" ); ");
		is = null;
		// Same reset for the item load.
		br =null;
		try {
			is = assets.open("item.csv");
			br =new BufferedReader(new InputStreamReader(is));
			db.beginTransaction();
			while ((line = br.readLine()) != null) {
				// Each item line must have at least fourteen comma-separated fields: a line with
				// only thirteen throws at column[13] and rolls back every item row.
				column = line.split(",");
				values = new ContentValues();
				values.put("sort_order", column[0]);
				// item_id is the primary key, so two lines with the same id keep only the first;
				// insert returns -1 for the second.
				values.put("item_id", column[1]);
				values.put("item_name", column[2]);
				values.put("item_price", column[3]);
				// item_kind is a text column; the item queries bind kinds such as "1" and "5" as
				// text and match them exactly.
				values.put("item_kind", column[4]);
				values.put("item_text", column[5]);
				values.put("item_image", column[6]);
				values.put("item_effect", column[7]);
				values.put("item_effect_time", column[8]);
				values.put("item_effect_percent", column[9]);
				// item_seller is stored as text, and getVillageItem and getMineItem exclude rows
				// whose seller text is "9".
				values.put("item_seller", column[10]);
				values.put("item_grade", column[11]);
				values.put("item_need", column[12]);
				values.put("item_rare", column[13]);
				db.insert("item", null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			if (br != null) {
				db.endTransaction();
				try {
					is.close();
					br.close();
				} catch (IOException e) {
				}
			}
		}

		/** 都道府県テーブル */
		db.execSQL("CREATE TABLE aroundPrefecture (" +
				"prefecture_id integer PRIMARY KEY, " +
				"prefecture_name text , " +
				"attack_prefecture_id text , " +
				"top_left_x numeric , " +
				"top_left_y numeric , " +
				"bottom_right_x numeric , " +
				"bottom_right_y numeric , " +
				"flag_x numeric , " +
				"flag_y numeric , " +
				"area text " +
				" ); ");
		is = null;
		// Same reset for the aroundPrefecture load.
		br =null;
		try {
			is = assets.open("aroundPrefecture.csv");
			br =new BufferedReader(new InputStreamReader(is));
			db.beginTransaction();
			while ((line = br.readLine()) != null) {
				// This file is split on tabs rather than commas, so its fields may contain commas
				// but not tabs.
				column = line.split("\t");
				values = new ContentValues();
				values.put("prefecture_id", column[0]);
				values.put("prefecture_name", column[1]);
				values.put("attack_prefecture_id", column[2]);
				values.put("top_left_x", column[3]);
				values.put("top_left_y", column[4]);
				values.put("bottom_right_x", column[5]);
				values.put("bottom_right_y", column[6]);
				values.put("flag_x", column[7]);
				values.put("flag_y", column[8]);
				// area is a text column here, unlike country and foreignName, so
				// getAroundPrefectures(int) matches it by exact text.
				values.put("area", column[9]);
				db.insert("aroundPrefecture", null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			if (br != null) {
				db.endTransaction();
				try {
					is.close();
					br.close();
				} catch (IOException e) {
				}
			}
		}

		/** 国テーブル */
		db.execSQL("CREATE TABLE country (" +
				"country_id integer PRIMARY KEY, " +
				"country_name text , " +
				"attack_country_id text , " +
				"compatibility numeric , " +
				"treasure_item_id numeric , " +
				"top_left_x numeric , " +
				"top_left_y numeric , " +
				"top_right_x numeric , " +
				"top_right_y numeric , " +
				"bottom_left_x numeric , " +
				"bottom_left_y numeric , " +
				"bottom_right_x numeric , " +
				"bottom_right_y numeric , " +
				"flag_x numeric , " +
				"flag_y numeric , " +
				"area numeric, " +
				" race numeric, " +
				" tourist_item_id numeric " +
				" ); ");
		is = null;
		// Same reset for the country load.
		br =null;
		try {
			is = assets.open("country.csv");
			br =new BufferedReader(new InputStreamReader(is));
			db.beginTransaction();
			while ((line = br.readLine()) != null) {
				// Also tab-separated; each line needs eighteen fields, up to tourist_item_id at
				// index 17, or the whole country table rolls back.
				column = line.split("\t");
				values = new ContentValues();
				values.put("country_id", column[0]);
				values.put("country_name", column[1]);
				values.put("attack_country_id", column[2]);
				values.put("compatibility", column[3]);
				values.put("treasure_item_id", column[4]);
				values.put("top_left_x", column[5]);
				values.put("top_left_y", column[6]);
				values.put("top_right_x", column[7]);
				values.put("top_right_y", column[8]);
				values.put("bottom_left_x", column[9]);
				values.put("bottom_left_y", column[10]);
				values.put("bottom_right_x", column[11]);
				values.put("bottom_right_y", column[12]);
				values.put("flag_x", column[13]);
				values.put("flag_y", column[14]);
				values.put("area", column[15]);
				values.put("race", column[16]);
				// Index 17 is the last field read, which makes eighteen fields the minimum line
				// length for this table.
				values.put("tourist_item_id", column[17]);
				db.insert("country", null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			if (br != null) {
				db.endTransaction();
				try {
					is.close();
					br.close();
				} catch (IOException e) {
				}
			}
		}

		/** 外国人名テーブル */
		db.execSQL("CREATE TABLE foreignName (" +
				"name_id integer PRIMARY KEY, " +
				"name text , " +
				"area numeric , " +
				"country_id numeric " +
				" ); ");
		is = null;
		// Same reset for the foreignName load, the last table built.
		br =null;
		try {
			is = assets.open("foreignName.csv");
			br =new BufferedReader(new InputStreamReader(is));
			db.beginTransaction();
			while ((line = br.readLine()) != null) {
				// Comma-separated with four fields per line: id, name, area and country id.
				column = line.split(",");
				values = new ContentValues();
				values.put("name_id", column[0]);
				values.put("name", column[1]);
				// area has numeric affinity, which lets getForeignName compare it numerically with
				// area <= ?.
				values.put("area", column[2]);
				values.put("country_id", column[3]);
				db.insert("foreignName", null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			if (br != null) {
				db.endTransaction();
				try {
					is.close();
					br.close();
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * Applies upgrades as independent if blocks, not else-if, so an old file runs every block
	 * whose threshold it is at or below, in ascending order. For example, oldVersion 5 runs the
	 * <=5, <=6, <=10, <=11 and <=23 blocks. newVersion is not consulted.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The locals are shared by every upgrade step and reset before each file, as in onCreate.
		InputStream is;
		BufferedReader br;
		String line;
		String[] column;
		ContentValues values;

		// Applies only to files at version 2 or below: it adds aroundPrefecture, then replaces
		// message, item and officeRank with the bundled contents.
		if (oldVersion <= 2) {
			db.execSQL("CREATE TABLE aroundPrefecture (" +
					"prefecture_id integer PRIMARY KEY, " +
					"prefecture_name text , " +
					"attack_prefecture_id text , " +
					"top_left_x numeric , " +
					"top_left_y numeric , " +
					"bottom_right_x numeric , " +
					"bottom_right_y numeric , " +
					"flag_x numeric , " +
					"flag_y numeric , " +
					"area text " +
					" ); ");
			is = null;
			// Reset so this block's finally sees only its own reader.
			br =null;
			try {
				is = assets.open("aroundPrefecture.csv");
				br =new BufferedReader(new InputStreamReader(is));
				db.beginTransaction();
				while ((line = br.readLine()) != null) {
					// Tab split, matching the aroundPrefecture load in onCreate.
					column = line.split("\t");
					values = new ContentValues();
					values.put("prefecture_id", column[0]);
					values.put("prefecture_name", column[1]);
					values.put("attack_prefecture_id", column[2]);
					values.put("top_left_x", column[3]);
					values.put("top_left_y", column[4]);
					values.put("bottom_right_x", column[5]);
					values.put("bottom_right_y", column[6]);
					values.put("flag_x", column[7]);
					values.put("flag_y", column[8]);
					values.put("area", column[9]);
					db.insert("aroundPrefecture", null, values);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				if (br != null) {
					db.endTransaction();
					try {
						is.close();
						br.close();
					} catch (IOException e) {
					}
				}
			}

			// The DELETE runs outside the load's transaction and try, so if message.csv then fails
			// to load, the table stays empty instead of keeping its old rows.
			db.execSQL("DELETE FROM message ");
			is = null;
			br =null;
			try {
				is = assets.open("message.csv");
				br =new BufferedReader(new InputStreamReader(is));
				db.beginTransaction();
				while ((line = br.readLine()) != null) {
					column = line.split(",");
					values = new ContentValues();
					values.put("id", column[0]);
					values.put("message", column[1]);
					values.put("rare", column[2]);
					db.insert("message", null, values);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				if (br != null) {
					db.endTransaction();
					try {
						is.close();
						br.close();
					} catch (IOException e) {
					}
				}
			}

			// Item rows are fully replaced rather than merged, so an id no longer present in
			// item.csv disappears from the table.
			db.execSQL("DELETE FROM item ");
			is = null;
			br =null;
			try {
				is = assets.open("item.csv");
				br =new BufferedReader(new InputStreamReader(is));
				db.beginTransaction();
				while ((line = br.readLine()) != null) {
					column = line.split(",");
					values = new ContentValues();
					values.put("sort_order", column[0]);
					values.put("item_id", column[1]);
					values.put("item_name", column[2]);
					values.put("item_price", column[3]);
					values.put("item_kind", column[4]);
					values.put("item_text", column[5]);
					values.put("item_image", column[6]);
					values.put("item_effect", column[7]);
					values.put("item_effect_time", column[8]);
					values.put("item_effect_percent", column[9]);
					values.put("item_seller", column[10]);
					values.put("item_grade", column[11]);
					values.put("item_need", column[12]);
					values.put("item_rare", column[13]);
					db.insert("item", null, values);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				if (br != null) {
					db.endTransaction();
					try {
						is.close();
						br.close();
					} catch (IOException e) {
					}
				}
			}

			// officeRank is reloaded again by the <=3 and <=4 blocks; because each one deletes
			// before inserting, the final contents are simply the bundled file.
			db.execSQL("DELETE FROM officeRank ");
			is = null;
			br =null;
			try {
				is = assets.open("officeRank.csv");
				br =new BufferedReader(new InputStreamReader(is));
				db.beginTransaction();
				while ((line = br.readLine()) != null) {
					column = line.split(",");
					values = new ContentValues();
					values.put("color", column[0]);
					values.put("name", column[1]);
					values.put("rank", column[2]);
					db.insert("officeRank", null, values);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				if (br != null) {
					db.endTransaction();
					try {
						is.close();
						br.close();
					} catch (IOException e) {
					}
				}
			}
		}

		// Applies to files at version 3 or below: it refreshes officeRank and item, then creates
		// the country table.
		if (oldVersion <= 3) {
			db.execSQL("DELETE FROM officeRank ");
			is = null;
			br =null;
			try {
				is = assets.open("officeRank.csv");
				br =new BufferedReader(new InputStreamReader(is));
				db.beginTransaction();
				while ((line = br.readLine()) != null) {
					column = line.split(",");
					values = new ContentValues();
					values.put("color", column[0]);
					values.put("name", column[1]);
					values.put("rank", column[2]);
					db.insert("officeRank", null, values);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				if (br != null) {
					db.endTransaction();
					try {
						is.close();
						br.close();
					} catch (IOException e) {
					}
				}
			}

			// Item reload, repeated by every later item block; only the last one to run matters
			// for the final contents.
			db.execSQL("DELETE FROM item ");
			is = null;
			br =null;
			try {
				is = assets.open("item.csv");
				br =new BufferedReader(new InputStreamReader(is));
				db.beginTransaction();
				while ((line = br.readLine()) != null) {
					column = line.split(",");
					values = new ContentValues();
					values.put("sort_order", column[0]);
					values.put("item_id", column[1]);
					values.put("item_name", column[2]);
					values.put("item_price", column[3]);
					values.put("item_kind", column[4]);
					values.put("item_text", column[5]);
					values.put("item_image", column[6]);
					values.put("item_effect", column[7]);
					values.put("item_effect_time", column[8]);
					values.put("item_effect_percent", column[9]);
					values.put("item_seller", column[10]);
					values.put("item_grade", column[11]);
					values.put("item_need", column[12]);
					values.put("item_rare", column[13]);
					db.insert("item", null, values);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				if (br != null) {
					db.endTransaction();
					try {
						is.close();
						br.close();
					} catch (IOException e) {
					}
				}
			}

			// This country schema has seventeen columns and no tourist_item_id. Files at version 3
			// or below reach the <=4 block next, which drops this table and builds the
			// eighteen-column form.
			db.execSQL("CREATE TABLE country (" +
					"country_id integer PRIMARY KEY, " +
					"country_name text , " +
					"attack_country_id text , " +
					"compatibility numeric , " +
					"treasure_item_id numeric , " +
					"top_left_x numeric , " +
					"top_left_y numeric , " +
					"top_right_x numeric , " +
					"top_right_y numeric , " +
					"bottom_left_x numeric , " +
					"bottom_left_y numeric , " +
					"bottom_right_x numeric , " +
					"bottom_right_y numeric , " +
					"flag_x numeric , " +
					"flag_y numeric , " +
					"area numeric, " +
					" race numeric " +
					" ); ");
			is = null;
			br =null;
			try {
				is = assets.open("country.csv");
				br =new BufferedReader(new InputStreamReader(is));
				db.beginTransaction();
				while ((line = br.readLine()) != null) {
					// Only indexes 0 through 16 are read, so any later fields on a line are
					// ignored by this load.
					column = line.split("\t");
					values = new ContentValues();
					values.put("country_id", column[0]);
					values.put("country_name", column[1]);
					values.put("attack_country_id", column[2]);
					values.put("compatibility", column[3]);
					values.put("treasure_item_id", column[4]);
					values.put("top_left_x", column[5]);
					values.put("top_left_y", column[6]);
					values.put("top_right_x", column[7]);
					values.put("top_right_y", column[8]);
					values.put("bottom_left_x", column[9]);
					values.put("bottom_left_y", column[10]);
					values.put("bottom_right_x", column[11]);
					values.put("bottom_right_y", column[12]);
					values.put("flag_x", column[13]);
					values.put("flag_y", column[14]);
					values.put("area", column[15]);
					values.put("race", column[16]);
					db.insert("country", null, values);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				if (br != null) {
					db.endTransaction();
					try {
						is.close();
						br.close();
					} catch (IOException e) {
					}
				}
			}
		}

		// Applies to files at version 4 or below: it refreshes officeRank and item, then rebuilds
		// country with the tourist_item_id column.
		if (oldVersion <= 4) {
			db.execSQL("DELETE FROM officeRank ");
			is = null;
			br =null;
			try {
				is = assets.open("officeRank.csv");
				br =new BufferedReader(new InputStreamReader(is));
				db.beginTransaction();
				while ((line = br.readLine()) != null) {
					column = line.split(",");
					values = new ContentValues();
					values.put("color", column[0]);
					values.put("name", column[1]);
					values.put("rank", column[2]);
					db.insert("officeRank", null, values);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				if (br != null) {
					db.endTransaction();
					try {
						is.close();
						br.close();
					} catch (IOException e) {
					}
				}
			}

			db.execSQL("DELETE FROM item ");
			is = null;
			br =null;
			try {
				is = assets.open("item.csv");
				br =new BufferedReader(new InputStreamReader(is));
				db.beginTransaction();
				while ((line = br.readLine()) != null) {
					column = line.split(",");
					values = new ContentValues();
					values.put("sort_order", column[0]);
					values.put("item_id", column[1]);
					values.put("item_name", column[2]);
					values.put("item_price", column[3]);
					values.put("item_kind", column[4]);
					values.put("item_text", column[5]);
					values.put("item_image", column[6]);
					values.put("item_effect", column[7]);
					values.put("item_effect_time", column[8]);
					values.put("item_effect_percent", column[9]);
					values.put("item_seller", column[10]);
					values.put("item_grade", column[11]);
					values.put("item_need", column[12]);
					values.put("item_rare", column[13]);
					db.insert("item", null, values);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				if (br != null) {
					db.endTransaction();
					try {
						is.close();
						br.close();
					} catch (IOException e) {
					}
				}
			}

			// Dropping and recreating is how the column set changes. Any failure from DROP is
			// caught, so a file without a country table still reaches the CREATE below.
			String target_tbl = "country";
			try {
				db.execSQL("DROP TABLE " + target_tbl + "; ");
			} catch (Exception e) {
			}

			// Same eighteen-column schema as onCreate, so upgraded and new files end with matching
			// country tables.
			db.execSQL("CREATE TABLE country (" +
					"country_id integer PRIMARY KEY, " +
					"country_name text , " +
					"attack_country_id text , " +
					"compatibility numeric , " +
					"treasure_item_id numeric , " +
					"top_left_x numeric , " +
					"top_left_y numeric , " +
					"top_right_x numeric , " +
					"top_right_y numeric , " +
					"bottom_left_x numeric , " +
					"bottom_left_y numeric , " +
					"bottom_right_x numeric , " +
					"bottom_right_y numeric , " +
					"flag_x numeric , " +
					"flag_y numeric , " +
					"area numeric, " +
					" race numeric, " +
					" tourist_item_id numeric " +
					" ); ");
			is = null;
			br =null;
			try {
				is = assets.open("country.csv");
				br =new BufferedReader(new InputStreamReader(is));
				db.beginTransaction();
				while ((line = br.readLine()) != null) {
					column = line.split("\t");
					values = new ContentValues();
					values.put("country_id", column[0]);
					values.put("country_name", column[1]);
					values.put("attack_country_id", column[2]);
					values.put("compatibility", column[3]);
					values.put("treasure_item_id", column[4]);
					values.put("top_left_x", column[5]);
					values.put("top_left_y", column[6]);
					values.put("top_right_x", column[7]);
					values.put("top_right_y", column[8]);
					values.put("bottom_left_x", column[9]);
					values.put("bottom_left_y", column[10]);
					values.put("bottom_right_x", column[11]);
					values.put("bottom_right_y", column[12]);
					values.put("flag_x", column[13]);
					values.put("flag_y", column[14]);
					values.put("area", column[15]);
					values.put("race", column[16]);
					// Requires eighteen fields per line, like the onCreate load.
					values.put("tourist_item_id", column[17]);
					db.insert("country", null, values);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				if (br != null) {
					db.endTransaction();
					try {
						is.close();
						br.close();
					} catch (IOException e) {
					}
				}
			}
		}

		// Applies to files at version 5 or below and only reloads item.
		if (oldVersion <= 5) {
			db.execSQL("DELETE FROM item ");
			is = null;
			br =null;
			try {
				is = assets.open("item.csv");
				br =new BufferedReader(new InputStreamReader(is));
				db.beginTransaction();
				while ((line = br.readLine()) != null) {
					column = line.split(",");
					values = new ContentValues();
					values.put("sort_order", column[0]);
					values.put("item_id", column[1]);
					values.put("item_name", column[2]);
					values.put("item_price", column[3]);
					values.put("item_kind", column[4]);
					values.put("item_text", column[5]);
					values.put("item_image", column[6]);
					values.put("item_effect", column[7]);
					values.put("item_effect_time", column[8]);
					values.put("item_effect_percent", column[9]);
					values.put("item_seller", column[10]);
					values.put("item_grade", column[11]);
					values.put("item_need", column[12]);
					values.put("item_rare", column[13]);
					db.insert("item", null, values);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				if (br != null) {
					db.endTransaction();
					try {
						is.close();
						br.close();
					} catch (IOException e) {
					}
				}
			}
		}

		// Applies to files at version 6 or below: it reloads item, then adds the foreignName table
		// that later versions expect.
		if (oldVersion <= 6) {
			db.execSQL("DELETE FROM item ");
			is = null;
			br =null;
			try {
				is = assets.open("item.csv");
				br =new BufferedReader(new InputStreamReader(is));
				db.beginTransaction();
				while ((line = br.readLine()) != null) {
					column = line.split(",");
					values = new ContentValues();
					values.put("sort_order", column[0]);
					values.put("item_id", column[1]);
					values.put("item_name", column[2]);
					values.put("item_price", column[3]);
					values.put("item_kind", column[4]);
					values.put("item_text", column[5]);
					values.put("item_image", column[6]);
					values.put("item_effect", column[7]);
					values.put("item_effect_time", column[8]);
					values.put("item_effect_percent", column[9]);
					values.put("item_seller", column[10]);
					values.put("item_grade", column[11]);
					values.put("item_need", column[12]);
					values.put("item_rare", column[13]);
					db.insert("item", null, values);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				if (br != null) {
					db.endTransaction();
					try {
						is.close();
						br.close();
					} catch (IOException e) {
					}
				}
			}

			// Plain CREATE TABLE without a drop, because files at version 6 or below have no
			// foreignName table yet.
			db.execSQL("CREATE TABLE foreignName (" +
					"name_id integer PRIMARY KEY, " +
					"name text , " +
					"area numeric , " +
					"country_id numeric " +
					" ); ");
			is = null;
			br =null;
			try {
				is = assets.open("foreignName.csv");
				br =new BufferedReader(new InputStreamReader(is));
				db.beginTransaction();
				while ((line = br.readLine()) != null) {
					column = line.split(",");
					values = new ContentValues();
					values.put("name_id", column[0]);
					values.put("name", column[1]);
					values.put("area", column[2]);
					values.put("country_id", column[3]);
					db.insert("foreignName", null, values);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				if (br != null) {
					db.endTransaction();
					try {
						is.close();
						br.close();
					} catch (IOException e) {
					}
				}
			}
		}

		// Applies to files at version 10 or below and only reloads item.
		if (oldVersion <= 10) {
			db.execSQL("DELETE FROM item ");
			is = null;
			br =null;
			try {
				is = assets.open("item.csv");
				br =new BufferedReader(new InputStreamReader(is));
				db.beginTransaction();
				while ((line = br.readLine()) != null) {
					column = line.split(",");
					values = new ContentValues();
					values.put("sort_order", column[0]);
					values.put("item_id", column[1]);
					values.put("item_name", column[2]);
					values.put("item_price", column[3]);
					values.put("item_kind", column[4]);
					values.put("item_text", column[5]);
					values.put("item_image", column[6]);
					values.put("item_effect", column[7]);
					values.put("item_effect_time", column[8]);
					values.put("item_effect_percent", column[9]);
					values.put("item_seller", column[10]);
					values.put("item_grade", column[11]);
					values.put("item_need", column[12]);
					values.put("item_rare", column[13]);
					db.insert("item", null, values);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				if (br != null) {
					db.endTransaction();
					try {
						is.close();
						br.close();
					} catch (IOException e) {
					}
				}
			}
		}

		// Applies to files at version 11 or below and only reloads message.
		if (oldVersion <= 11) {
			db.execSQL("DELETE FROM message ");
			is = null;
			br =null;
			try {
				is = assets.open("message.csv");
				br =new BufferedReader(new InputStreamReader(is));
				db.beginTransaction();
				while ((line = br.readLine()) != null) {
					column = line.split(",");
					values = new ContentValues();
					values.put("id", column[0]);
					values.put("message", column[1]);
					values.put("rare", column[2]);
					db.insert("message", null, values);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				if (br != null) {
					db.endTransaction();
					try {
						is.close();
						br.close();
					} catch (IOException e) {
					}
				}
			}
		}

		// Every stored version from 1 to 23 passes this test, so any upgrade to 24 ends by
		// replacing item and message. For example, oldVersion 12 runs only this block.
		if (oldVersion <= 23) {
			db.execSQL("DELETE FROM item ");
			is = null;
			br =null;
			try {
				is = assets.open("item.csv");
				br =new BufferedReader(new InputStreamReader(is));
				db.beginTransaction();
				while ((line = br.readLine()) != null) {
					column = line.split(",");
					values = new ContentValues();
					values.put("sort_order", column[0]);
					values.put("item_id", column[1]);
					values.put("item_name", column[2]);
					values.put("item_price", column[3]);
					values.put("item_kind", column[4]);
					values.put("item_text", column[5]);
					values.put("item_image", column[6]);
					values.put("item_effect", column[7]);
					values.put("item_effect_time", column[8]);
					values.put("item_effect_percent", column[9]);
					values.put("item_seller", column[10]);
					values.put("item_grade", column[11]);
					values.put("item_need", column[12]);
					values.put("item_rare", column[13]);
					db.insert("item", null, values);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				if (br != null) {
					db.endTransaction();
					try {
						is.close();
						br.close();
					} catch (IOException e) {
					}
				}
			}

			db.execSQL("DELETE FROM message ");
			is = null;
			br =null;
			try {
				is = assets.open("message.csv");
				br =new BufferedReader(new InputStreamReader(is));
				db.beginTransaction();
				while ((line = br.readLine()) != null) {
					column = line.split(",");
					values = new ContentValues();
					values.put("id", column[0]);
					values.put("message", column[1]);
					values.put("rare", column[2]);
					db.insert("message", null, values);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				if (br != null) {
					db.endTransaction();
					try {
						is.close();
						br.close();
					} catch (IOException e) {
					}
				}
			}
		}

	}

	/**
	 * Process-wide single helper, created lazily by getInstance.
	 */
	private static MyojiWorldData instance;
	/**
	 * インスタンスを取得
	 * @param context - {@link Context}
	 * @param assetManager - {@link AssetManager}
	 * @return - {@link MyojiWorldData}
	 */
	public static synchronized MyojiWorldData getInstance(Context context,AssetManager assetManager) {
		// The method is synchronized, so concurrent first calls create only one helper. Arguments
		// passed after the first call are ignored, because the existing instance is returned
		// unchanged.
		if (instance == null) {
			instance = new MyojiWorldData(context, assetManager);
		}
		return instance;
	}

	/**
	 * 名字を漢字から取得
	 * @param myoji_kanji - {@link String}
	 * @return {@link Integer}
	 */
	public int getMyojiByKanji(String myoji_kanji) {
		SQLiteDatabase db;
		Cursor cursor = null;
		String sql = "";
		int rst = 0;

		try {
			// Opening here may run onCreate or onUpgrade first. The read methods below repeat this
			// pattern: open, query, read, close the cursor, then close the helper in finally.
			db = getReadableDatabase();
			sql = "SELECT rank FROM myoji WHERE myoji_kanji=?";
			// The surname is bound as a parameter, so any characters in it are matched literally.
			cursor = db.rawQuery(sql, new String[] { myoji_kanji });
			// The loop reads at most the first row because of the break; if nothing matches, rst
			// stays 0.
			while (cursor.moveToNext()) {
				rst = cursor.getInt(0);
				break;
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		} finally {
			// close() shuts the helper's database, so the next query reopens it.
			close();
		}
		// A return of 0 covers both a surname that is not in the table and any exception, which
		// the catch swallows.
		return rst;
	}

	/**
	 * 名字を順位から取得
	 * @param rank - {@link Integer}
	 * @return - {@link String}
	 */
	public String getMyojiByRank(int rank) {
		SQLiteDatabase db;
		Cursor cursor = null;
		String sql = "";
		String rst = "";

		try {
			db = getReadableDatabase();
			sql = "SELECT myoji_kanji FROM myoji WHERE rank=?";
			// The rank is bound as text, for example "15"; the integer primary key's affinity
			// makes it compare as 15.
			cursor = db.rawQuery(sql, new String[] { Integer.toString(rank) });
			while (cursor.moveToNext()) {
				rst = cursor.getString(0);
				break;
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		} finally {
			close();
		}
		// An empty string means no surname has that rank or the query failed.
		return rst;
	}

	/**
	 * 名字を順位から取得
	 * @param rank - {@link Integer}
	 * @return - {@link Map}
	 */
	public Map getMyoji(int rank) {
		SQLiteDatabase db;
		Cursor cursor = null;
		String sql = "";
		// Raw HashMap holding Integer and String values under column-name keys; it stays empty
		// when the rank is missing.
		Map rst = new HashMap();

		try {
			db = getReadableDatabase();
			sql = "SELECT count,myoji_kanji,rank FROM myoji WHERE rank=?";
			cursor = db.rawQuery(sql, new String[] { Integer.toString(rank) });
			while (cursor.moveToNext()) {
				// count is read as an int, so a stored fractional value would be truncated.
				rst.put("count", cursor.getInt(0));
				rst.put("myoji_kanji", cursor.getString(1));
				rst.put("rank", cursor.getInt(2));
				break;
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		} finally {
			close();
		}
		return rst;
	}

	/**
	 * アイテム情報を取得
	 * @param item_id - {@link Integer}
	 * @return - {@link Map}
	 */
	public Map getItem(int item_id) {
		SQLiteDatabase db;
		Cursor cursor = null;
		String sql = "";
		Map rst = new HashMap();

		try {
			db = getReadableDatabase();
			// sort_order is not selected, so callers see items without their ordering key.
			sql = "SELECT item_id,item_name,item_price,item_kind,item_text,item_image,"
					+ "item_effect,item_effect_time,item_effect_percent,item_seller,"
					+ "item_grade,item_need,item_rare "
					+ "FROM item WHERE item_id=?";

			cursor = db.rawQuery(sql, new String[] { Integer.toString(item_id) });
			while (cursor.moveToNext()) {
				rst.put("item_id", cursor.getInt(0));
				rst.put("item_name", cursor.getString(1));
				rst.put("item_price", cursor.getInt(2));
				rst.put("item_kind", cursor.getString(3));
				rst.put("item_text", cursor.getString(4));
				rst.put("item_image", cursor.getString(5));
				rst.put("item_effect", cursor.getString(6));
				rst.put("item_effect_time", cursor.getInt(7));
				// effect_percent is read as a double, so a stored 1.5 stays 1.5; the other numeric
				// fields are read with getInt.
				rst.put("item_effect_percent", cursor.getDouble(8));
				rst.put("item_seller", cursor.getString(9));
				rst.put("item_grade", cursor.getString(10));
				rst.put("item_need", cursor.getInt(11));
				rst.put("item_rare", cursor.getString(12));
				break;
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		} finally {
			close();
		}
		return rst;
	}

	/**
	 * 村で売っているアイテムを取得
	 * @return - {@link List<Map>}
	 */
	public List getVillageItem() {
		SQLiteDatabase db;
		Cursor cursor = null;
		String sql = "";
		List rst = new ArrayList();

		try {
			db = getReadableDatabase();
			// The filter keeps item_kind values 2 through 6 and drops seller "9". A row with a
			// NULL seller would also drop, because <> with NULL is not true.
			sql = "SELECT item_id,item_name,item_price,item_kind,item_text,item_image,"
					+ "item_effect,item_effect_time,item_effect_percent,item_seller,"
					+ "item_grade,item_need,item_rare "
					+ "FROM item WHERE item_kind in (?,?,?,?,?) and item_seller <> '9' ORDER BY sort_order,item_kind";

			// The five kinds are bound as text to match the text item_kind column, and their order
			// fills the five placeholders.
			String[] p = { "2", "3", "4", "5", "6" };
			cursor = db.rawQuery(sql, p);
			while (cursor.moveToNext()) {
				Map tmp = new HashMap();
				tmp.put("item_id", cursor.getInt(0));
				tmp.put("item_name", cursor.getString(1));
				tmp.put("item_price", cursor.getInt(2));
				tmp.put("item_kind", cursor.getString(3));
				tmp.put("item_text", cursor.getString(4));
				tmp.put("item_image", cursor.getString(5));
				tmp.put("item_effect", cursor.getString(6));
				tmp.put("item_effect_time", cursor.getInt(7));
				tmp.put("item_effect_percent", cursor.getDouble(8));
				tmp.put("item_seller", cursor.getString(9));
				tmp.put("item_grade", cursor.getString(10));
				tmp.put("item_need", cursor.getInt(11));
				tmp.put("item_rare", cursor.getString(12));
				// Each row becomes its own map, and list order follows sort_order, then item_kind.
				rst.add(tmp);
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		} finally {
			close();
		}
		return rst;
	}

	/**
	 * 種類1のアイテムを取得（販売者9を除く）
	 * @return - {@link List<Map>}
	 */
	public List getMineItem() {
		SQLiteDatabase db;
		Cursor cursor = null;
		String sql = "";
		List rst = new ArrayList();

		try {
			db = getReadableDatabase();
			sql = "SELECT item_id,item_name,item_price,item_kind,item_text,item_image,"
					+ "item_effect,item_effect_time,item_effect_percent,item_seller,"
					+ "item_grade,item_need,item_rare "
					+ "FROM item WHERE item_kind =? and item_seller <> '9' ORDER BY sort_order,item_kind ";

			// Only kind "1" is selected, and the seller "9" exclusion comes from the SQL.
			String[] p = {"1" };
			cursor = db.rawQuery(sql, p);
			while (cursor.moveToNext()) {
				Map tmp = new HashMap();
				tmp.put("item_id", cursor.getInt(0));
				tmp.put("item_name", cursor.getString(1));
				tmp.put("item_price", cursor.getInt(2));
				tmp.put("item_kind", cursor.getString(3));
				tmp.put("item_text", cursor.getString(4));
				tmp.put("item_image", cursor.getString(5));
				tmp.put("item_effect", cursor.getString(6));
				tmp.put("item_effect_time", cursor.getInt(7));
				tmp.put("item_effect_percent", cursor.getDouble(8));
				tmp.put("item_seller", cursor.getString(9));
				tmp.put("item_grade", cursor.getString(10));
				tmp.put("item_need", cursor.getInt(11));
				tmp.put("item_rare", cursor.getString(12));
				rst.add(tmp);
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		} finally {
			close();
		}
		return rst;
	}

	/**
	 * 建物アイテム（種類5）を取得
	 * @return - {@link List<Map>}
	 */
	public List getBuildingItem() {
		SQLiteDatabase db;
		Cursor cursor = null;
		String sql = "";
		List rst = new ArrayList();

		try {
			db = getReadableDatabase();
			sql = "SELECT item_id,item_name,item_price,item_kind,item_text,item_image,"
					+ "item_effect,item_effect_time,item_effect_percent,item_seller,"
					+ "item_grade,item_need,item_rare "
					+ "FROM item WHERE item_kind = ? ORDER BY sort_order,item_kind";

			// Kind "5" with no seller filter, so items from seller "9" are included here.
			String[] p = {"5" };
			cursor = db.rawQuery(sql, p);
			while (cursor.moveToNext()) {
				Map tmp = new HashMap();
				tmp.put("item_id", cursor.getInt(0));
				tmp.put("item_name", cursor.getString(1));
				tmp.put("item_price", cursor.getInt(2));
				tmp.put("item_kind", cursor.getString(3));
				tmp.put("item_text", cursor.getString(4));
				tmp.put("item_image", cursor.getString(5));
				tmp.put("item_effect", cursor.getString(6));
				tmp.put("item_effect_time", cursor.getInt(7));
				tmp.put("item_effect_percent", cursor.getDouble(8));
				tmp.put("item_seller", cursor.getString(9));
				tmp.put("item_grade", cursor.getString(10));
				tmp.put("item_need", cursor.getInt(11));
				tmp.put("item_rare", cursor.getString(12));
				rst.add(tmp);
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		} finally {
			close();
		}
		return rst;
	}

	/**
	 * 指定したアイテムIDのうち種類4のアイテムを取得
	 * @param building - {@link List}<{@link Map}>
	 * @return - {@link List}<{@link Map}>
	 */
	public List getBuildingItem(List<Map> building) {
		SQLiteDatabase db;
		Cursor cursor = null;
		String sql = "";
		List rst = new ArrayList();

		// 指定アイテムIDをプレースホルダで絞り込む
		StringBuilder sb = new StringBuilder();
		List<String> p = new ArrayList<String>();
		// The kind value must come first in the list, because the kind placeholder precedes the id
		// placeholders in the SQL.
		p.add("4");
		// The id clause is added only for a non-empty list; for an empty list sb stays empty and
		// every kind-4 item is returned.
		if((building != null) && (!building.isEmpty())) {
			sb.append(" and item_id in ( ");
		}
		for (Map tmp : building) {
			sb.append("?");
			sb.append(",");
			// Each id becomes a string parameter. A map without item_id yields "null", which
			// matches no integer id.
			p.add(String.valueOf(tmp.get("item_id")));
		}
		if((building != null) && (!building.isEmpty())) {
			// For ids 10 and 12, sb is " and item_id in ( ?,?," at this point, and removing the
			// last comma and closing gives " and item_id in ( ?,?) " with parameters
			// ["4","10","12"].
			sb.deleteCharAt(sb.lastIndexOf(","));
			sb.append(") ");
		}

		// This method has no try block, so a query exception propagates to the caller instead of
		// producing an empty list.
		db = getReadableDatabase();
		sql = "SELECT item_id,item_name,item_price,item_kind,item_text,item_image,"
				+ "item_effect,item_effect_time,item_effect_percent,item_seller,"
				+ "item_grade,item_need,item_rare "
				+ "FROM item WHERE item_kind = ? " + sb.toString() + " ORDER BY sort_order,item_kind";

		// The list becomes the bind array in insertion order: the kind, then the ids.
		cursor = db.rawQuery(sql, p.toArray(new String[0]));
		while (cursor.moveToNext()) {
			Map tmp = new HashMap();
			tmp.put("item_id", cursor.getInt(0));
			tmp.put("item_name", cursor.getString(1));
			tmp.put("item_price", cursor.getInt(2));
			tmp.put("item_kind", cursor.getString(3));
			tmp.put("item_text", cursor.getString(4));
			tmp.put("item_image", cursor.getString(5));
			tmp.put("item_effect", cursor.getString(6));
			tmp.put("item_effect_time", cursor.getInt(7));
			tmp.put("item_effect_percent", cursor.getDouble(8));
			tmp.put("item_seller", cursor.getString(9));
			tmp.put("item_grade", cursor.getString(10));
			tmp.put("item_need", cursor.getInt(11));
			tmp.put("item_rare", cursor.getString(12));
			rst.add(tmp);
		}
		if (cursor != null) {
			cursor.close();
		}
		close();
		return rst;
	}

	/**
	 * メッセージを取得(通常)
	 * @return - {@link String}
	 */
	public String getMessageNormal() {
		SQLiteDatabase db;
		Cursor cursor = null;
		String sql = "";
		String rst = "";

		try {
			db = getReadableDatabase();
			// ORDER BY RANDOM() LIMIT 1 picks one random message whose rare text is "0"; the
			// result is "" if none exists.
			sql = "SELECT message FROM message where rare=? ORDER BY RANDOM() LIMIT 1";

			cursor = db.rawQuery(sql, new String[] { "0" });
			while (cursor.moveToNext()) {
				rst = cursor.getString(0);
				break;
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		} finally {
			close();
		}
		return rst;
	}

	/**
	 * メッセージを取得(レア)
	 * @return - {@link String}
	 */
	public String getMessageRare() {
		SQLiteDatabase db;
		Cursor cursor = null;
		String sql = "";
		String rst = "";

		try {
			db = getReadableDatabase();
			sql = "SELECT message FROM message where rare=? ORDER BY RANDOM() LIMIT 1";

			// Same random pick, restricted to rows whose rare text is "1".
			cursor = db.rawQuery(sql, new String[] { "1" });
			while (cursor.moveToNext()) {
				rst = cursor.getString(0);
				break;
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		} finally {
			close();
		}
		return rst;
	}

	/**
	 * 役職を順位から取得
	 * @param rank - {@link Integer}
	 * @return - {@link String}
	 */
	public String getByRank(int rank) {
		SQLiteDatabase db;
		Cursor cursor = null;
		String sql = "";
		String rst = "";

		try {
			db = getReadableDatabase();
			// Returns the name for one rank, or "" when the rank is absent.
			sql = "SELECT name FROM officeRank WHERE rank=?";
			cursor = db.rawQuery(sql, new String[] { Integer.toString(rank) });
			while (cursor.moveToNext()) {
				rst = cursor.getString(0);
				break;
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		} finally {
			close();
		}
		return rst;
	}

	/**
	 * 役職、色を順位から取得
	 * @param rank - {@link Integer}
	 * @return - {@link Map}
	 */
	public Map getByRankInfo(int rank) {
		SQLiteDatabase db;
		Cursor cursor = null;
		String sql = "";
		Map rst = new HashMap();

		try {
			db = getReadableDatabase();
			sql = "SELECT name,color FROM officeRank WHERE rank=? ";
			cursor = db.rawQuery(sql, new String[] { Integer.toString(rank) });
			// There is no break here, but rank is the primary key, so at most one row can match
			// and fill the map.
			while (cursor.moveToNext()) {
				rst.put("name", cursor.getString(0));
				rst.put("color", cursor.getString(1));
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		} finally {
			close();
		}
		return rst;
	}

	/**
	 * 都道府県情報を取得
	 * @return {@link List}<{@link Map}>
	 */
	public List getAroundPrefectures() {
		SQLiteDatabase db;
		Cursor cursor = null;
		String sql = "";
		List rst = new ArrayList();

		try {
			db = getReadableDatabase();
			sql = "SELECT prefecture_id,prefecture_name,attack_prefecture_id,"
					+ "top_left_x,top_left_y,bottom_right_x,bottom_right_y,"
					+ "flag_x,flag_y,area "
					+ "FROM aroundPrefecture ORDER BY prefecture_id ";

			// There are no placeholders, so an empty argument array is passed; rows come back
			// ordered by prefecture_id.
			cursor = db.rawQuery(sql, new String[] {});
			while (cursor.moveToNext()) {
				Map tmp = new HashMap();
				tmp.put("prefecture_id", cursor.getInt(0));
				tmp.put("prefecture_name", cursor.getString(1));
				// attack_prefecture_id is returned as the stored text, not parsed.
				tmp.put("attack_prefecture_id",cursor.getString(2));
				tmp.put("top_left_x", cursor.getInt(3));
				tmp.put("top_left_y", cursor.getInt(4));
				tmp.put("bottom_right_x", cursor.getInt(5));
				tmp.put("bottom_right_y", cursor.getInt(6));
				tmp.put("flag_x", cursor.getInt(7));
				tmp.put("flag_y", cursor.getInt(8));
				// The text area value is converted by getInt, so "2" becomes 2 and text with no
				// leading digits becomes 0.
				tmp.put("area", cursor.getInt(9));
				rst.add(tmp);
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		} finally {
			close();
		}
		return rst;
	}

	/**
	 * 都道府県情報を取得
	 * @param area - {@link Integer}
	 * @return {@link List}<{@link Map}>
	 */
	public List getAroundPrefectures(int area) {
		SQLiteDatabase db;
		Cursor cursor = null;
		String sql = "";
		List rst = new ArrayList();

		try {
			db = getReadableDatabase();
			sql = "SELECT prefecture_id,prefecture_name,attack_prefecture_id,"
					+ "top_left_x,top_left_y,bottom_right_x,bottom_right_y,"
					+ "flag_x,flag_y,area "
					+ "FROM aroundPrefecture WHERE area=? ORDER BY prefecture_id ";

			// area is a text column and the argument is bound as text, so this is an exact string
			// match: stored "3" matches 3, and "03" would not.
			cursor = db.rawQuery(sql, new String[] { Integer.toString(area) });
			while (cursor.moveToNext()) {
				Map tmp = new HashMap();
				tmp.put("prefecture_id", cursor.getInt(0));
				tmp.put("prefecture_name", cursor.getString(1));
				tmp.put("attack_prefecture_id", cursor.getString(2));
				tmp.put("top_left_x", cursor.getInt(3));
				tmp.put("top_left_y", cursor.getInt(4));
				tmp.put("bottom_right_x", cursor.getInt(5));
				tmp.put("bottom_right_y", cursor.getInt(6));
				tmp.put("flag_x", cursor.getInt(7));
				tmp.put("flag_y", cursor.getInt(8));
				tmp.put("area", cursor.getInt(9));
				rst.add(tmp);
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		} finally {
			close();
		}
		return rst;
	}

	/**
	 * 都道府県情報を取得
	 * @param id - {@link Integer}
	 * @return {@link Map}
	 */
	public Map getAroundPrefecture(int id) {
		SQLiteDatabase db;
		Cursor cursor = null;
		String sql = "";
		Map rst = new HashMap();

		try {
			db = getReadableDatabase();
			sql = "SELECT prefecture_id,prefecture_name,attack_prefecture_id,"
					+ "top_left_x,top_left_y,bottom_right_x,bottom_right_y,"
					+ "flag_x,flag_y,area "
					+ "FROM aroundPrefecture WHERE prefecture_id=? ";

			cursor = db.rawQuery(sql, new String[] { Integer.toString(id) });
			// prefecture_id is the primary key, so the loop fills the map at most once; it stays
			// empty when the id is missing.
			while (cursor.moveToNext()) {
				rst.put("prefecture_id", cursor.getInt(0));
				rst.put("prefecture_name", cursor.getString(1));
				rst.put("attack_prefecture_id", cursor.getString(2));
				rst.put("top_left_x", cursor.getInt(3));
				rst.put("top_left_y", cursor.getInt(4));
				rst.put("bottom_right_x", cursor.getInt(5));
				rst.put("bottom_right_y", cursor.getInt(6));
				rst.put("flag_x", cursor.getInt(7));
				rst.put("flag_y", cursor.getInt(8));
				rst.put("area", cursor.getInt(9));
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		} finally {
			close();
		}
		return rst;
	}

	/**
	 * 国情報を取得
	 * @return {@link List}<{@link Map}>
	 */
	public List getCountries() {
		SQLiteDatabase db;
		Cursor cursor = null;
		String sql = "";
		List rst = new ArrayList();

		try {
			db = getReadableDatabase();
			sql = "SELECT country_id,country_name,attack_country_id,compatibility,treasure_item_id,"
					+ "top_left_x,top_left_y,top_right_x,top_right_y,"
					+ "bottom_left_x,bottom_left_y,bottom_right_x,bottom_right_y,"
					+ "flag_x,flag_y,area,race,tourist_item_id "
					+ "FROM country ORDER BY country_id ";

			// All countries, ordered by id, with all eighteen columns copied into each map.
			cursor = db.rawQuery(sql, new String[] {});
			while (cursor.moveToNext()) {
				Map tmp = new HashMap();
				tmp.put("country_id", cursor.getInt(0));
				tmp.put("country_name", cursor.getString(1));
				// attack_country_id is kept as text, like the prefecture equivalent.
				tmp.put("attack_country_id", cursor.getString(2));
				tmp.put("compatibility", cursor.getInt(3));
				tmp.put("treasure_item_id", cursor.getInt(4));
				tmp.put("top_left_x", cursor.getInt(5));
				tmp.put("top_left_y", cursor.getInt(6));
				tmp.put("top_right_x", cursor.getInt(7));
				tmp.put("top_right_y", cursor.getInt(8));
				tmp.put("bottom_left_x", cursor.getInt(9));
				tmp.put("bottom_left_y", cursor.getInt(10));
				tmp.put("bottom_right_x", cursor.getInt(11));
				tmp.put("bottom_right_y", cursor.getInt(12));
				tmp.put("flag_x", cursor.getInt(13));
				tmp.put("flag_y", cursor.getInt(14));
				tmp.put("area", cursor.getInt(15));
				tmp.put("race", cursor.getInt(16));
				tmp.put("tourist_item_id", cursor.getInt(17));
				rst.add(tmp);
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		} finally {
			close();
		}
		return rst;
	}

	/**
	 * 国情報を取得
	 * @param area - {@link Integer}
	 * @return {@link List}<{@link Map}>
	 */
	public List getCountries(int area) {
		SQLiteDatabase db;
		Cursor cursor = null;
		String sql = "";
		List rst = new ArrayList();

		try {
			db = getReadableDatabase();
			sql = "SELECT country_id,country_name,attack_country_id,compatibility,treasure_item_id,"
					+ "top_left_x,top_left_y,top_right_x,top_right_y,"
					+ "bottom_left_x,bottom_left_y,bottom_right_x,bottom_right_y,"
					+ "flag_x,flag_y,area,race,tourist_item_id "
					+ "FROM country WHERE area=? ORDER BY country_id ";

			// area has numeric affinity here, so the bound "3" compares as the number 3.
			cursor = db.rawQuery(sql, new String[] { Integer.toString(area) });
			while (cursor.moveToNext()) {
				Map tmp = new HashMap();
				tmp.put("country_id", cursor.getInt(0));
				tmp.put("country_name", cursor.getString(1));
				tmp.put("attack_country_id", cursor.getString(2));
				tmp.put("compatibility", cursor.getInt(3));
				tmp.put("treasure_item_id", cursor.getInt(4));
				tmp.put("top_left_x", cursor.getInt(5));
				tmp.put("top_left_y", cursor.getInt(6));
				tmp.put("top_right_x", cursor.getInt(7));
				tmp.put("top_right_y", cursor.getInt(8));
				tmp.put("bottom_left_x", cursor.getInt(9));
				tmp.put("bottom_left_y", cursor.getInt(10));
				tmp.put("bottom_right_x", cursor.getInt(11));
				tmp.put("bottom_right_y", cursor.getInt(12));
				tmp.put("flag_x", cursor.getInt(13));
				tmp.put("flag_y", cursor.getInt(14));
				tmp.put("area", cursor.getInt(15));
				tmp.put("race", cursor.getInt(16));
				tmp.put("tourist_item_id", cursor.getInt(17));
				rst.add(tmp);
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		} finally {
			close();
		}
		return rst;
	}

	/**
	 * 国情報を取得
	 * @param id - {@link Integer}
	 * @return {@link Map}
	 */
	public Map getCountry(int id) {
		SQLiteDatabase db;
		Cursor cursor = null;
		String sql = "";
		Map rst = new HashMap();

		try {
			db = getReadableDatabase();
			sql = "SELECT country_id,country_name,attack_country_id,compatibility,treasure_item_id,"
					+ "top_left_x,top_left_y,top_right_x,top_right_y,"
					+ "bottom_left_x,bottom_left_y,bottom_right_x,bottom_right_y,"
					+ "flag_x,flag_y,area,race,tourist_item_id "
					+ "FROM country WHERE country_id=? ";

			// country_id is the primary key, so at most one row fills the map.
			cursor = db.rawQuery(sql, new String[] { Integer.toString(id) });
			while (cursor.moveToNext()) {
				rst.put("country_id", cursor.getInt(0));
				rst.put("country_name", cursor.getString(1));
				rst.put("attack_country_id", cursor.getString(2));
				rst.put("compatibility", cursor.getInt(3));
				rst.put("treasure_item_id", cursor.getInt(4));
				rst.put("top_left_x", cursor.getInt(5));
				rst.put("top_left_y", cursor.getInt(6));
				rst.put("top_right_x", cursor.getInt(7));
				rst.put("top_right_y", cursor.getInt(8));
				rst.put("bottom_left_x", cursor.getInt(9));
				rst.put("bottom_left_y", cursor.getInt(10));
				rst.put("bottom_right_x", cursor.getInt(11));
				rst.put("bottom_right_y", cursor.getInt(12));
				rst.put("flag_x", cursor.getInt(13));
				rst.put("flag_y", cursor.getInt(14));
				rst.put("area", cursor.getInt(15));
				rst.put("race", cursor.getInt(16));
				rst.put("tourist_item_id", cursor.getInt(17));
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		} finally {
			close();
		}
		return rst;
	}

	/**
	 * 外国人の名前を取得
	 * @param area - {@link Integer}
	 * @return {@link Map}
	 */
	public Map getForeignName(int area) {
		SQLiteDatabase db;
		Cursor cursor = null;
		String sql = "";
		Map rst = new HashMap();

		try {
			db = getReadableDatabase();
			sql = "SELECT name_id,name,area,country_id FROM foreignName "
					+ "WHERE area<=? ORDER BY RANDOM() LIMIT 1  ";

			// area <= ? compares numerically: for area 3, rows with area 1, 2 or 3 qualify and one
			// is chosen at random.
			cursor = db.rawQuery(sql, new String[] { Integer.toString(area) });
			while (cursor.moveToNext()) {
				rst.put("name_id", cursor.getInt(0));
				rst.put("name", cursor.getString(1));
				rst.put("area", cursor.getInt(2));
				rst.put("country_id", cursor.getInt(3));
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		} finally {
			close();
		}
		// The map is empty when no name has an area at or below the argument, or when the query
		// fails.
		return rst;
	}

}
