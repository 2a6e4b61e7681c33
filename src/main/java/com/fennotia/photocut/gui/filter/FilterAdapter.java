/*
 * Builds a scrolling list in which each enabled filter is shown as a thumbnail of the same image
 * with that filter applied, and lets callers filter a full image or get a label for a list
 * position. A list position is turned into a filter code through the FilterType table. The code
 * then picks one BMFilter operation with fixed parameters. The image at mPath is decoded once,
 * downsampled to about getSize() pixels on its larger side, and cached in mBitmap until setPath is
 * called again. getView reads that cached bitmap for every row. One lazily created BMFilter, with
 * progress display off by default, serves every row and every full-image request.
 */
package com.fennotia.photocut.gui.filter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fennotia.photocut.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;

/**
 * Adapter positions are indexes into FilterType.allEnabled, not enum codes, so position 1 is
 * contrast stretch and not greyscale. Every caller of getFilterBitmap, getCodeName and
 * isCodeOriginal passes such a position.
 */
public class FilterAdapter extends BaseAdapter {

	/**
	 * Each constant's code is the previous constant's code plus one, so codes run without gaps
	 * from ORIGINAL = 0 up to LAST = 60 (GAMMA_DARK1 = 3, SEPIATONING1 = 9, CONSTRAST_STRETCH =
	 * 59). A constant inserted in the middle shifts every later code.
	 */
	private enum FilterType {
		ORIGINAL(0),
		GREYSCALE(1),
		INVERT(2),
		GAMMA_DARK1(3),
		GAMMA_DARK2(GAMMA_DARK1.code + 1),
		GAMMA_DARK3(GAMMA_DARK2.code + 1),
		GAMMA_LIGHT1(GAMMA_DARK3.code + 1),
		GAMMA_LIGHT2(GAMMA_LIGHT1.code + 1),
		GAMMA_LIGHT3(GAMMA_LIGHT2.code + 1),
		SEPIATONING1(GAMMA_LIGHT3.code + 1),
		SEPIATONING2(SEPIATONING1.code + 1),
		SEPIATONING3(SEPIATONING2.code + 1),
		SEPIATONING4(SEPIATONING3.code + 1),
		SEPIATONING5(SEPIATONING4.code + 1),
		SEPIATONING6(SEPIATONING5.code + 1),
		SEPIATONING7(SEPIATONING6.code + 1),
		SEPIATONING8(SEPIATONING7.code + 1),
		SEPIATONING9(SEPIATONING8.code + 1),
		CONTRAST1(SEPIATONING9.code + 1),
		CONTRAST2(CONTRAST1.code + 1),
		COLOR_FILTER_RED1(CONTRAST2.code + 1),
		COLOR_FILTER_RED2(COLOR_FILTER_RED1.code + 1),
		COLOR_FILTER_GREEN1(COLOR_FILTER_RED2.code + 1),
		COLOR_FILTER_GREEN2(COLOR_FILTER_GREEN1.code + 1),
		COLOR_FILTER_BLUE1(COLOR_FILTER_GREEN2.code + 1),
		COLOR_FILTER_BLUE2(COLOR_FILTER_BLUE1.code + 1),
		COLOR_FILTER_ALL1(COLOR_FILTER_BLUE2.code + 1),
		COLOR_FILTER_ALL2(COLOR_FILTER_ALL1.code + 1),
		BRIGHTNESS1(COLOR_FILTER_ALL2.code + 1),
		BRIGHTNESS2(BRIGHTNESS1.code + 1),
		GAUSSIAN_BLUR(BRIGHTNESS2.code + 1),
		SHARPEN(GAUSSIAN_BLUR.code + 1),
		MEAN_REMOVAL(SHARPEN.code + 1),
		SMOOTH(MEAN_REMOVAL.code + 1),
		EMBOSS(SMOOTH.code + 1),
		ENGRAVE(EMBOSS.code + 1),
		BOOST_RED1(ENGRAVE.code + 1),
		BOOST_RED2(BOOST_RED1.code + 1),
		BOOST_GREEN1(BOOST_RED2.code + 1),
		BOOST_GREEN2(BOOST_GREEN1.code + 1),
		BOOST_BLUE1(BOOST_GREEN2.code + 1),
		BOOST_BLUE2(BOOST_BLUE1.code + 1),
		TINT1(BOOST_BLUE2.code + 1),
		TINT2(TINT1.code + 1),
		FLEA(TINT2.code + 1),
		BLACK(FLEA.code + 1),
		SNOW(BLACK.code + 1),
		SHADING1(SNOW.code + 1),
		SHADING2(SHADING1.code + 1),
		SHADING3(SHADING2.code + 1),
		SHADING4(SHADING3.code + 1),
		SHADING5(SHADING4.code + 1),
		SHADING6(SHADING5.code + 1),
		SATURATION1(SHADING6.code + 1),
		SATURATION2(SATURATION1.code + 1),
		SATURATION3(SATURATION2.code + 1),
		HUE1(SATURATION3.code + 1),
		HUE2(HUE1.code + 1),
		HUE3(HUE2.code + 1),
		CONSTRAST_STRETCH(HUE3.code + 1),
		LAST(CONSTRAST_STRETCH.code + 1);

