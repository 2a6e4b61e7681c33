/*
 * Drives the horizontal Gallery and its two arrow buttons, found by id in the activity's current
 * layout, over a GalleryImageAdapter of selected photos. selectedImagePosition is the shared
 * cursor. The arrows step it within 0 to count minus 1 and move the gallery there. The gallery's
 * item-selected callback writes it back and redraws the arrows. Clicking an item toggles that
 * photo's selection in SelectPhotoActivity. setPhotoManager must run before setArrowIndicators or
 * notifyDataSetChanged can be used, because both read mAdapter.
 */
package com.fennotia.photocut.gui.select;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;

import com.fennotia.photocut.R;
import com.fennotia.photocut.content.PhotoManager;
import com.fennotia.photocut.gui.util.PhotoImageView;

public class SelectGallery {

    /**
     * This activity's layout must already contain the arrow and gallery views when the constructor
     * runs.
     */
    Activity mActivity;

    private GalleryImageAdapter mAdapter = null;
    private Gallery mGallery;
    private ImageView leftArrowImageView;
    private ImageView rightArrowImageView;
    /**
     * Index of the current gallery item. It starts at 0 and follows onItemSelected.
     */
    private int selectedImagePosition = 0;

    public SelectGallery(Activity activity) {
        mActivity = activity;
        this.setup();
    }

    /**
     * findViewById needs the content view to be set first. Otherwise the lookups return null and
     * the listener calls throw.
     */
    public void setup() {
        leftArrowImageView = (ImageView) this.getActivity().findViewById(
                R.id.arrow_left_image_view);
        rightArrowImageView = (ImageView) this.getActivity().findViewById(
                R.id.arrow_right_image_view);
        mGallery = (Gallery) this.getActivity().findViewById(R.id.gallery_view);
        leftArrowImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Does nothing before an adapter is set or while it is empty.
                if (mAdapter == null || mAdapter.getCount() == 0)
                    return;
                // Stops at 0 but still calls setSelection. Passing false jumps to the item without
                // animation.
                if (selectedImagePosition > 0) {
                    selectedImagePosition--;
                }
                mGallery.setSelection(selectedImagePosition, false);
            }

        });

        rightArrowImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mAdapter == null || mAdapter.getCount() == 0)
                    return;
                // For example, with 5 items the position stops at 4.
                if (selectedImagePosition < mAdapter.getCount() - 1) {
                    selectedImagePosition++;
                }
                mGallery.setSelection(selectedImagePosition, false);
            }
        });

        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int pos, long id) {
                // Both swipes and the arrows' setSelection arrive here, so the index and the arrow
                // drawables stay in step.
                selectedImagePosition = pos;
                setArrowIndicators();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                PhotoImageView imgView = (PhotoImageView) view;
                SelectPhotoActivity act = (SelectPhotoActivity) SelectGallery.this
                        .getActivity();
                // Toggles the clicked photo's selection through its record id. This requires the
                // activity to be a SelectPhotoActivity.
                act.changeSelected((long) imgView.getRecordId());
            }
        });
    }

    /**
     * The left arrow is disabled at index 0, and the right arrow when index is at least count
     * minus 1. With 0 items, count minus 1 is -1, so both arrows show disabled.
     */
    public void setArrowIndicators() {
        if (selectedImagePosition == 0) {
            leftArrowImageView.setImageDrawable(getResources().getDrawable(
                    R.drawable.arrow_left_disabled));
        } else {
            leftArrowImageView.setImageDrawable(getResources().getDrawable(
                    R.drawable.arrow_left_enabled));
        }
        if (selectedImagePosition >= mAdapter.getCount() - 1) {
            rightArrowImageView.setImageDrawable(getResources().getDrawable(
                    R.drawable.arrow_right_disabled));
        } else {
            rightArrowImageView.setImageDrawable(getResources().getDrawable(
                    R.drawable.arrow_right_enabled));
        }
    }

    /**
     * Each call installs a fresh adapter. selectedImagePosition is not reset here.
     */
    public void setPhotoManager(PhotoManager manager) {
        mAdapter = new GalleryImageAdapter(getActivity(), manager);
        mGallery.setAdapter(mAdapter);
        setArrowIndicators();
    }

    private Activity getActivity() {
        return mActivity;
    }

    private Resources getResources() {
        return mActivity.getResources();
    }

    /**
     * Throws NullPointerException if setPhotoManager has not been called.
     */
    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
        setArrowIndicators();
    }
}
