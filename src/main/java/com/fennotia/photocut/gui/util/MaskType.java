/*
 * Turns mask rows from a database cursor into outline paths, attribute flags and small preview
 * bitmaps, and keeps every loaded mask in a static registry keyed by row id. A row's attrs column
 * is parsed before its points because the encrypted point reader checks the open flag to decide
 * whether to close the path. Rows in the "basic" or "basic1" categories hold readable
 * ';'-separated drawing commands; all other rows hold six-character coded points. A DbLoader
 * thread fills the registry in batches of 32 and posts a handler message after each batch.
 * isLoadDone reports when all rows are in.
 */
package com.fennotia.photocut.gui.util;

import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;

import com.fennotia.photocut.content.MaskDbAccess;

import java.util.HashMap;

public class MaskType {
	private final String TAG = "MaskType";
	/**
	 * Flags filled from the attrs column by setAttr; mOpen decides whether buildPathEncrypted
	 * closes the path and mFree adds the "Free" label in buildBitmap.
	 */
	private boolean mOpen = false;
	private boolean mBasic = true;
	private boolean mRotation = false;
	private boolean mFree = false;
	private static final String ATTR_OPEN = "open";
	private static final String ATTR_CLOSE = "close";
	private static final String ATTR_BASIC = "basic";
	private static final String ATTR_COMPLEX = "complex";
	private static final String ATTR_ROTATION = "rotation";
	private static final String ATTR_FREE = "free";
	
	/**
	 * Size of the coordinate space mask points live in; buildBitmap scales it by BITMAP_SIZE /
	 * ORIG_SIZE = 30 / 10 = 3.
	 */
	public static final int ORIG_SIZE = 10;
	private static final float PATH_RECT_WITH = 1f;
	private static final float PATH_RECT_HEIGHT = 1f;
	
	
	private String mName;
	private int mId;
	private Path mPath;
	private String mCategory;
	/**
	 * Placeholder until build copies the order column from the row.
	 */
	private int mOrder = MAX_NUMBER;
	/**
	 * Registry of all loaded masks by row id; it is also the lock that guards mLoadDone and batch
	 * inserts.
	 */
	private static HashMap<Integer, MaskType> mMasks = new HashMap<Integer, MaskType>();
	private static DbLoader mLoader = new DbLoader();
	/**
	 * A row that fails to parse is only logged; the object is still built, and DbLoader registers
	 * it like any other.
	 */
	public MaskType(Cursor Ci) {
		if (!build(Ci)) {
            Log.e(TAG, "error in parsing the mask!");
        }
    }
	
	public void setOpen(boolean isopen)
	{
		mOpen = isopen;
	}
	public boolean isOpen()
	{
		return mOpen;
	}
	
	public void setBasic(boolean isbasic)
	{
		mBasic = isbasic;
	}
	public boolean isBasic()
	{
		return mBasic;
	}
	
	public void setRotation(boolean isrotation)
	{
		mRotation = isrotation;
	}
	public boolean isRotation()
	{
		return mRotation;
	}

	public void setFree(boolean isfree){
		mFree = isfree;
	}

	public boolean isFree() {
		return mFree;
	}

	public void setOrder(int order) {
		mOrder = order;
	}
	public int getOrder()
	{
		return mOrder;
	}
	public void setId(int id) {
		mId = id;
	}
	public int getId()
	{
		return mId;
	}
	public void setName(String text)
	{
		mName = text;
	}
	public String getName()
	{
		return mName;
	}
	public Bitmap getBitmap()
	{
		return buildBitmap();
	}
	public Path getPath()
	{
		return mPath;
	}
	public String getCategory() {
		return mCategory;
	}
	public void setCategory(String text) {
		mCategory = text;
	}
	
