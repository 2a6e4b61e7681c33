package com.fennotia.photocut.content;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.HashSet;
import java.util.Iterator;

public class MediaStoreAccess {
	Context mContext;
    private String[] mProjection;
    
	public MediaStoreAccess(Context cxt) {
		mContext = cxt;
    	mProjection = new String[]{MediaStore.Images.Media._ID,
    							MediaStore.Images.Media.DATA,
    				            MediaStore.Images.Media.DATE_TAKEN,
    							MediaStore.Images.Media.DATE_MODIFIED,
    				            MediaStore.Images.Media.LATITUDE,
    				            MediaStore.Images.Media.LONGITUDE};
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		//Which columns from the URI we're interested in
    	String[] p;
    	if (projection != null) {
    		p = projection;
    	} else {
    		p = mProjection;
    	}
    	
		Cursor cursor = mContext.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 			//Table to query, this is from MediaStore (table to query)
	            p,            		 		//Columns we're interested in (columns to return)
	            selection,                 	//Selection clause (selection criteria)
	            selectionArgs,              //Values for the "where" cls (selection args)
	            sortOrder                 	//Sort order (sort order)
	            );

		return cursor;
	}

    public Cursor query(HashSet<Long> selected) {
    	Cursor cursor = null;
    	
    	if (!selected.isEmpty()) {
 
	    	Iterator<Long> it = selected.iterator();
	    	String selection = "";
	    	boolean first_one = true;
	        while(it.hasNext()) {
	        	if (first_one) {
	        		first_one = false;
	        	} else {
	        		selection += " OR ";
	        	}
		        selection += "_id = " + it.next().toString();
	        }

	        cursor = mContext.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 			//Table to query, this is from MediaStore (table to query)
		            mProjection,            		 		//Columns we're interested in (columns to return)
		            selection,                 	//Selection clause (selection criteria)
		            null,              //Values for the "where" cls (selection args)
		            null                 	//Sort order (sort order)
		            );
    	}
    	
    	return cursor;
    }

    public static String getData(Cursor c) {
    	int index = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    	return c.getString(index);
    }
    
    public static long getDateTaken(Cursor c) {
    	int index = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
    	return c.getLong(index);
    }
    
    public static int getRecordId(Cursor c) {
    	int index = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
    	return c.getInt(index);
    }
}
