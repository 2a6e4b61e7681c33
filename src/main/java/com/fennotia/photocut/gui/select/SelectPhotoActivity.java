/*
 * Lets the user pick photos from the media store through two views, a list of thumbnail rows and a
 * gallery. Each view is fed by its own PhotoManager over its own cursor, and both managers share
 * one set of selected record ids. changeSelected toggles an id in that set, refreshes both
 * managers and views, and writes the change to SELECTED_PHOTOS_URI. A content observer on the
 * photos URI posts to mHandler, which rebuilds both views with fresh cursors and closes the old
 * ones. onDestroy removes the observer and closes both cursors.
 */
package com.fennotia.photocut.gui.select;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import com.fennotia.photocut.R;
import com.fennotia.photocut.content.PhotoCutProvider;
import com.fennotia.photocut.content.PhotoManager;
import com.fennotia.photocut.gui.util.NativeCameraActivity;

import java.util.HashSet;

public class SelectPhotoActivity extends NativeCameraActivity {
    private ListView mThumbnailView = null;
    private SelectGallery mGallery;
    private GroupPhotoAdapter mGroupAdapter;
    private PhotoManager mThumbnailManager;
    private PhotoManager mGalleryManager;
    /**
     * This value is read only in setupThumbnailView, so an incGroupSize change shows at the next
     * refresh.
     */
    private int mGroupSize = 4;

    // Record Ids of photos selected by the user
    private HashSet<Long> mSelected = new HashSet<Long>();
    // The cursors behind the two managers, closed when a refresh replaces them
    private Cursor mThumbnailCursor;
    private Cursor mGalleryCursor;
    private SelectedPhotoObserver mObserver;

    /**
     * Created during construction on the main thread, so refresh runs on the UI thread even when
     * the observer is called elsewhere.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            refresh();
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_photo);
        // Runs after setContentView because SelectGallery looks up its views by id.
        setupUi();
    }

    private void setupUi() {
        setupThumbnailView();
        setupGalleryView();
        setupContentObserver();
    }

    private void setupThumbnailView() {
        Uri uri = PhotoCutProvider.MEDIA_STORE_PHOTOS_URI;
        // Queries every column and every row of the photos URI.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        mThumbnailManager = new PhotoManager(cursor);
        // Both managers share this set, so a toggle is seen by both views.
        mThumbnailManager.setSelected(mSelected);
        mThumbnailView = (ListView) findViewById(R.id.thumnbail_images);
        mGroupAdapter = new GroupPhotoAdapter(this, mThumbnailManager);
        mGroupAdapter.setGroupSize(mGroupSize);
        mThumbnailView.setAdapter(mGroupAdapter);
        // The previous cursor is closed only after the new manager and adapter are installed, so
        // the list is never left on a closed cursor.
        if (mThumbnailCursor != null)
            mThumbnailCursor.close();
        mThumbnailCursor = cursor;
    }

    private void setupGalleryView() {
        Uri uri = PhotoCutProvider.MEDIA_STORE_PHOTOS_URI;
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        mGalleryManager = new PhotoManager(cursor);
        mGalleryManager.setSelected(mSelected);
        mGallery = new SelectGallery(this);
        mGallery.setPhotoManager(mGalleryManager);
        if (mGalleryCursor != null)
            mGalleryCursor.close();
        mGalleryCursor = cursor;
    }

    private void refresh() {
        // Keep the list scroll position across the refresh
        int pos = mThumbnailView.getFirstVisiblePosition();

        setupThumbnailView();
        mThumbnailView.setSelection(pos);

        // Builds a new SelectGallery, which finds the same views again and sets all their
        // listeners again.
        setupGalleryView();
    }

    private void setupContentObserver() {
        SelectedPhotoObserver ob = new SelectedPhotoObserver();
        // The true flag means changes to descendant URIs also trigger onChange.
        getContentResolver().registerContentObserver(
                PhotoCutProvider.MEDIA_STORE_PHOTOS_URI, true, ob);
        mObserver = ob;
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(mObserver);
        if (mThumbnailCursor != null)
            mThumbnailCursor.close();
        if (mGalleryCursor != null)
            mGalleryCursor.close();
        super.onDestroy();
    }

    public void incGroupSize() {
        // The size cycles through 1 to 5. For example, 4 becomes 5, and 5 becomes 6, which wraps
        // to 1.
        mGroupSize++;
        if (mGroupSize >= 6)
            mGroupSize = 1;
    }

    public Activity getActivity() {
        return this;
    }

    public void changeSelected(Long id) {
        // Long values compare by value in the HashSet, so the same record id toggles whether or
        // not it is the same Long object.
        if (mSelected.contains(id)) {
            mSelected.remove(id);
        } else {
            mSelected.add(id);
        }
        mGalleryManager.notifySelectedChanged();
        mThumbnailManager.notifySelectedChanged();
        mGroupAdapter.notifyDataSetChanged();
        mGallery.notifyDataSetChanged();

        // Sends no content values and passes the record id string as the selection. The provider
        // decides what that means.
        getContentResolver().update(PhotoCutProvider.SELECTED_PHOTOS_URI, null,
                id.toString(), null);
        getContentResolver().notifyChange(
                PhotoCutProvider.SELECTED_PHOTOS_URI, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.select_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.start_camera_menu_item) {
            startCamera();
        } else if (item.getItemId() == R.id.cut_menu_item) {
            Intent intent = new Intent(
                    "com.fennotia.photocut.gui.edit.EditActivity");
            startActivity(intent);
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        }
        // Returns true for every item, including ones matched by neither branch.
        return true;
    }

    class SelectedPhotoObserver extends ContentObserver {

        public SelectedPhotoObserver() {
            // With a null handler, onChange runs on whatever thread delivers the notification. For
            // that reason the work is handed to mHandler.
            super(null);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // The message carries nothing and handleMessage ignores it, so every notification
            // queues a full refresh.
            mHandler.sendEmptyMessage(0);
        }
    }

}
