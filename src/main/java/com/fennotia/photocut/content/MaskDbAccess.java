/*
 * Gives read access to the mask table in mask.db, opening it through AssetDatabaseHelper so that
 * the first open loads the table from assets. The constructor tries to open the database but
 * swallows a failure, which leaves mMaskDb null. query then calls rebuild, which retries the open
 * and replays the helper's rebuild before querying. The static getters each read one named column
 * from the cursor's current row.
 */
package com.fennotia.photocut.content;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class MaskDbAccess {
    private static final String TAG = "MaskDbAccess";
    
    private static final String  MASK_TABLE_NAME = "mask";
    private final static String MASK_DB_NAME = "mask.db";
	
    /**
     * Null until an open succeeds; query and rebuild both test it before use.
     */
    private SQLiteDatabase mMaskDb;
    private AssetDatabaseHelper mAssetDb;
 
    public static final String COLUMN_ROWID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_CATEGORY = "category";
    public static final String COLUMN_ORDER = "priority";
    public static final String COLUMN_ATTRS = "attrs";
    public static final String COLUMN_POINTS = "points";
    
    private String[] mProjection;
    private Context mContext;
    
    public MaskDbAccess(Context c) {
    	mMaskDb = null;
    	// Default columns used when a caller passes a null projection.
    	mProjection = new String[]{COLUMN_ROWID, COLUMN_NAME, COLUMN_CATEGORY, COLUMN_ATTRS, COLUMN_ORDER, COLUMN_POINTS};
        if (mMaskDb == null) {
        	try {
	        	mAssetDb = new AssetDatabaseHelper(c, MASK_DB_NAME);
	        	mMaskDb = mAssetDb.getWritableDatabase();
        	} catch (SQLiteException e) {
        	}
        }
        mContext = c;
    }
     
    /**
     * Returns null when the database still cannot be opened after rebuild, or when the query
     * throws SQLException, so callers must check for null.
     */
    public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    	String[] p;
    	if (projection != null) {
    		p = projection;
    	} else {
    		p = mProjection;
    	}
   
    	Cursor cursor = null;
    	
    	if (mMaskDb == null) {
    		rebuild();
    		if (mMaskDb == null)
    			return cursor;
    	}
    	
    	try {
    		cursor = mMaskDb.query(MASK_TABLE_NAME, p, selection, selectionArgs, null, null, sortOrder);
    	} catch (SQLException e) {
    		e.printStackTrace();
    	}
    	return cursor;
    }

    /**
     * Can be called from outside to reload the table, and it is also the retry path of query when
     * the constructor's open failed.
     */
    public void rebuild() {
    	if (mAssetDb == null) {
    		mAssetDb = new AssetDatabaseHelper(mContext, MASK_DB_NAME);
    	}

    	if (mMaskDb == null) {
	    	try {
	    		mMaskDb = mAssetDb.getWritableDatabase();
	    	} catch (SQLiteException e) {
	    	}
    	}

    	// rebuild mask table here
    	if (mMaskDb != null) {
    		mAssetDb.rebuild(mMaskDb);
    	}
    }
    
    /**
     * Each getter throws IllegalArgumentException if its column is not in the cursor's projection,
     * and reads the row the cursor is positioned on.
     */
    public static int getRowId(Cursor c) {
    	int index = c.getColumnIndexOrThrow(COLUMN_ROWID);
    	return c.getInt(index);
    }
    
    public static String getName(Cursor c) {
    	int index = c.getColumnIndexOrThrow(COLUMN_NAME);
    	return c.getString(index);
    }
    
    public static String getCategory(Cursor c) {
    	int index = c.getColumnIndexOrThrow(COLUMN_CATEGORY);
    	return c.getString(index);
    }
    
    public static String getAttrs(Cursor c) {
    	int index = c.getColumnIndexOrThrow(COLUMN_ATTRS);
    	return c.getString(index);
    }
    
    public static int getOrder(Cursor c) {
    	int index = c.getColumnIndexOrThrow(COLUMN_ORDER);
    	return c.getInt(index);
    }
    public static CharArrayBuffer getPoints(Cursor c) {
    	// 128 is only the starting capacity; copyStringToBuffer allocates a larger array when the
    	// text is longer.
    	CharArrayBuffer ca = new CharArrayBuffer(128);
    	int index = c.getColumnIndexOrThrow(COLUMN_POINTS);
    	c.copyStringToBuffer(index, ca);
    	return ca;
    }
}
