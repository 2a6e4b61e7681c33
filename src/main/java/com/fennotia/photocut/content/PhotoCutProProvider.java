/*
 * Exposes photo and mask data through content URIs under AUTHORITY, with sUriMatcher mapping each
 * path segment to an integer code. query routes each code either to MediaStoreAccess for the
 * device's images or to MaskDbAccess for the mask table, and creates both accessors on the first
 * query. update keeps an in-memory set of photo ids that the user toggles, and the SELECTED_PHOTOS
 * query returns the media rows whose ids are in that set. update and query share this set and
 * guard it by locking on it.
 */
package com.fennotia.photocut.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.HashSet;

public class PhotoCutProProvider extends ContentProvider {
	public final static String AUTHORITY = "com.fennotia.photocutpro";
	
	private static final int MEDIA_STORE_PHOTOS = 1;
	public final static String MEDIA_STORE_PHOTOS_STYPE = "MEDIA_STORE_PHOTOS";
    public static final Uri MEDIA_STORE_PHOTOS_URI = Uri.parse("content://" + AUTHORITY + "/" + MEDIA_STORE_PHOTOS_STYPE);

    private static final int SELECTED_PHOTOS = 2;
	public final static String SELECTED_PHOTOS_STYPE = "SELECTED_PHOTOS";
    public static final Uri SELECTED_PHOTOS_URI = Uri.parse("content://" + AUTHORITY + "/" + SELECTED_PHOTOS_STYPE);

    private static final int MASKS = 3;
	public final static String MASKS_STYPE = "MASKS";
    public static final Uri MASKS_URI = Uri.parse("content://" + AUTHORITY + "/" + MASKS_STYPE);

    private static final int MASK_CATEGORIES = 4;
	public final static String MASK_CATEGORIES_STYPE = "MASK_CATEGORYS";
    public static final Uri MASK_CATEGORIES_URI = Uri.parse("content://" + AUTHORITY + "/" + MASK_CATEGORIES_STYPE);

    private static final int MASKS_OF_CATEGORY = 5;
	public final static String MASKS_OF_CATEGORY_STYPE = "MASKS_OF_CATEGORY";
    public static final Uri MASKS_OF_CATEGORY_URI = Uri.parse("content://" + AUTHORITY + "/" + MASKS_OF_CATEGORY_STYPE);

    private static final int REBUILD_MASKS = 6;
	public final static String REBUILD_MASKS_STYPE = "REBUILD_MASKS";
    public static final Uri REBUILD_MASKS_URI = Uri.parse("content://" + AUTHORITY + "/" + REBUILD_MASKS_STYPE);

    /**
     * Ids toggled through update. The set is held only in this provider instance and is not
     * written anywhere, so it starts empty each time the provider is created.
     */
    private HashSet<Long> mSelected = new HashSet<Long>();

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final HashMap<String, String> sPhotosProjectionMap;
    
    private MediaStoreAccess mMediaDb;
    private MaskDbAccess mMaskDb;

    static {
        sUriMatcher.addURI(AUTHORITY, MEDIA_STORE_PHOTOS_STYPE, MEDIA_STORE_PHOTOS);
        sUriMatcher.addURI(AUTHORITY, SELECTED_PHOTOS_STYPE, SELECTED_PHOTOS);
        sUriMatcher.addURI(AUTHORITY, MASKS_STYPE, MASKS);
        sUriMatcher.addURI(AUTHORITY, MASK_CATEGORIES_STYPE, MASK_CATEGORIES);
        sUriMatcher.addURI(AUTHORITY, MASKS_OF_CATEGORY_STYPE, MASKS_OF_CATEGORY);
        sUriMatcher.addURI(AUTHORITY, REBUILD_MASKS_STYPE, REBUILD_MASKS);

        sPhotosProjectionMap = new HashMap<String, String>();
     }

	/**
	 * Does no work; the data accessors are built lazily in query instead.
	 */
	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Only SELECTED_PHOTOS has an effect. selection must hold a decimal id such as "42", or
	 * Long.valueOf throws NumberFormatException. Two calls with the same id first add it and then
	 * remove it. The return value is 0 for every URI.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		switch(sUriMatcher.match(uri)){
		case SELECTED_PHOTOS:
			// toggles the photo id given as selection
			Long selected = Long.valueOf(selection);
			// binder threads share the set with query
			synchronized (mSelected) {
				if (mSelected.contains(selected)) {
					mSelected.remove(selected);
				} else {
					mSelected.add(selected);
				}
			}

			break;
		default:
			break;
		}
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	/**
	 * Returns the bare path segment of a known URI rather than a MIME type; any other URI throws
	 * IllegalArgumentException.
	 */
	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
        case MEDIA_STORE_PHOTOS:
            return MEDIA_STORE_PHOTOS_STYPE;
        case SELECTED_PHOTOS:
            return SELECTED_PHOTOS_STYPE;
        case MASKS:
            return MASKS_STYPE;
        case MASK_CATEGORIES:
            return MASK_CATEGORIES_STYPE;
        case MASKS_OF_CATEGORY:
            return MASKS_OF_CATEGORY_STYPE;
        case REBUILD_MASKS:
            return REBUILD_MASKS_STYPE;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
	}

	/**
	 * Returns null for an unmatched URI, for REBUILD_MASKS, for an empty selection set, or when
	 * the mask database could not be opened.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		int match = sUriMatcher.match(uri);
		
		if (mMaskDb == null) {
			mMaskDb = new MaskDbAccess(getContext());
		}

		if (mMediaDb == null) {
			mMediaDb = new MediaStoreAccess(getContext());
		}
		
		switch (match) {
		case MEDIA_STORE_PHOTOS:
	    	cursor = mMediaDb.query(projection, selection, selectionArgs, sortOrder);
			break;
			
		case SELECTED_PHOTOS:
	        synchronized (mSelected) {
	        	// The lock is held while the selection string is built from the set, so an update
	        	// cannot change the set during iteration.
	        	cursor = mMediaDb.query(mSelected);
	        }
			break;
			
		case MASKS:
	    	cursor = mMaskDb.query(projection, selection, selectionArgs, sortOrder);   		
			break;

		case MASK_CATEGORIES:
	    	// The caller's selection is ignored here and replaced by a fixed bound on the priority
	    	// column, so rows with priority 100 or more are left out.
	    	cursor = mMaskDb.query(projection, "priority < 100", selectionArgs, sortOrder);   		
			break;
			
		case MASKS_OF_CATEGORY:
	    	// selectionArgs must supply the category value for the single placeholder.
	    	cursor = mMaskDb.query(projection, "category = ?", selectionArgs, sortOrder);  		
			break;

		case REBUILD_MASKS:
	    	// Reloads the mask table and returns no cursor.
	    	mMaskDb.rebuild();  		
			break;
			
		default:
			break;
		}

	    return cursor;
	}

}
