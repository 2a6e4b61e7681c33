/*
 * Hosts the photo editor: onCreate starts a WaitDialog with the loading job name, and
 * runWaitDialogJob dispatches on those same names. The loading job runs off the UI thread and
 * posts setContentView, setupUI1 and setupUI2 to it, then lists mask categories through the
 * content provider in populateMasks. Picks in the category and mask lists flow through setCategory
 * and setMask into EditView, while the many small public methods forward gallery and navigator
 * commands to EditView's builder and redraw. Save and share render a bitmap that SavePhoto writes,
 * reporting back through mSaveHandler. Billing, ads and analytics are set up only when
 * isProVersion is false.
 */
package com.fennotia.photocut.gui.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fennotia.photocut.R;
import com.fennotia.photocut.content.MaskDbAccess;
import com.fennotia.photocut.content.PhotoCutProvider;
import com.fennotia.photocut.gui.commands.CommandGallery;
import com.fennotia.photocut.gui.commands.Navigator;
import com.fennotia.photocut.gui.edit.EditView.EditMode;
import com.fennotia.photocut.gui.filter.FilterAdapter;
import com.fennotia.photocut.gui.objects.PCObject;
import com.fennotia.photocut.gui.objects.PCObject.ObjType;
import com.fennotia.photocut.gui.util.MaskAdapter;
import com.fennotia.photocut.gui.util.MaskType;
import com.fennotia.photocut.gui.util.NativeGalleryActivity;
import com.fennotia.photocut.gui.util.SavePhoto;
import com.fennotia.photocut.gui.util.UnCaughtException;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EditActivity extends NativeGalleryActivity {
	
	/**
	 * Cap used by checkTextInputLength; longer text is cut to 44 characters plus "...", so a
	 * trimmed result is 47 characters long.
	 */
	static final int MAX_TEXT_INPUT_LENGTH = 48;
	
	/**
	 * Job names matched with equals in runWaitDialogJob.
	 */
	static final String WAIT_DIALOG_JOB_INIT_LOADING = "loading";
	static final String WAIT_DIALOG_JOB_ASYNC = "async";

	/**
	 * Starts at NONE; the loading job switches it to ADD through setMode once setupUI2 has run.
	 */
	EditView.EditMode mCurMode = EditMode.NONE;

	RelativeLayout mLayout;
	EditView mEditView;

	LinearLayout mProgressLayout;
	ProgressBar mProgress;

	ListView mCategoryListView;
	LinearLayout mCategoryLayout;
	
	ListView mMaskListView;
	
	/**
	 * Row ids from the provider's mask tables; null means nothing is chosen yet, which setMask,
	 * isSelectedMaskFree and mMaskHandler test for.
	 */
	Integer mSelectedCategory;
	Integer mSelectedMask;
	/**
	 * The category adapter built in setupUI1 wraps this same list instance, so populateMasks
	 * refills it in place on the UI thread instead of replacing it.
	 */
	List<Integer> mCategories = new ArrayList<Integer>();
	/**
	 * Refilled by setCategory each time a category's masks are listed.
	 */
	List<Integer> mMasks = new ArrayList<Integer>();

	LinearLayout mCtrlLayout;
	CommandGallery mGallery;
	Navigator mNavigator;
	
	LinearLayout mCtrlMaskLayout;
	ImageView mCtrlMaskView;
	ImageView mCtrlMaskViewPre;
	
	/**
	 * Replaced on every save or share; mSaveHandler reads whichever instance is current.
	 */
	SavePhoto mSavePhoto;
	
	String mTextInput;

	private boolean mPremiumUser = false;
	
	AdView mAdView;
	
	/**
	 * Guarded by the activity's monitor; runWaitDialogAsync polls it through isWaitScreen.
	 */
	private boolean mWaitFlag;
	
	/**
	 * Stays null in the pro version or when the helper reports it is not OK, so every use checks
	 * for null first.
	 */
	private BillingHelper mBilling;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if( !isProVersion() ) {
			mBilling = new BillingHelper(this, BillingHelper.getKey());
			if( !mBilling.isOK() ) mBilling = null;
		}
			
		// Installs the handler for every thread of the process, not just this activity.
		Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));
		
		// the layout is set up by the wait dialog job
		WaitDialog dialog = new WaitDialog(this);
		dialog.execute(new String[]{WAIT_DIALOG_JOB_INIT_LOADING});
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The selection is cleared and the gallery reset to its main set before the bitmap to save
    	// is rendered.
    	if( item.getItemId() == R.id.save_menu_item ) {
			mEditView.getBuilder().clearSelected();
			onObjectSelected(ObjType.NONE, false);
			mEditView.redraw();
			mSavePhoto = new SavePhoto(this, mSaveHandler);
			Bitmap bitmap = mEditView.getBuilder().createBitmapToSave();
			if( bitmap != null ) {
				mSavePhoto.execute(bitmap);
				// With isSharing false, mSaveHandler only shows a toast when the write finishes.
				isSharing = false;
				
				sendEvent("ui_action", "menu_press", "save", 0l);
			} else {	// cannot create Bitmap because of memory shortage.
				// A null bitmap means the builder could not create it, which the comment above
				// attributes to memory shortage.
				errorDialog("Photo is too big to save!");
				isSharing = false;
			}
    	}
    	else if( item.getItemId() == R.id.share_menu_item ) {
			mEditView.getBuilder().clearSelected();
			onObjectSelected(ObjType.NONE, false);
			mSavePhoto = new SavePhoto(this, mSaveHandler);
			mEditView.redraw();
			Bitmap bitmap = mEditView.getBuilder().createBitmapToSave();
			if( bitmap != null ) {
				mSavePhoto.execute(bitmap);
				// Sharing can happen here, if SavePhoto already reports a path, or later in
				// mSaveHandler; share resets isSharing, so once it runs here the handler does not
				// share a second time.
				isSharing = true;
				if( mSavePhoto.getPath() != null ) 
					share(mSavePhoto.getPath());
				
				sendEvent("ui_action", "menu_press", "share", 0l);
			} else {
				errorDialog("Photo is too big to save!");
			}
    	}
    	else if( item.getItemId() == R.id.preferences_menu_item ) {
    		startEditPreference();
    	}
    	return true;
    }
	
	/**
	 * Set by the menu handlers, read by mSaveHandler and cleared by share.
	 */
	private boolean isSharing = false;
    /**
     * Created while the activity is constructed, so it handles SavePhoto's message on the main
     * thread after onOptionsItemSelected has returned and isSharing is already set.
     */
    private Handler mSaveHandler = new Handler() {
    	@Override
        public void handleMessage( Message msg ) {
    		String text;
    		if( mSavePhoto.isSucceed() ) {
    			text = "Photo saved";
    			if( isSharing )
    				share(mSavePhoto.getPath());
    		}
    		else
    			text = "Failed to save";
    		
    		Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
			toast.show();
    	}
    };
    
    @Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Asks for a 32-bit window surface.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	
	/**
	 * A null path only shows a toast; a photo arriving before setupUI1 has found mEditView is
	 * ignored.
	 */
	@Override
	public void setPhotoPath(String path) {
		if( path == null ) {
			String text = "Unable to access this photo. It will be supported in the future.";
			Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
			toast.show();
		}
		else if( mEditView != null ) {
			boolean isOK = mEditView.addPhoto(path);
			if( !isOK ) {
				String text = "Fail to add photo.";
				Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
				toast.show();
			}
		}
		return;
	}
	
	@Override
	protected void editPreferenceResult() {
		if( mEditView != null ) {
			mEditView.clearTextCache();
			mEditView.redraw();
		}
	}
	
	/**
	 * Holds colorFrom, colorTo, colorStroke, shader and typeface in that order, the same order
	 * editText passes to startText.
	 */
	int[] mTextInputTheme = new int[5];
	@Override
	protected void setTextInput(final String text, final int colorFrom, final int colorTo, final int colorStroke, final int shader, final int typeface) {
		// The update runs on the UI thread, so these fields are only written there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			mTextInput = checkTextInputLength(text);
			
			mTextInputTheme[0] = colorFrom;
			mTextInputTheme[1] = colorTo;
			mTextInputTheme[2] = colorStroke;
			mTextInputTheme[3] = shader;
			mTextInputTheme[4] = typeface;
			
			// Text and theme are stored even when the view is not ready yet, so getText and
			// getTextTheme still return them.
			if( mEditView == null || mEditView.getBuilder() == null ) return;
			// A true result means an existing text object took the new values; otherwise a new
			// text object is added, and a toast reports when that fails too.
			boolean isOK = mEditView.getBuilder().updateEditText(mTextInput, mTextInputTheme);
			if( isOK )
				mEditView.redraw();
			else {
				isOK = mEditView.addText();
				if( !isOK ) {
					String msg = "The operation is failed.";
					Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}});
	}
	
	@Override
	public void onStart() {
		super.onStart();

		if( !isProVersion() )
			EasyTracker.getInstance().activityStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();

		if( !isProVersion() )
			EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public void onDestroy() {
        // The ad view is destroyed before super.onDestroy, the billing helper only after it.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
        
        // release the billing helper
        if (mBilling != null) {
            mBilling.dispose();
            mBilling = null;
        }
	}

	
	/**
	 * Example: a 60-character text returns its first 44 characters plus "...", while exactly 48
	 * characters are returned unchanged. The text must not be null.
	 */
	public String checkTextInputLength(String text) {
		if( text.length() > MAX_TEXT_INPUT_LENGTH ) {
			return text.substring(0, MAX_TEXT_INPUT_LENGTH - 4) + "...";
		}
		else
			return text;
	}
	
	/**
	 * Only a value of exactly 1 means free. With no extras at all the default of 1 applies, while
	 * an extras bundle without the key makes getInt return 0, which counts as pro.
	 */
	public boolean isProVersion() {
		Bundle extras = getIntent().getExtras(); 
		 
		int isFree = 1;
		if (extras != null) {
			isFree = extras.getInt("free_version");
		}
		
		if( isFree == 1 )
			return false;
		else
			return true;
	}
	
	public String getText() {
		return mTextInput;
	}
	/**
	 * Returns the live array, so a caller's changes reach the next text update.
	 */
	public int[] getTextTheme() {
		return mTextInputTheme;
	}
	
	/**
	 * Lets the anonymous classes below reach the activity, since this inside them is the inner
	 * object.
	 */
	private Activity getActivity() {
		return this;
	}
	
	/**
	 * Needs setContentView to have run first. The progress layout starts hidden and both lists
	 * start invisible until toggleMaskList or setCategory shows them.
	 */
	private void setupUI1() {
		mLayout = (RelativeLayout) findViewById(R.id.edit_layout);
		mEditView = (EditView) findViewById(R.id.edit_view);
		
		mProgress = (ProgressBar) findViewById(R.id.progress_bar);
		mProgressLayout = (LinearLayout) findViewById(R.id.progress_bar_layout);
		
		mProgressLayout.bringToFront();
		mProgressLayout.setVisibility(View.GONE);
		
		mCategoryListView = (ListView) findViewById(R.id.category_listview);
		MaskAdapter adapter = new MaskAdapter(this, mCategories);
		mCategoryLayout =  (LinearLayout) findViewById(R.id.category_layout);
		mCategoryLayout.bringToFront();
		mCategoryListView.setAdapter(adapter);
		mCategoryListView.setVisibility(View.INVISIBLE);
		mCategoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Passes the adapter's item id, not the row position, and setCategory looks it up
				// as a mask id.
				setCategory((int)id);
			}});
		
		mMaskListView = (ListView) findViewById(R.id.mask_listview);
		mMaskListView.setVisibility(View.INVISIBLE);
		mMaskListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// toggleMaskList then hides both lists after a pick.
				setMask((int)id);
				toggleMaskList();
				
				sendEvent("ui_action", "button_click", "mask", id);
			}});
	}
	
	/**
	 * Needs setupUI1 to have set mEditView. It picks the entry at index 1 of mCategories as the
	 * default mask, the same rule mMaskHandler applies.
	 */
	private void setupUI2() {
		mGallery = new CommandGallery(this);
		mCtrlLayout = (LinearLayout) findViewById(R.id.control_layout);
		mNavigator = new Navigator(this);
		
		mCtrlMaskLayout = (LinearLayout) findViewById(R.id.control_mask_layout);
		mCtrlMaskView = (ImageView) findViewById(R.id.control_mask_view);
		mCtrlMaskViewPre = (ImageView) findViewById(R.id.control_mask_view_pre);
		mCtrlMaskLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMaskList();
			}});
		
		if( mCategories.size() > 1 ) {
			Integer id = mCategories.get(1);
			MaskType type = MaskType.maskOfId(id);
			if( type != null ) {
				mSelectedMask = mCategories.get(1);
				mEditView.setMask(MaskType.maskOfId(mSelectedMask));
				if( getMaskBitmap(MaskType.maskOfId(mSelectedMask)) != null ) 
					mCtrlMaskView.setImageBitmap(getMaskBitmap(MaskType.maskOfId(mSelectedMask)));
				
				// The preview view gets the bitmap even when it is null, and stays invisible until
				// setMask animates it out.
				mCtrlMaskViewPre.setImageBitmap(getMaskBitmap(MaskType.maskOfId(mSelectedMask)));
				mCtrlMaskViewPre.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Passed to MaskType.loadAllMasks, and messaged by populateMasks. On each message it refreshes
	 * both lists and picks a default mask, but only while none is selected yet.
	 */
	private Handler mMaskHandler = new Handler() {
        @Override 
        public void handleMessage(Message msg) {
        	mCategoryListView.invalidateViews();
			mMaskListView.invalidateViews();
			// The loader may message before populateMasks has listed the categories.
			if( mSelectedMask == null && mCategories.size() > 1 ) {
				Integer id = mCategories.get(1);
				MaskType type = MaskType.maskOfId(id);
				if( type != null ) {
					mSelectedMask = mCategories.get(1);
					mEditView.setMask(MaskType.maskOfId(mSelectedMask));
					if( getMaskBitmap(MaskType.maskOfId(mSelectedMask)) != null ) 
						mCtrlMaskView.setImageBitmap(getMaskBitmap(MaskType.maskOfId(mSelectedMask)));
					
					mCtrlMaskViewPre.setImageBitmap(getMaskBitmap(MaskType.maskOfId(mSelectedMask)));
					mCtrlMaskViewPre.setVisibility(View.INVISIBLE);
				}
			}
        }
	};
	
	/**
	 * Runs on the loading worker thread and again on the UI thread from the Retry button of
	 * retryDialog. Masks are loaded only when MaskType holds none yet, and loadAllMasks reports
	 * progress through mMaskHandler.
	 */
	private void populateMasks() {
		if( MaskType.getCount() == 0 ) {
			Cursor cursor = getContentResolver()
					.query(PhotoCutProvider.MASKS_URI, null, null, null, "priority");
			if( cursor != null ) {
				MaskType.loadAllMasks(cursor, false, mMaskHandler);
			}
		}

		// Only row ids are read, sorted by the provider's priority column.
		String[] PROJECTION = { "_id" };
		Cursor cursor = getContentResolver()	
				.query(PhotoCutProvider.MASK_CATEGORIES_URI, PROJECTION, null, null, "priority");
		// A null cursor means the category table could not be read, so the user is offered a
		// rebuild through retryDialog.
		if( cursor == null ) {
			String msg = "Unable to install internal database. Is your SD card ready?";
			retryDialog(msg);
		}
		else {
			// Listed off the UI thread, then swapped in on it, where the adapters read the list.
			final List<Integer> categories = new ArrayList<Integer>();
			if( cursor.moveToFirst() ) {
				do {
					Integer row = MaskDbAccess.getRowId(cursor);
					categories.add(row);
				} while( cursor.moveToNext() );
			}

			cursor.close();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mCategories.clear();
					mCategories.addAll(categories);
					// Masks loaded by an earlier editor send no message, so the default is picked
					// here too.
					mMaskHandler.sendEmptyMessage(0);
				}});
		}
	}
	
	/**
	 * Any mode other than SELECT withdraws the navigator first. REVERT also reverts the view,
	 * under the activity monitor that changeProgress and the wait flag use too.
	 */
	public void setMode(EditView.EditMode mode) {
		if( mode != EditMode.SELECT )
			withdrawNavigator();
		mCurMode = mode;
		mEditView.setMode(mCurMode);
		mGallery.setMode(mode);
		if( mode == EditMode.REVERT ) {
			synchronized(this) {
				mEditView.revert();
			}
		}
	}
	
	public void revertEdit() {
		synchronized(this) {
			mEditView.revert();
		}
	}
	
	public void setSelectedAsBackground() {
		synchronized(this) {
			mEditView.setSelectedAsBackground();
		}
	}
	
	public void setSelectedAsForeground() {
		synchronized(this) {
			mEditView.setSelectedAsForeground();
		}
	}
	
	private void setCutMode() {
		mEditView.setMode(EditMode.CUT);
	}
	
	/**
	 * Picking the mask that is already selected adds another mask object of that type. Otherwise
	 * the new mask becomes selected and is also added, its bitmap slides into the control view and
	 * the previous one slides out of the preview view. Example: selection 5, pick 7 switches to 7
	 * and animates; picking 7 again only adds an object.
	 */
	public void setMask(int id) {
		if( mSelectedMask != null && mSelectedMask == id ) {
			// add mask object
			mEditView.addMaskObject(MaskType.maskOfId(mSelectedMask));
		}
		else {
			Integer prevId = mSelectedMask;

			mSelectedMask = id;
			
			MaskType type = MaskType.maskOfId(mSelectedMask);
			// Free masks get a hint to touch the screen.
			if( type.isFree() ){
				String text = "Please touch the screen to start";
				Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
				toast.show();
			}
			mEditView.setMask(type);
			mEditView.addMaskObject(type);
			
			mCtrlMaskView.setImageBitmap(getMaskBitmap(MaskType.maskOfId(id)));
			Animation ani = AnimationUtils.loadAnimation(this, R.anim.push_down_in);
			mCtrlMaskView.startAnimation(ani);

			// With no previous mask (none picked yet, or after resetFreeMask) nothing slides out.
			mCtrlMaskViewPre.setImageBitmap(prevId == null ? null : getMaskBitmap(MaskType.maskOfId(prevId)));
			ani = AnimationUtils.loadAnimation(this, R.anim.push_down_out);
			mCtrlMaskViewPre.startAnimation(ani);
		}
	}
	
	/**
	 * Reloads unless the same category is chosen while its mask list is already visible. The
	 * category string comes from the MaskType of the given id and filters the masks query.
	 */
	public void setCategory(int id) {
		if( mSelectedCategory == null || mSelectedCategory != id || mMaskListView.getVisibility() != View.VISIBLE ) {
		
			String[] PROJECTION = { "_id" };
			mSelectedCategory = id;
			MaskType type = MaskType.maskOfId(mSelectedCategory);
			Cursor cursor = getContentResolver()
					.query(PhotoCutProvider.MASKS_OF_CATEGORY_URI, PROJECTION, null, new String[] { type.getCategory() }, "priority");
			
			mMasks.clear();
			if( cursor.moveToFirst() ) {
				do {
					mMasks.add(MaskDbAccess.getRowId(cursor));
				} while( cursor.moveToNext() );
			}
			cursor.close();
			
			// A new adapter is set on each reload, so the list shows the refilled mMasks.
			MaskAdapter adapter = new MaskAdapter(this, mMasks);
			mMaskListView.setAdapter(adapter);
			mMaskListView.setVisibility(View.VISIBLE);
			mMaskListView.bringToFront();
			
			Animation ani = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
			mMaskListView.startAnimation(ani);
		}
	}
	
	/**
	 * Flips the category list between shown and hidden but only ever hides the mask list;
	 * setCategory is what shows it.
	 */
	private void toggleMaskList() {
		Animation ani = null;
		
		if( mCategoryListView.getVisibility() == View.VISIBLE ) {
			mCategoryListView.setVisibility(View.INVISIBLE);
			mCategoryListView.invalidateViews();
			ani = AnimationUtils.loadAnimation(this, R.anim.push_down_out);
			mCategoryListView.startAnimation(ani);
		}
		else {
			mCategoryListView.setVisibility(View.VISIBLE);
			mCategoryLayout.bringToFront();
			mCategoryListView.invalidateViews();
			Animation ani1 = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
			mCategoryListView.startAnimation(ani1);
		}
		
		if( mMaskListView.getVisibility() == View.VISIBLE ) {
			mMaskListView.setVisibility(View.INVISIBLE);
			mMaskListView.invalidateViews();
			ani = AnimationUtils.loadAnimation(this, R.anim.push_down_out);
			mMaskListView.startAnimation(ani);
		}
	}
	
	private Bitmap getMaskBitmap(MaskType type) {
		return type.getBitmap();
	}
	
	/**
	 * Sends the saved JPEG through a chooser as a file URI and clears isSharing.
	 */
	public void share(String path) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("image/jpeg");
		
		File file = new File(path);
		Uri uriToImage = Uri.fromFile(file);
		
		sharingIntent.putExtra(Intent.EXTRA_STREAM, uriToImage);
		startActivity( Intent.createChooser( sharingIntent, "Share via" ) );
		
		isSharing = false;
	}

	/**
	 * Themes apply only while the builder is in SELECT mode; other modes ignore the call.
	 */
	public void setBackgroundTheme(int theme) {
		if( mEditView.getBuilder().getMode() == EditMode.SELECT ) {
			mEditView.getBuilder().setBackgroundTheme(theme);
			mEditView.redraw();
		}
	}
	
	@Override
	public void setTheme(int theme) {
		mEditView.getBuilder().setTheme(theme);
		mEditView.redraw();
	}
	
	public void pushSelectToBack() {
		mEditView.getBuilder().pushSelectToBack();
		mEditView.redraw(true);
	}
	
	public void finishMaskEdit() {
		mEditView.getBuilder().finishMaskEdit();
		withdrawNavigator();
		mEditView.redraw(true);
	}
	
	public PCObject getSelected() {
		return mEditView.getBuilder().getSelect();
	}
	
	public void deleteSelected() {
		mEditView.getBuilder().deleteSelected();
		withdrawNavigator();
		mEditView.redraw(true);
	}
	
	public void clearSelected() {
		mEditView.getBuilder().clearSelected();
		withdrawNavigator();
		mEditView.redraw(true);
	}
	
	public void setShadow(int shadow) {
		mEditView.getBuilder().setShadow(shadow);
		mEditView.redraw();
	}
	
	public void setTransparency(int transparency) {
		mEditView.getBuilder().setTransparency(transparency);
		mEditView.redraw();
	}
	
	public int getShadow() {
		return mEditView.getBuilder().getShadow();
	}
	
	public int getTransparency() {
		return mEditView.getBuilder().getTransparency();
	}
	
	public void updateShadow(int shadow) {
		mNavigator.updateShadow(shadow);
	}
	
	/**
	 * Does nothing until the view and its builder exist.
	 */
	public void selectBackground(int resId) {
		if( mEditView != null && mEditView.getBuilder() != null ) {
			mEditView.getBuilder().selectBackground(resId);
			mEditView.redraw();
		}
	}
	
	public void selectFilter(int code) {
		String text = FilterAdapter.getCodeName(code);
		Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
		toast.show();
		
		mEditView.getBuilder().selectFilter(code);
		mEditView.redraw();
	}
	
	public String getSelectPhotoPath() {
		sendEvent("ui_action", "button_click", "photo selected", 0l);
		return mEditView.getBuilder().getSelectPhotoPath();
	}

	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Uses the same free test as isProVersion, and a premium purchase found by the billing helper
	 * also turns ads off. mAdView is set only when an ad is requested, so pause, resume and
	 * destroy skip it otherwise.
	 */
	private void addAds() {
		AdView adview = (AdView)findViewById(R.id.adView);
		Bundle extras = getIntent().getExtras(); 
		
		int isFree = 1;
		if (extras != null) {
			isFree = extras.getInt("free_version");
		}
		
		if ((mBilling != null) && mBilling.isPremiumUser()) {
			isFree = 0;
		}
		
		if( isFree == 1 ) {
			AdRequest adRequest = new AdRequest.Builder().build();
			adview.loadAd(adRequest);
			adview.setAdListener(new ToastAdListener(this));
			mAdView = adview;
		}
		else
			adview.setVisibility(View.GONE);
	}
	
	public CommandGallery getCommandGallery() {
		return mGallery;
	}
	
	/**
	 * Posted to the UI thread so worker threads may call it; the Ok button only dismisses.
	 */
	private void errorDialog(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setMessage(msg);
				dialog.setPositiveButton("Ok", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
					}
				});
				dialog.show();
			}
		});
	}
	
	/**
	 * Retry asks the provider to rebuild the mask tables through REBUILD_MASKS_URI, closes the
	 * returned cursor and runs populateMasks again; Cancel only dismisses.
	 */
	private void retryDialog(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setMessage(msg);
				dialog.setPositiveButton("Retry", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						Cursor c = getContentResolver().query(PhotoCutProvider.REBUILD_MASKS_URI,
								null, null, null, null);
						if( c != null )
							c.close();
						
						populateMasks();
					}
				});
				dialog.setNegativeButton("Cancel", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
					}
				});
				dialog.show();
			}
		});
	}
	
	public void popupNavigator(Navigator.Mode mode) {
		mCtrlLayout.bringToFront();
		mNavigator.popup(mode);
	}
	
	public void setNavigatorThemeColorOnly(boolean colorOnly) {
		mNavigator.setThemeColorOnly(colorOnly);
	}
	
	/**
	 * Does nothing before setupUI2 has created mGallery. For EDITRECT, photoBackground picks the
	 * photo-background gallery over the plain background gallery.
	 */
	public void onObjectSelected(ObjType type, boolean photoBackground) {
		if( mGallery != null ) {
			if( type == ObjType.PATH ) 
				mGallery.setPathObjectGallery();
			else if( type == ObjType.PHOTO )
				mGallery.setPhotoObjectGallery();
			else if( type == ObjType.TEXT )
				mGallery.setTextObjectGallery();
			else if( type == ObjType.LINE || type == ObjType.FREE )
				mGallery.setLineObjectGallery();
			else if( type == ObjType.BACKGROUND )
				mGallery.setBackgroundObjectGallery();
			else if( type == ObjType.NONE )
				mGallery.setMainGallery();
			else if( type == ObjType.EDITRECT ) {
				if( photoBackground )
					mGallery.setPhotoBackgroundObjectGallery();
				else
					mGallery.setBackgroundObjectGallery();
			}
				
			if( mNavigator != null )
				mNavigator.update();
		}
	}
	
	/**
	 * Needs setupUI2 to have run, since mCtrlLayout and mNavigator are used without null checks.
	 */
	public void withdrawNavigator() {
		mCtrlLayout.bringToFront();
		mNavigator.withdraw();
		if( mGallery != null )
			mGallery.setMainGallery();
	}
	
	public void invalidate() {
		mLayout.invalidate();
	}
	
	/**
	 * The builder fills the five theme slots in the same order as mTextInputTheme; a null or empty
	 * text opens no input.
	 */
	public void editText() {
		int[] theme = new int[5];
		String text = mEditView.getBuilder().getEditText(theme);
		if( text != null && !text.isEmpty() ) {
			startText(text, theme[0], theme[1], theme[2], theme[3], theme[4]);
		}
	}
	
	public void noads() {
		if( mBilling != null ) mBilling.onNoAdsButtonClicked();
	}
	
	/**
	 * Posted to the main thread. A value is shown only when the bar is at 0 or below, the value is
	 * 100 or it does not go below the current progress. Example: at 40 a call with 30 is ignored;
	 * 100 hides the layout and resets the bar to 0, so a following 10 is accepted and shows the
	 * layout again.
	 */
	public void changeProgress(int prog) {
		synchronized(this) {
			final int num  = prog;
			mProgressHandler.post(new Runnable() {
				@Override
				public void run() {
					if( mProgress.getProgress() <= 0 || num == 100 || mProgress.getProgress() <= num ) {
						mProgress.setProgress(num);
						if( num == 100 ) {
							mProgressLayout.setVisibility(View.GONE);
							mLayout.invalidate();
							mProgress.setProgress(0);
						}
						else if( mProgressLayout.getVisibility() != View.VISIBLE ) {
							mProgressLayout.bringToFront();
							mProgressLayout.setVisibility(View.VISIBLE);
							mLayout.invalidate();
						}
					}
				}});
		}
	}
	
	/**
	 * Callable from worker threads; the change is posted to the UI thread and skipped before the
	 * view exists.
	 */
	public void enableView(final boolean flag) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if( mEditView != null )
					mEditView.setEnabled(flag);
			}});
	}
	
	public boolean isViewEnabled() {
		return mEditView.isEnabled();
	}
	
	public void redrawView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if( mEditView != null )
					mEditView.redraw();
			}});
	}
	
	private Handler mProgressHandler =  new Handler();
	
	/**
	 * Only the free version tracks, and each event is dispatched at once.
	 */
	public void sendEvent(String category, String action, String label, Long value) {
		if( !isProVersion() ) {
			EasyTracker.getTracker().sendEvent(category, action, label, value);
			EasyTracker.getInstance().dispatch();
		}
	}
	
	/**
	 * Returns the selected mask's type only when it is free, otherwise null, also when nothing is
	 * selected.
	 */
	public MaskType isSelectedMaskFree() {
		if( mSelectedMask == null ) return null;
		MaskType type = MaskType.maskOfId(mSelectedMask);
		if( type.isFree() )
			return type;
		else 
			return null;
	}
	
	/**
	 * After this the next setMask treats any pick as new, and its preview view gets no previous
	 * bitmap.
	 */
	public void resetFreeMask() {
		mSelectedMask = null;
	}
	
	/**
	 * Posted to the UI thread; drops the free gallery adapter mode and hides the ad view if one
	 * was loaded.
	 */
	public void updateUI4Purchase() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if( mGallery != null ) {
					mGallery.setMainAdapterFree(false);
				}
				if( mAdView != null ) 
					mAdView.setVisibility(View.GONE);
			}});
	}
	
	public void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d("Photocut", "Showing alert dialog: " + message);
		bld.create().show();
	}

	/**
	 * Set to true before runWaitDialogAsync starts, it holds that wait until set to false.
	 */
	public void setWaitScreen(boolean set) {
		synchronized(this) {
			mWaitFlag = set;
		}
	}
	
	public boolean isWaitScreen() {
		synchronized(this) {
			return mWaitFlag;
		}
	}
	
	/**
	 * True only when a billing helper exists and the user is not already premium.
	 */
	public boolean isBillingAvailable() {
		if( mBilling != null && !mBilling.isPremiumUser() )
			return true;
		else
			return false;
	}
	
	
	/**
	 * The ad is paused before super.onPause and resumed after super.onResume.
	 */
	@Override 
	public void onPause() {
		if( mAdView != null )
			mAdView.pause();
		super.onPause();
	}
	
	@Override 
	public void onResume() {
		super.onResume();
		if( mAdView != null ) 
			mAdView.resume();
	}
	
	/**
	 * Unknown job names do nothing.
	 */
	public void runWaitDialogJob(String job) {
		if( job.equals(WAIT_DIALOG_JOB_INIT_LOADING) ) {
			runWaitDialogJobLoading();
		}
		else if( job.equals(WAIT_DIALOG_JOB_ASYNC) ) {
			runWaitDialogAsync();
		}
	}

	/**
	 * Runs on a worker thread. runOnUiThread only posts from there, so setupUI1 and then setupUI2
	 * run in that order on the UI thread, and the category swap that populateMasks posts comes
	 * after both. The 100 ms sleeps give the UI thread time between steps.
	 */
	private void runWaitDialogJobLoading() {
		shareCPU(100);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setContentView(R.layout.activity_edit_photo);

				setupUI1();
			}});
		
		shareCPU(100);
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setupUI2();

				addAds();
				
				setMode(EditView.EditMode.ADD);
			}});

		shareCPU(100);
		
		populateMasks();
	}
	
	/**
	 * Polls every 300 ms until setWaitScreen(false); an interrupt ends the wait early.
	 */
	private void runWaitDialogAsync() {
		try {
			while(true) {
				Thread.sleep(300);
				if( !isWaitScreen() )
					break;
			}
			Log.d("Photocut", "it is still wait screen!");
		} catch (InterruptedException e) {}
	}

	/**
	 * An interrupt ends the sleep early and is ignored.
	 */
	private void shareCPU(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {}
	}

	/**
	 * Purchase results go to the billing helper when there is one.
	 */
	@Override
	protected void billingPurchaseActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("Photocut", "billing purchase activity results!");
		if( mBilling != null )
			mBilling.handleActivityResult(requestCode, resultCode, data);
	}
}