		/**
		 * Set once by the constructor. It equals the constant's ordinal only because the chain
		 * above starts at 0 and steps by 1.
		 */
		private int code;
		FilterType(int c) {
			code = c;
		}
		public int getCode() {
			return code;
		}

		/**
		 * Converts a list position into a filter code. A position below zero or not below the
		 * number of enabled filters gives -1, which matches no FilterType code, so getFilterBitmap
		 * returns its source unchanged and getCodeName returns "".
		 */
		public static int enabledNum2Code(int num) {
			checkEnabled();
			if (num >= allHash.size() || num < 0) {
				return -1;
			}
			return allHash.get(num);
		}
		/**
		 * Keys run 0 to allEnabled.length - 1 and hold list positions; values are filter codes.
		 * Stays null until checkEnabled first runs.
		 */
		private static HashMap<Integer, Integer> allHash;
		/**
		 * Equals the length of allEnabled, currently 45. getCount uses it, so it is the number of
		 * rows in the list.
		 */
		public static int totalEnabled() {
			checkEnabled();
			return allHash.size();
		}
		// filter codes offered in the list, in display order
		private static int[] allEnabled
				= new int[]{
				ORIGINAL.code,
				CONSTRAST_STRETCH.code,
				GREYSCALE.code,
				INVERT.code,
				GAMMA_DARK1.code,
				GAMMA_DARK2.code,
				GAMMA_LIGHT1.code,
				GAMMA_LIGHT2.code,
				GAUSSIAN_BLUR.code,
				SEPIATONING1.code,
				SEPIATONING2.code,
				SEPIATONING3.code,
				SEPIATONING4.code,
				SEPIATONING5.code,
				SEPIATONING6.code,
				SEPIATONING7.code,
				SEPIATONING8.code,
				SEPIATONING9.code,
				CONTRAST1.code,
				CONTRAST2.code,
				BRIGHTNESS1.code,
				BRIGHTNESS2.code,
				SHARPEN.code,
				MEAN_REMOVAL.code,
				SMOOTH.code,
				EMBOSS.code,
				ENGRAVE.code,
				TINT1.code,
				TINT2.code,
				FLEA.code,
				BLACK.code,
				SNOW.code,
				SHADING1.code,
				SHADING3.code,
				SHADING5.code,
				SATURATION1.code,
				SATURATION2.code,
				HUE1.code,
				HUE2.code,
				COLOR_FILTER_RED1.code,
				COLOR_FILTER_GREEN1.code,
				COLOR_FILTER_BLUE1.code,
				BOOST_RED1.code,
				BOOST_GREEN1.code,
				BOOST_BLUE1.code
		};
		// maps list position to filter code
		private static void checkEnabled() {
			// The map is built only on the first call and reused after that. Each id is the map
			// size before the put, so keys come out as 0, 1, 2 and so on. A code listed twice in
			// allEnabled would take two positions.
			if (allHash == null) {
				allHash = new HashMap<>();
				for (int en : allEnabled) {
					int id = allHash.size();
					allHash.put(id, en);
				}
			}
		}
	};

	/**
	 * Each gamma variant passes its single factor as all three channel arguments to
	 * BMFilter.gamma. The DARK values are below 1 and the LIGHT values are above 1.
	 */
	private static final double GAMMA_DARK1_FACTOR = 0.8;
	private static final double GAMMA_LIGHT1_FACTOR = 1.2;
	private static final double GAMMA_DARK2_FACTOR = 0.6;
	private static final double GAMMA_LIGHT2_FACTOR = 1.4;
	private static final double GAMMA_DARK3_FACTOR = 0.4;
	private static final double GAMMA_LIGHT3_FACTOR = 1.6;

	/**
	 * Passed straight to BMFilter.contrast; CONTRAST1 uses 100 and CONTRAST2 uses 50.
	 */
	private static final double CONTRAST_FACTOR1 = 100;
	private static final double CONTRAST_FACTOR2 = 50;

	/**
	 * Signed offsets for BMFilter.brightness: BRIGHTNESS1 gets +50 and BRIGHTNESS2 gets -50.
	 */
	private static final int BRIGHTNESS_FACTOR1 = 50;
	private static final int BRIGHTNESS_FACTOR2 = -50;

