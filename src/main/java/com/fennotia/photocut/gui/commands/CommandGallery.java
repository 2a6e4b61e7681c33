/*
 * Keeps six gallery views from the activity's layout, each for a different command set, and shows
 * one at a time. mGallery and mAdapter always name the gallery on screen and its adapter. The main
 * adapter is created at construction, and the other adapters are created the first time their
 * gallery is shown. A switch makes the target visible and on top, plays the push-down animations
 * and hides the previous gallery. The background view is shared by the background and
 * photo-background adapters, which are swapped with setAdapter.
 */
package com.fennotia.photocut.gui.commands;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;

import com.fennotia.photocut.R;
import com.fennotia.photocut.gui.edit.EditActivity;
import com.fennotia.photocut.gui.edit.EditView;
import com.fennotia.photocut.gui.util.ClickNoScrollGallery;

public class CommandGallery {

	private CommandAdapter mAdapter;
	private MainCommandAdapter mMainAdapter;
	private PathObjectCommandAdapter mPathObjectAdapter;
	private PhotoObjectCommandAdapter mPhotoObjectAdapter;
	private TextObjectCommandAdapter mTextObjectAdapter;
	private LineObjectCommandAdapter mLineObjectAdapter;
	private BackgroundObjectCommandAdapter mBackgroundObjectAdapter;
	private PhotoBackgroundObjectCommandAdapter mPhotoBackgroundObjectAdapter;

	private ClickNoScrollGallery mGallery;
	private ClickNoScrollGallery mMainGallery;
	private ClickNoScrollGallery mPhotoObjectGallery;
	private ClickNoScrollGallery mPathObjectGallery;
	private ClickNoScrollGallery mTextObjectGallery;
	private ClickNoScrollGallery mLineObjectGallery;
	private ClickNoScrollGallery mBackgroundObjectGallery;

	/**
	 * Must be an EditActivity, because initAdapter casts it.
	 */
	Activity mActivity;

	/**
	 * setup must run first, because initAdapter attaches the adapter to mMainGallery, which setup
	 * finds.
	 */
	public CommandGallery(Activity activity) {
		mActivity = activity;
		setup();
		initAdapter();
	}

