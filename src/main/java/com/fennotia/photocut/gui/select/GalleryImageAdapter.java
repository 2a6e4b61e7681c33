/*
 * Adapts the photos a PhotoManager reports as selected into square Gallery cells, each showing the
 * MediaStore mini thumbnail for that photo. Position i maps to getSelected(i), and the photo's
 * record id serves both as item and as item id. getView reuses cells through a ViewHolder kept in
 * the view tag and rebinds the bitmap, crop, size and border on every call. The thumbnail is
 * fetched from the content resolver each time a cell is bound.
 */
package com.fennotia.photocut.gui.select;

import android.app.Activity;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.fennotia.photocut.R;
import com.fennotia.photocut.content.PhotoEntry;
import com.fennotia.photocut.content.PhotoManager;
import com.fennotia.photocut.gui.util.PhotoImageView;

public class GalleryImageAdapter extends BaseAdapter {

    private ViewHolder holder;
    private Activity context;
    private PhotoManager mManager;
    private PhotoImageView imageView;

    public GalleryImageAdapter(Activity context, PhotoManager manager) {
        this.context = context;
        this.mManager = manager;
    }

    @Override
    public int getCount() {
        return mManager.getSelectedCount();
    }

    @Override
    public Object getItem(int position) {
        PhotoEntry entry = mManager.getSelected(position);
        // Returns the record id boxed, so getItem and getItemId give the same number.
        return entry.getRecordId();
    }

    @Override
    public long getItemId(int position) {
        PhotoEntry entry = mManager.getSelected(position);
        return entry.getRecordId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new ViewHolder();
            // The PhotoImageView is constructed with the entry at the position it is first created
            // for. A reused view keeps that entry, and only its bitmap and layout are replaced
            // below.
            imageView = new PhotoImageView(context, mManager
                    .getSelected(position));
            convertView = (View) imageView;
            holder.imageView = imageView;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PhotoEntry entry = mManager.getSelected(position);
        holder.imageView.setImageBitmap(this.getThumbnail(entry));
        holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Fixed 100 by 100 pixel cells. With CENTER_CROP, a thumbnail that is not square is
        // cropped to fill the cell, not letterboxed.
        holder.imageView.setLayoutParams(new Gallery.LayoutParams(100, 100));
        holder.imageView.setBackgroundDrawable(this.context.getResources()
                .getDrawable(R.drawable.gallery_image_border));
        return convertView;
    }

    /**
     * Uses the record id as the MediaStore image id and asks for MINI_KIND with no decode options.
     * The call runs synchronously on the caller's thread.
     */
    public Bitmap getThumbnail(PhotoEntry entry) {
        return MediaStore.Images.Thumbnails.getThumbnail(
                this.context.getContentResolver(), entry.getRecordId(),
                MediaStore.Images.Thumbnails.MINI_KIND, null);
    }

    public Activity getActivity() {
        return context;
    }

    private static class ViewHolder {
        PhotoImageView imageView;
    }
}