	/**
	 * A single-channel colour filter sends one of these factors to its own channel and 0 to the
	 * other two.
	 */
	private static final double COLOR_FILTER_FACTOR1 = 1.0;
	private static final double COLOR_FILTER_FACTOR2 = 0.5;

	/**
	 * The ALL variants send the same factor to all three channels.
	 */
	private static final double COLOR_FILTER_ALL_FACTOR1 = 0.8;
	private static final double COLOR_FILTER_ALL_FACTOR2 = 1.2;

	/**
	 * Row i holds the three int arguments for SEPIATONING(i+1), so SEPIATONING1 passes 125, 60, 0.
	 * The table needs nine rows because getFilterBitmap indexes rows 0 to 8.
	 */
	private static int[][] SEPIATONING = new int[][]{
		{125, 60, 00},
		{80, 0, 00},
		{102, 80, 65},
		{0, 125, 60},
		{0, 125, 0},
		{35, 40, 65},
		{60, 0, 125},
		{0, 0, 80},
		{0, 60, 60}
	};

	/**
	 * Second argument of BMFilter.boost; the first argument picks the channel variant.
	 */
	private static final double BOOST_FACTOR1 = 0.5;
	private static final double BOOST_FACTOR2 = 1.0;

	private static final int TINT_FACTOR1 = 45;
	private static final int TINT_FACTOR2 = 135;

	/**
	 * Packed 32-bit colour ints with an 0xff top byte, passed as given to BMFilter.shading.
	 */
	private static final int SHADING_FACTOR1 = 0xff87ceeb;
	private static final int SHADING_FACTOR2 = 0xffee82ee;
	private static final int SHADING_FACTOR3 = 0xff9acd32;
	private static final int SHADING_FACTOR4 = 0xffffc0cb;
	private static final int SHADING_FACTOR5 = 0xffff8c00;
	private static final int SHADING_FACTOR6 = 0xff48d1cc;

	/**
	 * The SATURATION and HUE variants pass 1, 3 or 9 as the only extra argument to
	 * BMFilter.saturation or BMFilter.hue.
	 */
	private static final int SATURATION_FACTOR1 = 1;
	private static final int SATURATION_FACTOR2 = 3;
	private static final int SATURATION_FACTOR3 = 9;

	private static final int HUE_FACTOR1 = 1;
	private static final int HUE_FACTOR2 = 3;
	private static final int HUE_FACTOR3 = 9;

	/**
	 * Default target size in pixels for the larger side of the decoded thumbnail source.
	 */
	private final int BITMAP_SMALL_SIZE = 64;
	private final int BITMAP_MAX_SIZE = 2048;

    /**
     * Decoded and downsampled copy of the image at mPath. It is null until the first successful
     * decode and is cleared by setPath.
     */
    private Bitmap mBitmap;
    private final LayoutInflater mInflater;
    private Activity mActivity;
	private BMFilter mFilter;
	/**
	 * Position of the highlighted row. Positions start at 0, so -1 highlights no row.
	 */
	private int mSelected = -1;
    private String mPath;
	/**
	 * A value of -1 falls back to BITMAP_SMALL_SIZE in getSize.
	 */
	private int mSize = BITMAP_SMALL_SIZE;

