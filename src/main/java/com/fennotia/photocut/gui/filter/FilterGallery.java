/*
 * Wraps the activity's filter gallery and the layout around it, installs a filter adapter, and
 * forwards item clicks. A click marks that position selected in the adapter, refreshes the list,
 * then passes the position to the edit activity. The constructor's order matters: setup looks up
 * the views before setAdapter installs the adapter on the gallery. The visibility, animation and
 * invalidate helpers all act on the surrounding layout, not on the gallery itself.
 */
package com.fennotia.photocut.gui.filter;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.fennotia.photocut.R;
import com.fennotia.photocut.gui.edit.EditActivity;
import com.fennotia.photocut.gui.util.ClickNoScrollGallery;

public class FilterGallery {
    private ClickNoScrollGallery mGallery;
    private LinearLayout mLayout;
    private FilterAdapter mAdapter = null;
    Activity mActivity = null;

    public FilterGallery(Activity activity) {
        mActivity = activity;
        // setAdapter calls mGallery.setAdapter, so setup must run first or mGallery would still be
        // null.
        setup();
        setAdapter();
    }

    public void setup() {
        // The activity must already show a layout with both ids, or these lookups return null and
        // the listener calls below throw.
        mGallery = (ClickNoScrollGallery) getActivity().findViewById(R.id.navigator_filter_gallery);
        mLayout = (LinearLayout) getActivity().findViewById(R.id.navigator_filter_layout);
        // Selection changes are ignored; only a click acts on a filter.
        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is updated and redrawn before the activity is told, so the highlight
                // and the applied filter follow the same position.
                mAdapter.setSelected(position);
                mAdapter.notifyDataSetChanged();
                selectFilter(position);
            }

        });
    }

    public void setAdapter() {
        mAdapter = new FilterAdapter(getActivity());
        mGallery.setAdapter(mAdapter);
    }

    public FilterAdapter getAdapter() {
        return mAdapter;
    }

    public ClickNoScrollGallery getGallery() {
        return mGallery;
    }

    private Activity getActivity() {
        return mActivity;
    }

    public void bringToFront() {
        mLayout.bringToFront();
    }

    public void setVisibility(int visibility) {
        // Setting the same visibility again is skipped.
        if (mLayout.getVisibility() != visibility) {
            mLayout.setVisibility(visibility);
        }
    }

    public int getVisibility() {
        return mLayout.getVisibility();
    }

    public void invalidate() {
        mLayout.invalidate();
    }

    public void startAnimation(Animation animation) {
        mLayout.startAnimation(animation);
    }

    public void selectFilter(int pos) {
        ((EditActivity) mActivity).selectFilter(pos);
    }

    public void setPath(String path) {
        if (path == null) return;
        if (mAdapter == null) return;
        // The adapter is refreshed only when the path really changes, so setting the same path
        // twice redraws once.
        if (mAdapter.getPath() == null || !mAdapter.getPath().equals(path)) {
            mAdapter.setPath(path);
            mAdapter.notifyDataSetChanged();
            invalidate();
        }
    }
}
