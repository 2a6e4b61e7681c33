/*
 * Base adapter for the command galleries. getView inflates a wrapper layout and fills its inner
 * image and text from getBitmap and getText, which subclasses override along with getCount,
 * isAction and onClicked. setSelected records the position unless the command is an action, then
 * dispatches onClicked. setMode records the position without dispatching.
 */
package com.fennotia.photocut.gui.commands;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennotia.photocut.R;
import com.fennotia.photocut.gui.util.PhotoImageView;

public class CommandAdapter extends BaseAdapter {

	private static class ViewHolder {
		LinearLayout layout;
	}

	/**
	 * These fields are static, so all adapter instances share them. getView overwrites holder on
	 * every call.
	 */
	private static ViewHolder holder;
	private static PhotoImageView imageView;
	private int mSelected = -1;
	private int mClicked = -1;
	private Activity mContext;

	public CommandAdapter(Activity context) {
		mContext = context;
	}
	
	public int getCount() {
		return 0;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int wrapper = R.layout.view_command_wrapper;
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			holder = new ViewHolder();
			// A new view is inflated without a parent and tagged with its holder, so a recycled
			// convertView can give that holder back.
			LinearLayout l = (LinearLayout) inflater.inflate(wrapper, null);
			holder.layout = l;
			holder.layout.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}


		// The wrapper's first child must be a LinearLayout, with an ImageView at index 0 and a
		// TextView at index 1.
		LinearLayout l = (LinearLayout) holder.layout.getChildAt(0);
		
		ImageView i = (ImageView) l.getChildAt(0);
		i.setImageBitmap(getBitmap(position));

		TextView t = (TextView) l.getChildAt(1);
		t.setText(getText(position));
		
		// Only the selected position is given the blue_button background. No other branch changes
		// the background.
		if (position == mSelected) {
			holder.layout.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.blue_button));
		}


		return holder.layout;
	}

	public Bitmap getBitmap(int t) {
		return null;
	}

	public String getText(int t) {
		return new String("");
	}

	public Activity getActivity() {
		return mContext;
	}
	
	/**
	 * Called on a tap. Actions run onClicked but leave mSelected pointing at the previous
	 * non-action command.
	 */
	public void setSelected(int t) {
		if (!isAction(t)) {
			mSelected = t;
		}
		onClicked(t);
	}
	
	public void setMode(int t) {
		if (!isAction(t)) {
			mSelected = t;
		}
	}
	
	public boolean isAction(int t) {
		return false;
	}
	
	public int getSelected() {
		return mSelected;
	}

	public void onClicked(int t) {}

	public Activity getContext() {
		return mContext;
	}

}
