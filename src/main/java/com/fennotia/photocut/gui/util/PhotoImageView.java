/*
 * An ImageView built in code with no attribute set that holds the PhotoEntry it was created for
 * and returns that entry's record id cast to int.
 */
package com.fennotia.photocut.gui.util;

import android.content.Context;
import android.widget.ImageView;

import com.fennotia.photocut.content.PhotoEntry;

public class PhotoImageView extends ImageView {

    Context mContext;
    PhotoEntry mPhotoEntry;

    public PhotoImageView(Context context, PhotoEntry photoEntry) {
        super(context, null);
        mContext = context;
        mPhotoEntry = photoEntry;
    }

    public int getRecordId() {
        return (int) mPhotoEntry.getRecordId();
    }
}