	/**
	 * Attributes must be set before the path is built, because buildPathEncrypted reads isOpen; a
	 * bad attribute stops here with no path built.
	 */
	public boolean build(Cursor Ci)
	{
		boolean ret = true;
		setId(MaskDbAccess.getRowId(Ci));
		setName(MaskDbAccess.getName(Ci));
		setCategory(MaskDbAccess.getCategory(Ci));
		setOrder(MaskDbAccess.getOrder(Ci));
		ret = setAttrs(MaskDbAccess.getAttrs(Ci));
		if (!ret){
			return false;
		}
		CharArrayBuffer buffer = MaskDbAccess.getPoints(Ci);
		// The category alone chooses the format: readable commands for "basic" and "basic1", coded
		// digits for all others.
		if (mCategory.equals("basic") ||  mCategory.equals("basic1"))
		{
			ret = buildPathBasic(buffer);
		}
		else
		{
			ret = buildPathEncrypted(buffer);
		}
		return ret;
	}
	/**
	 * Only text ending in ';' reaches addPoint, so any characters after the last ';' are not read;
	 * the path built here is never closed.
	 */
	public boolean buildPathBasic(CharArrayBuffer buffer)
	{
		int len = buffer.sizeCopied;
		int pos = 0;
		boolean ret = true;
		int i = 0;
		for (i= 0; i< len; i++)
		{
			if (buffer.data[i] == ';')
			{
				// Passing i-1 as the inclusive end drops the ';' itself, so for "3 4;" addPoint
				// gets indices 0..2, which is "3 4".
				ret = addPoint(buffer.data, pos, i-1);
				if (!ret)
				{
					return false;
				}
				pos = i+1;
			}
		}
		return true;
	}
	/**
	 * Maps each of ten punctuation characters to one decimal digit 0–9; any other character also
	 * yields 0.
	 */
	public int decrypt(char c)
	{
		int p = 0;
		if (c == ' ')
		{
			p = 0;
		}
		else if ( c == ',')
		{
			p = 1;
		}
		else if ( c == '>')
		{
			p = 2;
		}
		else if ( c == '<')
		{
			p = 3;
		}
		else if ( c == '?')
		{
			p = 4;
		}
		else if ( c == '!')
		{
			p = 5;
		}
		else if ( c == '#')
		{
			p = 6;
		}
		else if ( c == '@')
		{
			p = 7;
		}
		else if ( c == '+')
		{
			p = 8;
		}
		else if ( c == '-')
		{
			p = 9;
		}
		return p;
	}
	
	/**
	 * Every point takes exactly six characters, so a length not divisible by 6 is rejected before
	 * anything is drawn.
	 */
	public boolean buildPathEncrypted(CharArrayBuffer buffer) {
		int len = buffer.sizeCopied;
		if ((len/6)*6 != len){
			return false;
		}
		int p = len/6;
		int i = 0;
		float a, b;
		for (i=0; i<p; i++)
		{
			char c1 = buffer.data[i*6+0];
			char c2 = buffer.data[i*6+1];
			char c3 = buffer.data[i*6+2];
			char c4 = buffer.data[i*6+3];
			char c5 = buffer.data[i*6+4];
			char c6 = buffer.data[i*6+5];
			int x1 = decrypt(c1);
			int x2 = decrypt(c2);
			int x3 = decrypt(c3);
			int x4 = decrypt(c4);
			int x5 = decrypt(c5);
			int x6 = decrypt(c6);
			// Six digits form one integer whose top three digits give x and low three give y, each
			// divided by 100. For example, digits 1,2,3,4,5,6 give x = 123456, so a = 123 / 100 =
			// 1.23 and b = 456 / 100 = 4.56, with both in 0–9.99.
			int x = 100000*x1 +10000*x2+1000*x3+100*x4+10*x5+x6;
			a = (float)(x/1000)/(float)100;
			b = (float)(x%1000)/(float)100;
			// The first point starts the path; later points add straight segments to it.
			if (mPath == null)
			{
				mPath = new Path();
				mPath.moveTo(a, b);
			}
			else
			{
				mPath.lineTo(a, b);
			}
		}
		// The path is closed unless the "open" attribute was seen.
		if (!isOpen())
		{
			mPath.close();
		}
		return true;
	}
	