	public FilterAdapter(Activity context) {
		mActivity = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Only -1 is mapped to the default; any other value is returned as given and is used by
	 * readImage as the divisor of the image dimensions.
	 */
	public int getSize() {
		return mSize == -1 ? BITMAP_SMALL_SIZE : mSize;
	}
	public void setSize(int size) {
		this.mSize = size;
	}

	/**
	 * Clearing the cache makes the next getView decode the new file rather than keep showing the
	 * previous image.
	 */
	public void setPath(String path) {
		this.mPath = path;
        this.mBitmap = null;
	}

	public String getPath() {
		return mPath;
	}

	/**
	 * Goes through getFilter, so it creates the shared BMFilter if none exists yet.
	 */
	public void enableShowProgress() {
		getFilter().setShowProgress(true);
	}

	public void disableShowProgress() {
		getFilter().setShowProgress(false);
	}

    /**
     * Decodes in two passes: a bounds-only pass to learn the dimensions, then a real decode with a
     * sample size. With a size of 64, a 3000x2000 image gives max(3000/64, 2000/64) = max(46, 31)
     * = 46. An image smaller than 64 on both sides gives 0, which is raised to 1.
     */
    private Bitmap readImage() {
        Bitmap bitmap = null;
		// With no path, it returns null without touching the file system.
		if (this.mPath == null)
			return bitmap;
		int MAX = getSize();

		BitmapFactory.Options options;
    	try {
    		options = new BitmapFactory.Options();
			// With inJustDecodeBounds set, the decoder fills outWidth and outHeight without
			// allocating pixels, and the bitmap it returns is null.
			options.inJustDecodeBounds = true;
			bitmap = readImage(mPath, options);

			// downsample so the larger side is about the thumbnail size
			int maxDimension = Math.max(options.outWidth / MAX,
					options.outHeight / MAX);
			int bs = maxDimension;
			// Integer division rounds down, so any image under MAX pixels on both sides yields 0
			// here. Raising it to 1 means no downsampling.
			if (bs < 1)    bs = 1;

			// A fresh Options object, so inJustDecodeBounds from the first pass is not carried
			// into the real decode.
			options = new BitmapFactory.Options();
			if (bs != 1)
				options.inSampleSize = bs;

			bitmap = readImage(mPath, options);
    	} catch (FileNotFoundException fe) {
		} catch (Exception e) {
		} catch (OutOfMemoryError oe) {
		}
        // Null when the path is null, the file is missing, the data cannot be decoded, or the
        // decode throws an exception or runs out of memory, because every failure above is caught
        // without rethrowing.
        return bitmap;
    }

    /**
     * Checks that the file can be opened, then decodes it with the given options. A missing file
     * surfaces as FileNotFoundException, which the caller catches.
     */
    private Bitmap readImage(String file, BitmapFactory.Options options)
    		throws FileNotFoundException, Exception {
    	Bitmap bitmap = null;

		try {
			// opening the file makes a missing file fail with FileNotFoundException
			new FileInputStream(file).close();

			// BitmapFactory.decodeFile returns null rather than throwing when the file's data is
			// not a decodable image.
			bitmap = BitmapFactory.decodeFile(file, options);
		} catch (FileNotFoundException fnfe) {
			throw fnfe;
		}

    	return bitmap;
    }

    /**
     * Lazily decodes and caches the source image. When readImage returns null, the cache stays
     * null, so the next call tries the decode again.
     */
    private Bitmap getBitmap() {
        if (this.mBitmap != null)
            return this.mBitmap;
        this.mBitmap = readImage();
        return this.mBitmap;
    }

    public Activity getActivity() {
    	return mActivity;
    }

    /**
     * One filter instance is created with the activity and progress display off. It is shared by
     * the thumbnails and by replaceFilterBitmap until the adapter goes away.
     */
    private BMFilter getFilter() {
    	if (mFilter == null) {
    		mFilter = new BMFilter(mActivity);
    		mFilter.setShowProgress(false);
    	}
    	return mFilter;
    }

	@Override
	public int getCount() {
		// One row per entry in allEnabled.
		return FilterType.totalEnabled();
	}

	@Override
	public Object getItem(int position) {
		// The item is the position itself, boxed as an Integer.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setSelected(int sel) {
		mSelected = sel;
	}

	/**
	 * The row layout must be a LinearLayout whose first child is a LinearLayout, whose own first
	 * child is an ImageView. A different structure in view_filter_wrapper makes these casts throw
	 * ClassCastException.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout ll;
        if (convertView == null) {
            ll = (LinearLayout) this.mInflater.inflate(
            	R.layout.view_filter_wrapper, null);
		} else {
            ll = (LinearLayout) convertView;
        }
        final LinearLayout wll = (LinearLayout) ll.getChildAt(0);
        final ImageView img = (ImageView) wll.getChildAt(0);
        Drawable imgDr = img.getDrawable();
        if (imgDr != null && imgDr instanceof BitmapDrawable) {
	        BitmapDrawable bDr = (BitmapDrawable) imgDr;
	        bDr.getBitmap();
        }

        // When there is no path or the image cannot be decoded, the view is returned without
        // changing its image or background.
        if (mPath != null && getBitmap() != null) {
            // Compares the raw list position with mSelected, so setSelected must be given a
            // position, not a filter code.
            if (position == mSelected) {
                ll.setBackgroundDrawable(mActivity.getResources()
                		.getDrawable(R.drawable.blue_button));
            } else {
            	ll.setBackgroundDrawable(null);
            }
            // An OutOfMemoryError while filtering is swallowed, and the row keeps whatever image
            // its ImageView already had.
            try {
	            // Each call filters the shared cached bitmap again for this row's position. For
	            // position 0 (original), it gets back the cached bitmap object itself.
	            Bitmap bmFiltered = getFilterBitmap(getBitmap(), position, true);
	            img.setImageBitmap(bmFiltered);
            } catch (OutOfMemoryError oEr) {
            }
        }
        return ll;
	}

	/**
	 * Uses the same position-to-filter mapping as the list, but passes create as false and
	 * discards the returned bitmap. An OutOfMemoryError is swallowed.
	 */
	public void replaceFilterBitmap(Bitmap src, int num) {
		try {
			getFilterBitmap(src, num, false);
		} catch (OutOfMemoryError oEr) {
		}
	}

	/**
	 * True only for the position that maps to ORIGINAL, which is 0 now. An out-of-range position
	 * gives -1 and so false.
	 */
	public static boolean isCodeOriginal(int num) {
		int code = FilterType.enabledNum2Code(num);
		return code == FilterType.ORIGINAL.getCode();
	}

	/**
	 * num is a list position. It is converted to a code and dispatched to the matching BMFilter
	 * call with this class's fixed factors. Any code with no branch, including -1 and LAST,
	 * returns src unchanged. A filter shows in the list only when its code is in allEnabled; a
	 * branch here alone does not add it.
	 */
	public Bitmap getFilterBitmap(Bitmap src, int num, boolean create) {
		int code = FilterType.enabledNum2Code(num);
		Bitmap bm = src;
		// For the original entry, bm keeps the src reference.
		if (code == FilterType.ORIGINAL.getCode()) {
			// original: returned unchanged
		} else if (code == FilterType.GREYSCALE.getCode()) {
			bm = getFilter().greyScale(src, create);
		} else if (code == FilterType.INVERT.getCode()) {
			bm = getFilter().invert(src, create);
		} else if (code == FilterType.GAMMA_DARK1.getCode()) {
			bm = getFilter().gamma(src, create,
				GAMMA_DARK1_FACTOR, GAMMA_DARK1_FACTOR, GAMMA_DARK1_FACTOR);
		} else if (code == FilterType.GAMMA_LIGHT1.getCode()) {
			bm = getFilter().gamma(src, create,
				GAMMA_LIGHT1_FACTOR, GAMMA_LIGHT1_FACTOR, GAMMA_LIGHT1_FACTOR);

		} else if (code == FilterType.GAMMA_DARK2.getCode()) {
			bm = getFilter().gamma(src, create,
				GAMMA_DARK2_FACTOR, GAMMA_DARK2_FACTOR,
					GAMMA_DARK2_FACTOR);
		} else if (code == FilterType.GAMMA_LIGHT2.getCode()) {
			bm = getFilter().gamma(src, create,
				GAMMA_LIGHT2_FACTOR, GAMMA_LIGHT2_FACTOR,
					GAMMA_LIGHT2_FACTOR);
		
		} else if (code == FilterType.GAMMA_DARK3.getCode()) {
			bm = getFilter().gamma(src, create,
				GAMMA_DARK3_FACTOR, GAMMA_DARK3_FACTOR, GAMMA_DARK3_FACTOR);
		} else if (code == FilterType.GAMMA_LIGHT3.getCode()) {
			bm = getFilter().gamma(src, create,
				GAMMA_LIGHT3_FACTOR, GAMMA_LIGHT3_FACTOR, GAMMA_LIGHT3_FACTOR);
		
		} else if (code == FilterType.COLOR_FILTER_RED1.getCode()) {
			bm = getFilter().colorFilter(src, create,
				COLOR_FILTER_FACTOR1, 0, 0);
		} else if (code == FilterType.COLOR_FILTER_RED2.getCode()) {
			bm = getFilter().colorFilter(src, create,
				COLOR_FILTER_FACTOR2, 0, 0);

		} else if (code == FilterType.COLOR_FILTER_GREEN1.getCode()) {
			bm = getFilter().colorFilter(src, create,
				0, COLOR_FILTER_FACTOR1, 0);
		} else if (code == FilterType.COLOR_FILTER_GREEN2.getCode()) {
			bm = getFilter().colorFilter(src, create,
				0, COLOR_FILTER_FACTOR2, 0);

		} else if (code == FilterType.COLOR_FILTER_BLUE1.getCode()) {
			bm = getFilter().colorFilter(src, create,
				0, 0, COLOR_FILTER_FACTOR1);
		} else if (code == FilterType.COLOR_FILTER_BLUE2.getCode()) {
			bm = getFilter().colorFilter(src, create,
				0, 0, COLOR_FILTER_FACTOR2);
		
		} else if (code == FilterType.COLOR_FILTER_ALL1.getCode()) {
			bm = getFilter().colorFilter(src, create,
				COLOR_FILTER_ALL_FACTOR1, COLOR_FILTER_ALL_FACTOR1,
					COLOR_FILTER_ALL_FACTOR1);
		} else if (code == FilterType.COLOR_FILTER_ALL2.getCode()) {
			bm = getFilter().colorFilter(src, create,
				COLOR_FILTER_ALL_FACTOR2, COLOR_FILTER_ALL_FACTOR2,
					COLOR_FILTER_ALL_FACTOR2);
		
		} else if (code == FilterType.SEPIATONING1.getCode()) {
			// ind picks the row of SEPIATONING, and its three values become the three int
			// arguments. SEPIATONING1 uses row 0, and so on up to SEPIATONING9 with row 8.
			int ind = 0;
			bm = getFilter().sepiaToning(src, create,
				SEPIATONING[ind][0], SEPIATONING[ind][1], SEPIATONING[ind][2]);
		} else if (code == FilterType.SEPIATONING2.getCode()) {
			int ind = 1;
			bm = getFilter().sepiaToning(src, create,
				SEPIATONING[ind][0], SEPIATONING[ind][1], SEPIATONING[ind][2]);
		} else if (code == FilterType.SEPIATONING3.getCode()) {
			int ind = 2;
			bm = getFilter().sepiaToning(src, create,
				SEPIATONING[ind][0], SEPIATONING[ind][1], SEPIATONING[ind][2]);
		} else if (code == FilterType.SEPIATONING4.getCode()) {
			int ind = 3;
			bm = getFilter().sepiaToning(src, create,
				SEPIATONING[ind][0], SEPIATONING[ind][1], SEPIATONING[ind][2]);
		} else if (code == FilterType.SEPIATONING5.getCode()) {
			int ind = 4;
			bm = getFilter().sepiaToning(src, create,
				SEPIATONING[ind][0], SEPIATONING[ind][1], SEPIATONING[ind][2]);
		} else if (code == FilterType.SEPIATONING6.getCode()) {
			int ind = 5;
			bm = getFilter().sepiaToning(src, create,
				SEPIATONING[ind][0], SEPIATONING[ind][1], SEPIATONING[ind][2]);
		} else if (code == FilterType.SEPIATONING7.getCode()) {
			int ind = 6;
			bm = getFilter().sepiaToning(src, create,
				SEPIATONING[ind][0], SEPIATONING[ind][1], SEPIATONING[ind][2]);
		} else if (code == FilterType.SEPIATONING8.getCode()) {
			int ind = 7;
			bm = getFilter().sepiaToning(src, create,
				SEPIATONING[ind][0], SEPIATONING[ind][1], SEPIATONING[ind][2]);
		} else if (code == FilterType.SEPIATONING9.getCode()) {
			int ind = 8;
			bm = getFilter().sepiaToning(src, create,
				SEPIATONING[ind][0], SEPIATONING[ind][1], SEPIATONING[ind][2]);
		
		} else if (code == FilterType.CONTRAST1.getCode()) {
			bm = getFilter().contrast(src, create,
				CONTRAST_FACTOR1);
		} else if (code == FilterType.CONTRAST2.getCode()) {
			bm = getFilter().contrast(src, create,
				CONTRAST_FACTOR2);
		
		} else if (code == FilterType.BRIGHTNESS1.getCode()) {
			bm = getFilter().brightness(src, create,
				BRIGHTNESS_FACTOR1);
		} else if (code == FilterType.BRIGHTNESS2.getCode()) {
			bm = getFilter().brightness(src, create,
				BRIGHTNESS_FACTOR2);
		
		} else if (code == FilterType.GAUSSIAN_BLUR.getCode()) {
			bm = getFilter().gaussianBlur(src, create);
		} else if (code == FilterType.SHARPEN.getCode()) {
			bm = getFilter().sharpen(src, create);
		} else if (code == FilterType.MEAN_REMOVAL.getCode()) {
			bm = getFilter().meanRemoval(src, create);
		} else if (code == FilterType.SMOOTH.getCode()) {
			bm = getFilter().smooth(src, create);
		} else if (code == FilterType.EMBOSS.getCode()) {
			bm = getFilter().emboss(src, create);
		} else if (code == FilterType.ENGRAVE.getCode()) {
			bm = getFilter().engrave(src, create);
		} else if (code == FilterType.BOOST_RED1.getCode()) {	
			// The first boost argument is 1 for the RED variants, 2 for GREEN and 3 for BLUE. The
			// second argument picks factor 0.5 or 1.0.
			bm = getFilter().boost(src, create,
					1, BOOST_FACTOR1);
		} else if (code == FilterType.BOOST_RED2.getCode()) {	
			bm = getFilter().boost(src, create,
					1, BOOST_FACTOR2);

		} else if (code == FilterType.BOOST_GREEN1.getCode()) {	
			bm = getFilter().boost(src, create,
					2, BOOST_FACTOR1);
		} else if (code == FilterType.BOOST_GREEN2.getCode()) {	
			bm = getFilter().boost(src, create,
					2, BOOST_FACTOR2);

		} else if (code == FilterType.BOOST_BLUE1.getCode()) {	
			bm = getFilter().boost(src, create,
					3, BOOST_FACTOR1);
		} else if (code == FilterType.BOOST_BLUE2.getCode()) {	
			bm = getFilter().boost(src, create,
					3, BOOST_FACTOR2);

		} else if (code == FilterType.TINT1.getCode()) {	
			bm = getFilter().tint(src, create,	TINT_FACTOR1);
		} else if (code == FilterType.TINT2.getCode()) {	
			bm = getFilter().tint(src, create,	TINT_FACTOR2);

		} else if (code == FilterType.FLEA.getCode()) {	
			bm = getFilter().flea(src, create);
		} else if (code == FilterType.BLACK.getCode()) {	
			bm = getFilter().black(src, create);
		} else if (code == FilterType.SNOW.getCode()) {	
			bm = getFilter().snow(src, create);

		} else if (code == FilterType.SHADING1.getCode()) {	
			// Each SHADING variant passes its own packed colour constant as the only extra
			// argument.
			bm = getFilter().shading(src, create,	SHADING_FACTOR1);
		} else if (code == FilterType.SHADING2.getCode()) {	
			bm = getFilter().shading(src, create,	SHADING_FACTOR2);
		} else if (code == FilterType.SHADING3.getCode()) {	
			bm = getFilter().shading(src, create,	SHADING_FACTOR3);
		} else if (code == FilterType.SHADING4.getCode()) {	
			bm = getFilter().shading(src, create,	SHADING_FACTOR4);
		} else if (code == FilterType.SHADING5.getCode()) {	
			bm = getFilter().shading(src, create,	SHADING_FACTOR5);
		} else if (code == FilterType.SHADING6.getCode()) {	
			bm = getFilter().shading(src, create,	SHADING_FACTOR6);
		
		} else if (code == FilterType.SATURATION1.getCode()) {
			bm = getFilter().saturation(src, create,	SATURATION_FACTOR1);
		} else if (code == FilterType.SATURATION2.getCode()) {
			bm = getFilter().saturation(src, create,	SATURATION_FACTOR2);
		} else if (code == FilterType.SATURATION3.getCode()) {
			bm = getFilter().saturation(src, create,	SATURATION_FACTOR3);

		} else if (code == FilterType.HUE1.getCode()) {
			bm = getFilter().hue(src, create,	HUE_FACTOR1);
		} else if (code == FilterType.HUE2.getCode()) {
			bm = getFilter().hue(src, create,	HUE_FACTOR2);
		} else if (code == FilterType.HUE3.getCode()) {
			bm = getFilter().hue(src, create,	HUE_FACTOR3);

		} else if (code == FilterType.CONSTRAST_STRETCH.getCode()) {
			// Takes no extra parameters, unlike most other branches.
			bm = getFilter().contrast_stretch(src, create);
		}
		return bm;
	}

	/**
	 * Same position-to-code mapping as getFilterBitmap, so position 1 gives code 59 and returns
	 * "contrast stretch". Variants of one filter share a label, for example every sepia variant
	 * returns "sepia toning", so labels do not identify a position uniquely.
	 */
	public static String getCodeName(int num) {
		int code = FilterType.enabledNum2Code(num);
		// Stays empty for an out-of-range position or any code without a branch, such as LAST.
		String ret = "";
		if (code == FilterType.ORIGINAL.getCode()) {
			ret = "original";
		} else if (code == FilterType.GREYSCALE.getCode()) {
			ret = "grey scale";
		} else if (code == FilterType.INVERT.getCode()) {
			ret = "inversion";
		} else if (code == FilterType.GAMMA_DARK1.getCode()) {
			ret = "gamma dark";
		} else if (code == FilterType.GAMMA_LIGHT1.getCode()) {
			ret = "gamma light";
		} else if (code == FilterType.GAMMA_DARK2.getCode()) {
			ret = "gamma dark";
		} else if (code == FilterType.GAMMA_LIGHT2.getCode()) {
			ret = "gamma light";
		} else if (code == FilterType.GAMMA_DARK3.getCode()) {
			ret = "gamma dark";
		} else if (code == FilterType.GAMMA_LIGHT3.getCode()) {
			ret = "gamma light";
		} else if (code == FilterType.COLOR_FILTER_RED1.getCode()) {
			ret = "filter red";
		} else if (code == FilterType.COLOR_FILTER_RED2.getCode()) {
			ret = "filter red";
		} else if (code == FilterType.COLOR_FILTER_GREEN1.getCode()) {
			ret = "color green";
		} else if (code == FilterType.COLOR_FILTER_GREEN2.getCode()) {
			ret = "color green";
		} else if (code == FilterType.COLOR_FILTER_BLUE1.getCode()) {
			ret = "color blue";
		} else if (code == FilterType.COLOR_FILTER_BLUE2.getCode()) {
			ret = "color blue";
		} else if (code == FilterType.COLOR_FILTER_ALL1.getCode()) {
			ret = "color filter";
		} else if (code == FilterType.COLOR_FILTER_ALL2.getCode()) {
			ret = "color filter";
		} else if (code == FilterType.SEPIATONING1.getCode()) {
			ret = "sepia toning";
		} else if (code == FilterType.SEPIATONING2.getCode()) {
			ret = "sepia toning";
		} else if (code == FilterType.SEPIATONING3.getCode()) {
			ret = "sepia toning";
		} else if (code == FilterType.SEPIATONING4.getCode()) {
			ret = "sepia toning";
		} else if (code == FilterType.SEPIATONING5.getCode()) {
			ret = "sepia toning";
		} else if (code == FilterType.SEPIATONING6.getCode()) {
			ret = "sepia toning";
		} else if (code == FilterType.SEPIATONING7.getCode()) {
			ret = "sepia toning";
		} else if (code == FilterType.SEPIATONING8.getCode()) {
			ret = "sepia toning";
		} else if (code == FilterType.SEPIATONING9.getCode()) {
			ret = "sepia toning";
		
		} else if (code == FilterType.CONTRAST1.getCode()) {
			ret = "contrast";
		} else if (code == FilterType.CONTRAST2.getCode()) {
			ret = "contrast";
		} else if (code == FilterType.BRIGHTNESS1.getCode()) {
			ret = "brightness";
		} else if (code == FilterType.BRIGHTNESS2.getCode()) {
			ret = "brightness";
		} else if (code == FilterType.GAUSSIAN_BLUR.getCode()) {
			ret = "gaussian blur";
		
		} else if (code == FilterType.SHARPEN.getCode()) {
			ret = "sharpen";
		} else if (code == FilterType.MEAN_REMOVAL.getCode()) {
			ret = "mean removal";
		} else if (code == FilterType.SMOOTH.getCode()) {
			ret = "smooth";
		} else if (code == FilterType.EMBOSS.getCode()) {
			ret = "emboss";
		} else if (code == FilterType.ENGRAVE.getCode()) {
			ret = "engrave";
		
		} else if (code == FilterType.BOOST_RED1.getCode()) {
			ret = "boost";
		} else if (code == FilterType.BOOST_RED2.getCode()) {
			ret = "boost";
		} else if (code == FilterType.BOOST_GREEN1.getCode()) {
			ret = "boost green";
		} else if (code == FilterType.BOOST_GREEN2.getCode()) {
			ret = "boost green";
		} else if (code == FilterType.BOOST_BLUE1.getCode()) {
			ret = "boost blue";
		} else if (code == FilterType.BOOST_BLUE2.getCode()) {
			ret = "boost blue";
		
		} else if (code == FilterType.TINT1.getCode()) {
			ret = "tint";
		} else if (code == FilterType.TINT2.getCode()) {
			ret = "tint";
		
		} else if (code == FilterType.FLEA.getCode()) {
			ret = "flea";
		} else if (code == FilterType.BLACK.getCode()) {
			ret = "black noise";
		} else if (code == FilterType.SNOW.getCode()) {
			ret = "snow noise";

		} else if (code == FilterType.SHADING1.getCode()) {
			ret = "shading";
		} else if (code == FilterType.SHADING2.getCode()) {
			ret = "shading";
		} else if (code == FilterType.SHADING3.getCode()) {
			ret = "shading";
		} else if (code == FilterType.SHADING4.getCode()) {
			ret = "shading";
		} else if (code == FilterType.SHADING5.getCode()) {
			ret = "shading";
		} else if (code == FilterType.SHADING6.getCode()) {
			ret = "shading";
		
		} else if (code == FilterType.SATURATION1.getCode()) {
			ret = "saturation";
		} else if (code == FilterType.SATURATION2.getCode()) {
			ret = "saturation";
		} else if (code == FilterType.SATURATION3.getCode()) {
			ret = "saturation";

		} else if (code == FilterType.HUE1.getCode()) {
			ret = "hue";
		} else if (code == FilterType.HUE2.getCode()) {
			ret = "hue";
		} else if (code == FilterType.HUE3.getCode()) {
			ret = "hue";

		} else if (code == FilterType.CONSTRAST_STRETCH.getCode()) {
			ret = "contrast stretch";
		}
		// Returns plain, untranslated text built into the class rather than a resource lookup.
		return ret;
	}
}
