package com.fennotia.photocut.gui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * After the superclass handles a single tap, onDown is run with the same event. The superclass
 * result is still returned.
 */
public class ClickNoScrollGallery extends Gallery {

	public ClickNoScrollGallery(Context context) {
		super(context, null);
	}
	
	public ClickNoScrollGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    @Override
    public boolean onSingleTapUp(MotionEvent event)
    {
        boolean result = super.onSingleTapUp(event);
        // Feed the tap back as a fresh touch-down after handling the click
        onDown(event);
        return result;
    }

}
