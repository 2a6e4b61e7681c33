/*
 * Builds the mask table of a SQLite database from SQL text stored in the app's assets, one
 * statement per line. The open-helper machinery calls onCreate for a new database and onUpgrade
 * when the stored version is below DATABASE_VERSION, and the upgrade drops the mask table and
 * replays onCreate. rebuild replays a single asset file against a database that is already open
 * and reports failures only by printing them.
 */
package com.fennotia.photocut.content;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetDatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "AssetDatabaseHelper";
	/**
	 * Raising this number makes the next open of an older database run onUpgrade, which reloads
	 * the table from the assets.
	 */
	private final static int DATABASE_VERSION = 4;
	private static final String SQL_CMD_FILE = "mask.sqlcmd";
	/**
	 * onCreate requires every numbered part up to this count, so a missing part makes
	 * assetManager.open throw and creation fail.
	 */
	private static final int MAX_EXTENTION = 5;
	private Context mContext;
	
	AssetDatabaseHelper(Context context, String db_name) {
		super(context, db_name, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		AssetManager assetManager = null;

		try {
			assetManager = mContext.getAssets();

			// one SQL statement per line in mask.sqlcmd.1 .. mask.sqlcmd.5
			for (int i = 1; i <= MAX_EXTENTION; i++) {

				String ext_file = SQL_CMD_FILE + "." + String.valueOf(i);
				InputStream is = assetManager.open(ext_file);

				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line = br.readLine();
				
				while (line != null) {
					db.execSQL(line);
					line = br.readLine();
				}
				br.close();
		    }
			
		} catch (IOException e) {
			// A failed part fails the creation, so a partial table is not kept as created.
			throw new SQLiteException("mask table: " + e.getMessage());
		}
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "on upgrade called!");
		String table_name = "mask";
		db.execSQL("DROP TABLE IF EXISTS " + table_name);
		this.onCreate(db);
	}

	/**
	 * Runs each line of the unnumbered mask.sqlcmd asset against db. An IO or SQL error stops at
	 * that line and is only printed, and the statements already run stay applied.
	 */
	public void rebuild(SQLiteDatabase db) {
		AssetManager assetManager = null;

		try {
			assetManager = mContext.getAssets();
			
			InputStream is = assetManager.open(SQL_CMD_FILE);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = br.readLine();
			
			while (line != null) {
				db.execSQL(line);
				line = br.readLine();
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
}