	private static final int BITMAP_SIZE = 30;
	private static final int MAX_NUMBER = 4096;
	/**
	 * Draws a 30×30 white stroked outline of the path with anti-aliasing. The path is drawn on a
	 * new bitmap at each call, so getBitmap never returns a cached image.
	 */
	public Bitmap buildBitmap() {
		Bitmap bm = Bitmap.createBitmap(BITMAP_SIZE, BITMAP_SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas();
		canvas.setBitmap(bm);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setARGB(255, 255, 255, 255);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		Path newPath = new Path();
		Matrix matrix = new Matrix();
		// Scales the path by 3, so a point at (10, 10) in mask space lands at the bitmap corner
		// (30, 30).
		matrix.setScale((float) BITMAP_SIZE / ORIG_SIZE, (float) BITMAP_SIZE / ORIG_SIZE);
		// a mask whose points failed to parse has no path
		if (mPath != null)
			newPath.addPath(mPath,matrix);
		canvas.drawPath(newPath, paint);

		// The white "Free" label is drawn over the outline at (2, 20).
		if (isFree()){
			paint.setTextSize(TEXT_SIZE);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(0.5f);
			canvas.drawText("Free", 2, 20, paint);
		}

		return bm;
	}
	private static final int TEXT_SIZE = 14;
	private void printError(String msg) {
		Log.e(TAG, getName() + ": " + msg);
	}
	/**
	 * Last and first points of a readable path, set only by addPoint; coded masks leave these at
	 * 0.
	 */
	private  float mCurX;
	private  float mCurY;
	private  float mFirstX;
	private  float mFirstY;
	/**
	 * Parses one space-separated command from data[start..end]. The first segment is a bare "x y"
	 * start point, and every later segment begins with "l" or "a". Returns false on a wrong token
	 * count or an unknown type, which stops buildPathBasic.
	 */
	public boolean addPoint(char [] data, int start, int end)
	{
		// A segment of zero or one character is skipped as success, so ";;" adds nothing.
		if (end <= start)
		{
			return true;
		}
		StringBuilder sb = new StringBuilder(8);
		for (int i = start; i <= end; i++)
			sb.append(data[i]);
		String stringLine = sb.toString();
		String sep[] = stringLine.split(" ");
		// No path yet means this is the start point, which also sets the value that getFirstPoint
		// returns.
		if (mPath == null)
		{
			if (sep.length != 2)
			{
				printError("error in reading first point: " + stringLine);
				return false;
			}
			mCurX = Float.valueOf(sep[0]);
			mCurY = Float.valueOf(sep[1]);
			mFirstX = mCurX;
			mFirstY = mCurY;
			mPath = new Path();
			mPath.moveTo(mCurX, mCurY);
			sep[0] = sep[1] = null;
		}
		else
		{
			String type = sep[0];
			// "l x y" draws a straight line and moves the current point.
			if (type.equals("l"))
			{
				if (sep.length != 3)
				{
					printError("error in reading 'l' points: " + stringLine);
					return false;
				}
				mCurX = Float.valueOf(sep[1]);
				mCurY = Float.valueOf(sep[2]);
				mPath.lineTo(mCurX, mCurY);
				sep[0] = sep[1] = sep[2] = null;
			}
			else if (type.equals("a"))
			{
				// "a" takes nine tokens: the type, an end point stored as the current point, four
				// oval bounds, and the start and sweep angles in degrees.
				if (sep.length != 9)
				{
					printError("error in reading 'a' points: " + stringLine);
					return false;
				}
				mCurX = Float.valueOf(sep[1]);
				mCurY = Float.valueOf(sep[2]);
				float left = Float.valueOf(sep[3]);
				float top = Float.valueOf(sep[4]);
				float width = Float.valueOf(sep[5]);
				float height = Float.valueOf(sep[6]);
				RectF oval = new RectF(left, top, width, height);
				float startAngle = Float.valueOf(sep[7]);
				float sweepAngle = Float.valueOf(sep[8]);
				mPath.arcTo(oval, startAngle, sweepAngle);
				for(int i=0; i<=8; i++)
				{
				  sep[i]=null;
				}
			}
			else
			{
				printError("unknow type in reading :" + stringLine);
				return false;
			}
		}
		return true;
	}
	/**
	 * Splits on single spaces, so doubled spaces give empty tokens, which setAttr ignores. Later
	 * tokens override earlier ones, so "open close" leaves the mask closed. The first unknown
	 * token fails the call, and flags set before it stay set.
	 */
	public boolean setAttrs(String attrs)
	{
		boolean ret = true;
		String sep[] = attrs.split(" ");
		for (String attr: sep){
			ret = setAttr(attr.trim());
			if (!ret)
			{
				return ret;
			}
		}
		return true;
	}
	/**
	 * Each known word sets one flag; "rotation" and "free" can only turn their flags on.
	 */
	public boolean setAttr(String attr)
	{
		boolean ret = true;
		if (attr.length() == 0)
		{
			return true;
		}
		if (attr.equals(ATTR_OPEN))
		{
			setOpen(true);
		}
		else if (attr.equals(ATTR_CLOSE))
		{
			setOpen(false);
		}
		else if (attr.equals(ATTR_BASIC))
		{
			setBasic(true);
		}
		else if (attr.equals(ATTR_COMPLEX))
		{
			setBasic(false);
		}
		else if (attr.equals(ATTR_ROTATION))
		{
			setRotation(true);
		}
		else if (attr.equals(ATTR_FREE)){
			setFree(true);
		}
		else
		{
			printError("unknow attr " + attr);
			return false;
		}
		return ret;
	}
	/**
	 * Builds the rectangle that has the two points as opposite corners, whatever their order. For
	 * example, (4, 1) and (2, 5) give midpoint (3, 3), dx 2 and dy 4, so the result is left 2, top
	 * 1, right 4, bottom 5.
	 */
	public RectF getRectF(float x1, float y1, float x2, float y2) {
		PointF p1 = new PointF(x1, y1);
		PointF p2 = new PointF(x2, y2);
		float midx = (p1.x+p2.x)/2;
		float midy = (p1.y+p2.y)/2;
        float dx = p1.x-p2.x;
        float dy = p1.y-p2.y;
        if (!(dx > 0))
        {
        	dx = -dx;
        }
        if (!(dy>0))
        {
        	dy = -dy;
        }
        float edgex = dx;
        float edgey = dy;
  	    float left = midx - edgex/2;
  	    float top  = midy - edgey/2;
  	    float right = midx + edgex/2;
  	    float bottom = midy + edgey/2;
  	    return new RectF(left, top, right, bottom);
	}
	/**
	 * Set only after the loader has drained the whole cursor; forceReload clears it.
	 */
	private static boolean mLoadDone = false;
	/**
	 * Returns at once. A load starts only when the registry is empty, and forceReload empties it
	 * first. The loader takes the cursor and closes it after reading rows; with no load it is
	 * closed at once. Progress arrives as handler message 0 per batch, and completion through
	 * isLoadDone.
	 */
	public static void loadAllMasks(Cursor C, boolean forceReload, Handler handler)
	{
		synchronized(mMasks) {
			if (forceReload) {
				mMasks.clear();
				// the emptied registry loads anew
				mLoadDone = false;
			}
			if (mMasks.isEmpty()){
				// A new thread is made for each load because a Thread object can be started only
				// once.
				mLoader = new DbLoader();
				mLoader.setCursor(C, handler);
				mLoader.start();
			} else
				C.close();
		}
	}
	
	/**
	 * Returns null for an unknown id, or for one whose batch has not reached the registry yet.
	 */
	public static MaskType maskOfId(int id) {
        synchronized(mMasks) {
            return mMasks.get(id);
        }
    }
	
	public static int getCount()
	{
		return mMasks.size();
	}
	/**
	 * Reads cursor rows into a private cache and moves them into the shared registry in batches,
	 * so the lock is taken once per batch rather than per row.
	 */
	private static class DbLoader extends Thread {
        
        private Cursor mCursor;
        /**
         * Batch size: a flush happens once the cache holds 32 distinct ids.
         */
        final int CACHE_SIZE = 32;
        private HashMap<Integer, MaskType> mCache = new HashMap<Integer, MaskType>();
        private Handler mHandler;
        
        public void setCursor(Cursor C, Handler handler) {
            mCursor = C;
            mHandler = handler;
        }
        
        /**
         * Copies the batch into the registry and empties the cache while holding the registry
         * lock, so readers see whole batches. The thread sleeps 10 ms while still holding the
         * lock.
         */
        public void dumpCache() {
        	
            synchronized(mMasks) {
                for (MaskType v : mCache.values()) {
                    mMasks.put(v.getId(), v);
                }
                try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
                mCache.clear();
            }
            // The handler is told after the lock is released; message 0 carries no data.
            mHandler.sendEmptyMessage(0);
        }
        
        @Override
        public void run() {
            // An empty cursor does nothing here but close: no message is sent, and load-done is
            // not set.
            if (mMasks.isEmpty() && mCursor.moveToFirst()) {
                // Reads each row into a mask; rows with a duplicate id replace the earlier one in
                // the cache.
                do {
                	MaskType v = new MaskType(mCursor);
                    mCache.put(v.getId(), v);
                    if (mCache.size() >= CACHE_SIZE) {
                        dumpCache();
                    }
                } while (mCursor.moveToNext());
                
                // This last flush always runs and always sends a message; 64 rows give three
                // messages, the last one for an empty batch.
                dumpCache();
                mCursor.close();
                setLoadDone();
            } else
                mCursor.close();
        }
        
    }
	
    public static boolean isLoadDone() {
        synchronized(mMasks) {
            return mLoadDone;
        }        
    }
    
    public static void setLoadDone() {
        synchronized(mMasks) {
            mLoadDone = true;
        }        
    }
	/**
	 * Returns new copies each time; for coded masks both points are (0, 0).
	 */
	public PointF getFirstPoint()
	{
		return new PointF(mFirstX, mFirstY);
	}
	public PointF getLastPoint()
	{
		return new PointF(mCurX, mCurY);
	}
}
