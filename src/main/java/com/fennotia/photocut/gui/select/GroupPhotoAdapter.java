/*
 * Builds one list row per PhotoGroup by inflating view_thumbnail_item and filling its
 * ThumbnailRowLayout. The row gets the screen width, the manager's selected set and the group.
 * Every image in the row gets a click listener that toggles that photo's selection in the owning
 * SelectPhotoActivity. getItemId reports 0 for every position.
 */
package com.fennotia.photocut.gui.select;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.fennotia.photocut.R;
import com.fennotia.photocut.content.PhotoGroup;
import com.fennotia.photocut.content.PhotoManager;
import com.fennotia.photocut.gui.util.AbstractGroupPhotoAdapter;
import com.fennotia.photocut.gui.util.PhotoImageView;
import com.fennotia.photocut.gui.util.ThumbnailRowLayout;

public class GroupPhotoAdapter extends AbstractGroupPhotoAdapter {

    public GroupPhotoAdapter(Activity activity, PhotoManager manager) {
        super(activity, manager);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getNewChildView(PhotoGroup group) {
        // The row is inflated with no parent, then passed through updateView so new rows and
        // updated rows are filled the same way.
        LinearLayout viewLayout = (LinearLayout) this.getActivity()
                .getLayoutInflater().inflate(R.layout.view_thumbnail_item, null);
        return this.updateView(viewLayout, group);
    }

    @Override
    public LinearLayout updateView(View view, PhotoGroup group) {
        LinearLayout viewLayout = (LinearLayout) view;
        ThumbnailRowLayout rowLayout = (ThumbnailRowLayout) viewLayout
                .findViewById(R.id.thumbnail_row_layout);
        // The row is sized to the full width of the default display, in pixels.
        rowLayout.setWidth(this.getActivity().getWindowManager()
                .getDefaultDisplay().getWidth());
        rowLayout.setSelected(this.getPhotoManager().getSelectedHash());
        rowLayout.setPhotoGroup(group);
        int count = rowLayout.getChildCount();
        // Listeners are attached anew on each update, so each call replaces the handler on every
        // image the row holds.
        for (int i = 0; i < count; i++) {
            PhotoImageView img = rowLayout.getImageView(i);
            img.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PhotoImageView imgView = (PhotoImageView) v;
                    // The cast requires the adapter's activity to be a SelectPhotoActivity. Any
                    // other activity throws ClassCastException on click.
                    SelectPhotoActivity act = (SelectPhotoActivity) GroupPhotoAdapter.this
                            .getActivity();
                    // The record id is cast to long and autoboxed to the Long that changeSelected
                    // expects.
                    act.changeSelected((long) imgView.getRecordId());
                }
            });
        }
        return viewLayout;
    }
}