	public void setup() {

		mMainGallery = (ClickNoScrollGallery) getActivity().findViewById(R.id.main_command_gallery);
		mPhotoObjectGallery = (ClickNoScrollGallery) getActivity().findViewById(R.id.photo_object_command_gallery);
		mPathObjectGallery = (ClickNoScrollGallery) getActivity().findViewById(R.id.path_object_command_gallery);
		mTextObjectGallery = (ClickNoScrollGallery) getActivity().findViewById(R.id.text_object_command_gallery);
		mLineObjectGallery = (ClickNoScrollGallery) getActivity().findViewById(R.id.line_object_command_gallery);
		mBackgroundObjectGallery = (ClickNoScrollGallery) getActivity().findViewById(R.id.background_object_command_gallery);

		// Every gallery except the main one starts hidden, which matches mGallery starting as
		// mMainGallery.
		mPhotoObjectGallery.setVisibility(View.GONE);
		mPathObjectGallery.setVisibility(View.GONE);
		mTextObjectGallery.setVisibility(View.GONE);
		mLineObjectGallery.setVisibility(View.GONE);
		mBackgroundObjectGallery.setVisibility(View.GONE);

		mGallery = mMainGallery;

		// Each listener selects the tapped position and then calls notifyDataSetChanged, so
		// getView redraws the highlight.
		mMainGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				mMainAdapter.setSelected(pos);
				mMainAdapter.notifyDataSetChanged();
			}
		});

		mPathObjectGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				mPathObjectAdapter.setSelected(pos);
				mPathObjectAdapter.notifyDataSetChanged();
			}
		});

		mPhotoObjectGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				mPhotoObjectAdapter.setSelected(pos);
				mPhotoObjectAdapter.notifyDataSetChanged();
			}
		});

		mTextObjectGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				mTextObjectAdapter.setSelected(pos);
				mTextObjectAdapter.notifyDataSetChanged();
			}
		});

		mLineObjectGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				mLineObjectAdapter.setSelected(pos);
				mLineObjectAdapter.notifyDataSetChanged();
			}
		});
		
		mBackgroundObjectGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// This view serves two adapters, so the tap goes to whichever one mAdapter holds.
				// The check skips any tap that arrives while mAdapter is some other adapter.
				if (mAdapter == mBackgroundObjectAdapter || mAdapter == mPhotoBackgroundObjectAdapter) {
					mAdapter.setSelected(pos);
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	public void initAdapter() {
		EditActivity act = (EditActivity) mActivity;
		// Passed to MainCommandAdapter as its isFree flag.
		boolean isFree = act.isBillingAvailable();

		mMainAdapter = new MainCommandAdapter(getActivity(),isFree);
		mAdapter = mMainAdapter;
		mMainGallery.setAdapter(mAdapter);
	}
	
	/**
	 * Does nothing if the main gallery is already shown. The target is shown and raised before the
	 * animations start, then the previous gallery is hidden and the fields are updated.
	 */
	public void setMainGallery() {
		if (mGallery != mMainGallery) {
			mMainGallery.setVisibility(View.VISIBLE);
			mMainGallery.bringToFront();
			animate(mGallery, mMainGallery);
			mGallery.setVisibility(View.GONE);
			mGallery = mMainGallery;
			mAdapter = mMainAdapter;
		}
	}
	
	public void setPathObjectGallery() {
		if (mGallery != mPathObjectGallery) {
			if (mPathObjectAdapter == null) {
				mPathObjectAdapter = new PathObjectCommandAdapter(getActivity());
				mPathObjectGallery.setAdapter(mPathObjectAdapter);
			}
			mPathObjectGallery.setVisibility(View.VISIBLE);
			mPathObjectGallery.bringToFront();
			animate(mGallery, mPathObjectGallery);
			mGallery.setVisibility(View.GONE);
			mGallery = mPathObjectGallery;
			mAdapter = mPathObjectAdapter;
		}
	}
	
	public void setPhotoObjectGallery() {
		if (mPhotoObjectAdapter == null) {
			mPhotoObjectAdapter = new PhotoObjectCommandAdapter(getActivity());
			mPhotoObjectGallery.setAdapter(mPhotoObjectAdapter);
		}
		if (mGallery != mPhotoObjectGallery) {
			mPhotoObjectGallery.setVisibility(View.VISIBLE);
			mPhotoObjectGallery.bringToFront();
			animate(mGallery, mPhotoObjectGallery);
			mGallery.setVisibility(View.GONE);
			mGallery = mPhotoObjectGallery;
			mAdapter = mPhotoObjectAdapter;
		}
	}
	
	public void setTextObjectGallery() {
		if (mTextObjectAdapter == null) {
			mTextObjectAdapter = new TextObjectCommandAdapter(getActivity());
			mTextObjectGallery.setAdapter(mTextObjectAdapter);
		}
		if (mGallery != mTextObjectGallery) {
			mTextObjectGallery.setVisibility(View.VISIBLE);
			mTextObjectGallery.bringToFront();
			animate(mGallery, mTextObjectGallery);
			mGallery.setVisibility(View.GONE);
			mGallery = mTextObjectGallery;
			mAdapter = mTextObjectAdapter;
		}
	}
	
	public void setLineObjectGallery() {
		if (mGallery != mLineObjectGallery) {
			if (mLineObjectAdapter == null) {
				mLineObjectAdapter = new LineObjectCommandAdapter(getActivity());
				mLineObjectGallery.setAdapter(mLineObjectAdapter);
			}
			mLineObjectGallery.setVisibility(View.VISIBLE);
			mLineObjectGallery.bringToFront();
			animate(mGallery, mLineObjectGallery);
			mGallery.setVisibility(View.GONE);
			mGallery = mLineObjectGallery;
			mAdapter = mLineObjectAdapter;
		}
	}
	
	public void setBackgroundObjectGallery() {
		// The adapter is compared too, because a switch from the photo-background adapter keeps
		// the same view but still needs its adapter swapped. That is also why setAdapter runs on
		// every switch and not only when the adapter is created.
		if (mGallery != mBackgroundObjectGallery || mAdapter != mBackgroundObjectAdapter) {
			if (mBackgroundObjectAdapter == null) {
				mBackgroundObjectAdapter = new BackgroundObjectCommandAdapter(getActivity());
			}
			mBackgroundObjectGallery.setAdapter(mBackgroundObjectAdapter);
			mBackgroundObjectGallery.setVisibility(View.VISIBLE);
			mBackgroundObjectGallery.bringToFront();
			// When the view is unchanged, animate gets it as both arguments, and the in-animation
			// is started last.
			animate(mGallery, mBackgroundObjectGallery);
			// The shared view stays shown when only its adapter changes.
			if (mGallery != mBackgroundObjectGallery)
				mGallery.setVisibility(View.GONE);
			mGallery = mBackgroundObjectGallery;
			mAdapter = mBackgroundObjectAdapter;
		}
	}

	public void setPhotoBackgroundObjectGallery() {
		// Mirrors setBackgroundObjectGallery, with the photo-background adapter bound to the same
		// shared view.
		if (mGallery != mBackgroundObjectGallery || mAdapter != mPhotoBackgroundObjectAdapter) {
			if (mPhotoBackgroundObjectAdapter == null) {
				mPhotoBackgroundObjectAdapter = new PhotoBackgroundObjectCommandAdapter(getActivity());
			}
			mBackgroundObjectGallery.setAdapter(mPhotoBackgroundObjectAdapter);
			mBackgroundObjectGallery.setVisibility(View.VISIBLE);
			mBackgroundObjectGallery.bringToFront();
			animate(mGallery, mBackgroundObjectGallery);
			// The shared view stays shown when only its adapter changes.
			if (mGallery != mBackgroundObjectGallery)
				mGallery.setVisibility(View.GONE);
			mGallery = mBackgroundObjectGallery;
			mAdapter = mPhotoBackgroundObjectAdapter;
		}
	}


	/**
	 * Returns the adapter bound to the shown gallery. For the shared background view, this tells
	 * which of the two adapters is in use.
	 */
	public CommandAdapter getAdapter() {
		return mAdapter;
	}

	public ClickNoScrollGallery getGallery() {
		return mGallery;
	}

	private Activity getActivity() {
		return mActivity;
	}

	private Resources getResources() {
		return mActivity.getResources();
	}
	
	/**
	 * Loads new Animation objects from the anim resources on every switch.
	 */
	private void animate(ClickNoScrollGallery galleryPrev, ClickNoScrollGallery galleryCurr) {
		Animation animOut = AnimationUtils.loadAnimation(getActivity(), R.anim.push_down_out);
	    galleryPrev.startAnimation(animOut);
	    Animation animIn = AnimationUtils.loadAnimation(getActivity(), R.anim.push_down_in);
	    galleryCurr.startAnimation(animIn);
	}
	
	/**
	 * Passes the mode on only while the main adapter is the current one. Otherwise the call has no
	 * effect.
	 */
	public void setMode(EditView.EditMode t) {
		if (mAdapter != null) {
			if (mAdapter == mMainAdapter) {
				mMainAdapter.setMode(t);
			}
		}
	}
	
	/**
	 * Updates the main adapter's flag but notifies the current adapter, which is the main adapter
	 * only while the main gallery is shown.
	 */
	public void setMainAdapterFree(boolean isFree) {
		mMainAdapter.setShowNoAds(isFree);
		getAdapter().notifyDataSetChanged();
	}


}
