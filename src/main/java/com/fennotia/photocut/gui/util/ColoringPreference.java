/*
 * Settings preference that edits a stored paint theme with five seek bars: red, green, blue and
 * alpha of the color, plus a signed end color. The preference key and a default string, taken from
 * the XML defaultValue resource, identify the theme in PaintTheme. setupUI loads the theme into
 * the bars, texts and int fields. Each user drag writes its change straight back through
 * PaintTheme and refreshes the StyleImageView preview. Tapping the preview steps to the next
 * theme, and a long press restores the default style.
 */
package com.fennotia.photocut.gui.util;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennotia.photocut.R;

public class ColoringPreference extends Preference implements
		SeekBar.OnSeekBarChangeListener {

	private LinearLayout mLayout;
	private StyleImageView mColorImage;

	private SeekBar mRedBar;
	private SeekBar mGreenBar;
	private SeekBar mBlueBar;
	private SeekBar mAlphaBar;
	private SeekBar mEndColorBar;

	private TextView mRedText;
	private TextView mGreenText;
	private TextView mBlueText;
	private TextView mAlphaText;
	private TextView mEndColorText;
	private String mTitle;

	/**
	 * String read from the resource named by android:defaultValue and passed with the key to every
	 * PaintTheme call; it stays null with the one-argument constructor, which skips parseAttrs.
	 */
	private String mDefault;

	/**
	 * Current color parts, each 0 to 255 as given by Color.alpha, red, green and blue; updateColor
	 * packs them back into one ARGB int.
	 */
	private int mRed = 0;
	private int mGreen = 0;
	private int mBlue = 0;
	private int mAlpha = 0;
	/**
	 * End color in its signed form; its seek bar holds this value plus 10.
	 */
	private int mEndColor = 0;

	private Context mContext;

	public ColoringPreference(Context context) {
		super(context);
		mContext = context;
	}

	public ColoringPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		parseAttrs(attrs);
	}

	public ColoringPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		parseAttrs(attrs);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View view = vi.inflate(R.layout.pref_color_wrapper, parent, false);

		// setupUI runs on every onCreateView, so each new view reloads its values from the stored
		// theme rather than from the fields already held here.
		setupUI(view);

		return view;
	}

	private void setupUI(View view) {
		PaintTheme theme = PaintTheme.paintThemeOfKey(mContext, getKey(),
				mDefault);

		mLayout = (LinearLayout) view.findViewById(R.id.color_layout);
		mColorImage = (StyleImageView) view.findViewById(R.id.color_imageView);
		mColorImage.setTheme(theme);
		mColorImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				nextTheme();
			}
			
		});
		mColorImage.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				defaultStyle();
				return true;
			}
			
		});
		mRedBar = (SeekBar) view.findViewById(R.id.red_seekbar);
		mGreenBar = (SeekBar) view.findViewById(R.id.green_seekbar);
		mBlueBar = (SeekBar) view.findViewById(R.id.blue_seekbar);
		mAlphaBar = (SeekBar) view.findViewById(R.id.alpha_seekbar);
		mEndColorBar = (SeekBar) view.findViewById(R.id.end_color_seekbar);

		mRedText = (TextView) view.findViewById(R.id.red_textview);
		mGreenText = (TextView) view.findViewById(R.id.green_textview);
		mBlueText = (TextView) view.findViewById(R.id.blue_textview);
		mAlphaText = (TextView) view.findViewById(R.id.alpha_textview);
		mEndColorText = (TextView) view.findViewById(R.id.end_color_textview);

		// Listeners are attached before the setProgress calls below, but onProgressChanged ignores
		// those calls because fromUser is false, so loading the theme does not write back to
		// preferences.
		mRedBar.setOnSeekBarChangeListener(this);
		mGreenBar.setOnSeekBarChangeListener(this);
		mBlueBar.setOnSeekBarChangeListener(this);
		mAlphaBar.setOnSeekBarChangeListener(this);
		mEndColorBar.setOnSeekBarChangeListener(this);

		mAlpha = Color.alpha(theme.color());
		mRed = Color.red(theme.color());
		mGreen = Color.green(theme.color());
		mBlue = Color.blue(theme.color());
		mEndColor = theme.getEndColor();
		mRedBar.setProgress(mRed);
		mGreenBar.setProgress(mGreen);
		mBlueBar.setProgress(mBlue);
		mAlphaBar.setProgress(mAlpha);
		// The end color seek bar is offset by 10 so that negative values can be shown
		mEndColorBar.setProgress(mEndColor + 10);

		mRedText.setText(String.valueOf(mRed));
		mGreenText.setText(String.valueOf(mGreen));
		mBlueText.setText(String.valueOf(mBlue));
		mAlphaText.setText(String.valueOf(mAlpha));
		mEndColorText.setText(String.valueOf(mEndColor));

		final TextView titleView = (TextView) view
				.findViewById(R.id.title_textview);
		titleView.setText(mTitle);
	}

	private void updateColor() {
		// Color.argb puts alpha in the top byte, so alpha 255, red 255 and green and blue 0 give
		// 0xFFFF0000, opaque red.
		int color = Color.argb(mAlpha, mRed, mGreen, mBlue);
		// Every drag step is stored at once; onStopTrackingTouch does no separate save.
		PaintTheme.updatePreferenceColor(mContext, getKey(), mDefault, color);
		mColorImage.updateColor(color);
		mLayout.invalidate();
	}

	private void updateEndColor() {
		PaintTheme.updatePreferenceEndColor(mContext, getKey(), mDefault,
				mEndColor);
		mColorImage.updateEndColor(mEndColor);
		mLayout.invalidate();
	}

	private void parseAttrs(AttributeSet attrs) {
		// The defaultValue attribute holds a resource reference written as '@' followed by a
		// decimal id, for example "@123". Dropping the first character and parsing gives 123,
		// which getString then looks up. If the attribute is absent, getAttributeValue returns
		// null and this line throws.
		int post = Integer.parseInt(attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "defaultValue")
				.substring(1));
		mDefault = mContext.getString(post);
		mTitle = attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "title");
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser) {
			if (seekBar == mRedBar) {
				mRedText.setText(String.valueOf(progress));
				mRed = progress;
				updateColor();
			} else if (seekBar == mGreenBar) {
				mGreenText.setText(String.valueOf(progress));
				mGreen = progress;
				updateColor();
			} else if (seekBar == mBlueBar) {
				mBlueText.setText(String.valueOf(progress));
				mBlue = progress;
				updateColor();
			} else if (seekBar == mAlphaBar) {
				mAlphaText.setText(String.valueOf(progress));
				mAlpha = progress;
				updateColor();
			} else if (seekBar == mEndColorBar) {
				// Undoes the +10 offset, so progress 0 becomes -10 and progress 15 becomes 5.
				mEndColorText.setText(String.valueOf(progress - 10));
				mEndColor = progress - 10;
				updateEndColor();
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	private void nextTheme() {
		// Only the preview takes the next theme; the bars, texts and color fields are left as they
		// were.
		mColorImage.setTheme(PaintTheme.nextTheme(mContext, getKey(), mDefault));
		mLayout.invalidate();
	}

	private void defaultStyle() {
		PaintTheme theme =
				PaintTheme.updateTheme(mContext, getKey(), mDefault);
		mColorImage.setTheme(theme);

		int color = theme.color();
		mAlpha = Color.alpha(color);
		mRed = Color.red(color);
		mGreen = Color.green(color);
		mBlue = Color.blue(color);
		mEndColor = theme.getEndColor();
		mRedBar.setProgress(mRed);
		mGreenBar.setProgress(mGreen);
		mBlueBar.setProgress(mBlue);
		mAlphaBar.setProgress(mAlpha);
		mEndColorBar.setProgress(mEndColor + 10);

		mRedText.setText(String.valueOf(mRed));
		mGreenText.setText(String.valueOf(mGreen));
		mBlueText.setText(String.valueOf(mBlue));
		mAlphaText.setText(String.valueOf(mAlpha));
		mEndColorText.setText(String.valueOf(mEndColor));

		mLayout.invalidate();
	}
}
