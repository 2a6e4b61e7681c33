/*
 * Lets the user type a piece of text and style it, showing a live preview in TextInputView and
 * handing the text and style back to the caller. The caller may pass a "text" string array and a
 * "theme" int array laid out as [from color, to color, stroke color, shader ordinal, typeface
 * index], and OK returns both in the same layout with RESULT_OK. Tapping one of three color
 * swatches sets mColorMode, loads that color into four ARGB seekbars and slides a color panel in.
 * Moving a bar rebuilds the chosen color, pushes from and to into mTheme and repaints.
 * TextInputView reads the current text, colors, font and theme back through this activity's public
 * getters on every draw.
 */
package com.fennotia.photocut.gui.text;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennotia.photocut.R;
import com.fennotia.photocut.gui.util.PaintTheme;
import com.fennotia.photocut.gui.util.StyleImageView;

public class TextInputActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

    private final int DEFAULT_ALPHA = 255;
    private final int DEFAULT_RED = 0;
    private final int DEFAULT_GREEN = 0;
    private final int DEFAULT_BLUE = 0;
    /**
     * Opaque black, written to all three colors by the reset button.
     */
    private final int DEFAULT_COLOR = 0xFF000000;
    /**
     * Channel values (0 to 255) for the color being edited; updateColor combines them into one
     * ARGB int.
     */
    private int mRed = 0;
    private int mGreen = 0;
    private int mBlue = 0;
    private int mAlpha = 255;
    /**
     * From and to are the start and end colors of the fill shader kept in mTheme; stroke is used
     * only for the preview outline.
     */
    private int mColorFrom = 0xFF000000;
    private int mColorTo = 0xFF000000;
    private int mColorStroke = 0xFF000000;

    private String mTextOriginal;
    /**
     * Stays -1 when no theme extra was passed, and is only applied to the font selector when it is
     * 0 or more.
     */
    private int mTypefaceOriginal = -1;
    private PaintTheme mTheme;

    /**
     * Chooses which of the three colors the seekbars edit and which one the color cancel button
     * restores.
     */
    private enum ColorMode {FROM, TO, STROKE}

    private TextInputView mTextView;
    private EditText mEdit;
    private RelativeLayout mLayout;

    private StyleImageView mStyleView;
    private ImageView mFromView, mToView, mStrokeView;
    private LinearLayout mStyleLayout, mFromLayout, mToLayout, mStrokeLayout;
    private LinearLayout mResetLayout;

    private LinearLayout mOkLayout, mCancelLayout;
    private LinearLayout mColorLayout, mColorInnerLayout, mColorOkLayout, mColorCancelLayout;
    private ColorMode mColorMode;
    /**
     * The chosen color as it was when its swatch was tapped, so the color cancel button can put it
     * back.
     */
    private int mColorPrev;

    private SeekBar mRedBar, mGreenBar, mBlueBar, mAlphaBar;
    private TextView mRedText, mGreenText, mBlueText, mAlphaText;

    private FontSelector mFontSelector;

    /**
     * setupText must run before setupUi, because setupUi reads mTextOriginal, mTypefaceOriginal
     * and mTheme, which setupText fills in.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_input);

        // read the passed text and theme
        setupText();

        // setup other views
        setupUi();
    }

    private void setupUi() {
        mLayout = (RelativeLayout) findViewById(R.id.main_layout);

        // create views
        mFontSelector = new FontSelector(this);
        // The selector is built before any drawing, because every preview draw asks it for the
        // typeface.
        if (mTypefaceOriginal >= 0) mFontSelector.setSelect(mTypefaceOriginal);
        mTextView = (TextInputView) findViewById(R.id.textinput_view);
        setupEditText();
        // Must come before setupColorSelection, which sets the backgrounds of the swatch views
        // found here.
        setupColorViews();
        setupColorSelection();

        mOkLayout = (LinearLayout) findViewById(R.id.ok_button_layout);
        mCancelLayout = (LinearLayout) findViewById(R.id.cancel_button_layout);
        mOkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before finish() so the caller receives it.
                setReturnResults();
                finish();
            }
        });
        mCancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set, so the caller gets the default RESULT_CANCELED.
                finish();
            }
        });
    }

    /**
     * Both extras must be present; if either is missing, every field keeps its default and mTheme
     * stays null until setupColorViews builds a default theme.
     */
    private void setupText() {
        // get Extras set by the activity that launched this one
        final Intent intent = getIntent();
        final String[] text = intent.getStringArrayExtra("text");
        final int[] theme = intent.getIntArrayExtra("theme");

        if (text != null && theme != null) {
            mTextOriginal = text[0];
            mColorFrom = theme[0];
            mColorTo = theme[1];
            mColorStroke = theme[2];
            final PaintTheme.ShaderType sType;
            // theme[3] is compared with the enum ordinals; any other value, including one out of
            // range, falls back to Gradient.
            if (PaintTheme.ShaderType.VLinear.ordinal() == theme[3])
                sType = PaintTheme.ShaderType.VLinear;
            else if (PaintTheme.ShaderType.HLinear.ordinal() == theme[3])
                sType = PaintTheme.ShaderType.HLinear;
            else
                sType = PaintTheme.ShaderType.Gradient;
            // The theme holds only the fill colors and shader type; the stroke color stays in
            // mColorStroke.
            mTheme = new PaintTheme(this, mColorFrom, Paint.Style.FILL, PaintTheme.PEffect.None, sType, mColorTo);
            mTypefaceOriginal = theme[4];
        }
    }

    private void setupEditText() {
        mEdit = (EditText) findViewById(R.id.input_editText);
        mEdit.setFocusableInTouchMode(true);
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(mEdit, InputMethodManager.SHOW_IMPLICIT);
        // The text is set before the watcher is registered, so this first fill does not go through
        // invalidateTextView.
        if (mTextOriginal != null) mEdit.setText(mTextOriginal);
        // set edit text listener for change
        mEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit repaints the preview, which reads the text back through getText.
                invalidateTextView();
            }
        });
        mEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter hides the keyboard on key-up; returning false leaves the key unconsumed so
                // the EditText still handles it.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        // Hide the keyboard
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                return false;
            }
        });
    }

    /**
     * Builds arrays with the same layout that setupText reads, so the result can be passed back
     * into this activity as its input.
     */
    private void setReturnResults() {
        // return selected string and color
        Intent intent = new Intent();
        String[] text = {getText()};
        intent.putExtra("text", text);
        // The shader type is read from mTheme because style clicks change it there and nowhere
        // else.
        int[] theme = {getColorFrom(), getColorTo(), getColorStroke(), mTheme.shader().ordinal(), mFontSelector.getSelect()};
        intent.putExtra("theme", theme);
        setResult(Activity.RESULT_OK, intent);
    }

    private void setupColorViews() {
        mStyleView = (StyleImageView) findViewById(R.id.color_style_imageview);
        // if no theme being passed, set to default
        if (mTheme == null)
            mTheme = new PaintTheme(this, 0xFF000000, Paint.Style.FILL, PaintTheme.PEffect.None, PaintTheme.ShaderType.VLinear, 0xFF000000);
        mStyleView.setTheme(mTheme);
        mStyleLayout = (LinearLayout) findViewById(R.id.color_style_layout);
        mFromView = (ImageView) findViewById(R.id.color_from_imageview);
        mFromLayout = (LinearLayout) findViewById(R.id.color_from_layout);
        mToView = (ImageView) findViewById(R.id.color_to_imageview);
        mToLayout = (LinearLayout) findViewById(R.id.color_to_layout);
        mStrokeView = (ImageView) findViewById(R.id.color_stroke_imageview);
        mStrokeLayout = (LinearLayout) findViewById(R.id.color_stroke_layout);

        // set onclick listeners
        mStyleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // select next shader type
                mTheme.nextShader();
                mTextView.invalidate();
                updateStyleColor();
            }
        });
        mFromView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode must be set before setColor(), which uses it to pick the color to load.
                // The old value is saved for the color cancel button. The To and Stroke swatches
                // follow the same steps.
                mColorMode = ColorMode.FROM;
                setColor();
                mColorPrev = mColorFrom;
                popupColorSelection();
            }
        });
        mToView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mColorMode = ColorMode.TO;
                setColor();
                mColorPrev = mColorTo;
                popupColorSelection();
            }
        });
        mStrokeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mColorMode = ColorMode.STROKE;
                setColor();
                mColorPrev = mColorStroke;
                popupColorSelection();
            }
        });
        mResetLayout = (LinearLayout) findViewById(R.id.color_reset_layout);
        mResetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The color panel is closed first so that the bars do not go on editing a color
                // that has just been replaced.
                withdrawColorSelection();

                // reset color and typeface
                mColorFrom = DEFAULT_COLOR;
                mColorTo = DEFAULT_COLOR;
                mColorStroke = DEFAULT_COLOR;
                mFromView.setBackgroundColor(mColorFrom);
                mToView.setBackgroundColor(mColorTo);
                mStrokeView.setBackgroundColor(mColorStroke);

                mTheme.setColor(DEFAULT_COLOR);
                mTheme.setEndColor(DEFAULT_COLOR);
                mTheme.setShader(PaintTheme.ShaderType.VLinear);
                mFontSelector.setSelect(-1);

                // The swatches, style view, preview and font list are redrawn so that they show
                // the defaults.
                mStyleLayout.invalidate();
                mFromLayout.invalidate();
                mToLayout.invalidate();
                mStrokeLayout.invalidate();
                mTextView.invalidate();
                mFontSelector.invalidateViews();
            }
        });
    }

    private void setupColorSelection() {
        mColorLayout = (LinearLayout) findViewById(R.id.color_layout);
        mColorInnerLayout = (LinearLayout) findViewById(R.id.color_inner_layout);
        // The panel starts hidden; popup and withdraw decide what to do by checking this
        // visibility.
        mColorInnerLayout.setVisibility(View.GONE);
        mColorOkLayout = (LinearLayout) findViewById(R.id.color_ok_button_layout);
        mColorCancelLayout = (LinearLayout) findViewById(R.id.color_cancel_button_layout);
        mColorOkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Colors are already applied live while the bars move, so OK only closes the panel
                // and refreshes the views.
                withdrawColorSelection();
                mTextView.invalidate();
                updateStyleColor();
            }
        });
        mColorCancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts mColorPrev back into the field that the current mode points at.
                // updateStyleColor then copies from and to back into the theme, so the style view
                // matches again.
                if (mColorMode == ColorMode.FROM) {
                    mColorFrom = mColorPrev;
                    mFromView.setBackgroundColor(mColorFrom);
                    mFromLayout.invalidate();
                } else if (mColorMode == ColorMode.TO) {
                    mColorTo = mColorPrev;
                    mToView.setBackgroundColor(mColorTo);
                    mToLayout.invalidate();
                } else if (mColorMode == ColorMode.STROKE) {
                    mColorStroke = mColorPrev;
                    mStrokeView.setBackgroundColor(mColorStroke);
                    mStrokeLayout.invalidate();
                }
                updateStyleColor();
                withdrawColorSelection();
                mTextView.invalidate();
            }
        });

        mRedBar = (SeekBar) findViewById(R.id.red_seekbar);
        mGreenBar = (SeekBar) findViewById(R.id.green_seekbar);
        mBlueBar = (SeekBar) findViewById(R.id.blue_seekbar);
        mAlphaBar = (SeekBar) findViewById(R.id.alpha_seekbar);
        mRedText = (TextView) findViewById(R.id.red_textview);
        mGreenText = (TextView) findViewById(R.id.green_textview);
        mBlueText = (TextView) findViewById(R.id.blue_textview);
        mAlphaText = (TextView) findViewById(R.id.alpha_textview);

        // The activity listens to all four bars, and onProgressChanged tells them apart by object
        // identity.
        mRedBar.setOnSeekBarChangeListener(this);
        mGreenBar.setOnSeekBarChangeListener(this);
        mBlueBar.setOnSeekBarChangeListener(this);
        mAlphaBar.setOnSeekBarChangeListener(this);

        // Shows the starting colors, taken either from the extras or from the field defaults.
        mFromView.setBackgroundColor(mColorFrom);
        mToView.setBackgroundColor(mColorTo);
        mStrokeView.setBackgroundColor(mColorStroke);
    }

    public int getColorFrom() {
        return mColorFrom;
    }

    public int getColorTo() {
        return mColorTo;
    }

    public int getColorStroke() {
        return mColorStroke;
    }

    public Typeface getTypeface() {
        return mFontSelector.getSelectedTypeface();
    }

    public String getText() {
        return mEdit.getText().toString();
    }

    public PaintTheme getPaintTheme() {
        return mTheme;
    }

    /**
     * Gives the anonymous listeners a short way to reach this activity.
     */
    private Activity getActivity() { return this; }

    public void invalidateTextView() {
        mTextView.invalidate();
    }

    /**
     * If the panel is already open because another swatch was tapped, refreshColorSelection slides
     * it out. Its end callback sets the panel to GONE and calls this method again, which then
     * takes the slide-in branch.
     */
    private void popupColorSelection() {
        if (mColorInnerLayout.getVisibility() == View.VISIBLE) {
            refreshColorSelection();
            mColorLayout.invalidate();
        } else {
            mColorLayout.bringToFront();
            mColorLayout.invalidate();
            mColorInnerLayout.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.push_down_in);
            // Without fill-after the view would jump back to its pre-animation state when the
            // slide ended.
            anim.setFillAfter(true); // keep the end state
            mColorInnerLayout.startAnimation(anim);
        }
    }

    /**
     * Visibility becomes GONE only when the slide-out ends, so the panel stays visible while it
     * animates out. If the panel is already hidden, nothing is animated.
     */
    private void withdrawColorSelection() {
        if (mColorInnerLayout.getVisibility() == View.GONE) {
            mColorInnerLayout.invalidate();
        } else {
            mColorLayout.bringToFront();
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
            anim.setFillAfter(true); // keep the end state
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mColorInnerLayout.setVisibility(View.GONE);
                }
            });
            mColorInnerLayout.startAnimation(anim);
        }
    }

    private void refreshColorSelection() {
        mColorLayout.bringToFront();
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
        // A 250 ms slide-out is used here, followed by the slide-in.
        anim.setDuration(250);
        anim.setFillAfter(true); // keep the end state
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                mColorInnerLayout.setVisibility(View.GONE);
                popupColorSelection();
            }
        });
        mColorInnerLayout.startAnimation(anim);
    }

    /**
     * Splits an ARGB int into channels for the bars and labels. The setProgress calls reach
     * onProgressChanged with fromUser false, which is ignored, so loading a color does not write
     * it back.
     */
    private void setColor(int color) {
        mRed = Color.red(color);
        mGreen = Color.green(color);
        mBlue = Color.blue(color);
        mAlpha = Color.alpha(color);
        mRedBar.setProgress(mRed);
        mGreenBar.setProgress(mGreen);
        mBlueBar.setProgress(mBlue);
        mAlphaBar.setProgress(mAlpha);
        mRedText.setText(String.valueOf(mRed));
        mGreenText.setText(String.valueOf(mGreen));
        mBlueText.setText(String.valueOf(mBlue));
        mAlphaText.setText(String.valueOf(mAlpha));
    }

    /**
     * Does nothing when no mode has been chosen yet.
     */
    private void setColor() {
        if (mColorMode == ColorMode.FROM)
            setColor(mColorFrom);
        else if (mColorMode == ColorMode.TO)
            setColor(mColorTo);
        else if (mColorMode == ColorMode.STROKE)
            setColor(mColorStroke);
    }

    /**
     * Only from and to are passed to the theme; the stroke color is read by the preview straight
     * from mColorStroke.
     */
    private void updateStyleColor() {
        mTheme.setColor(mColorFrom);
        mTheme.setEndColor(mColorTo);
        mStyleLayout.invalidate();
    }

    /**
     * Rebuilds the edited color from the current channels; for example, alpha 255, red 255, green
     * 0 and blue 0 give 0xFFFF0000.
     */
    private void updateColor() {
        if (mColorMode == ColorMode.FROM) {
            mColorFrom = Color.argb(mAlpha, mRed, mGreen, mBlue);
            mFromView.setBackgroundColor(mColorFrom);
            mFromLayout.invalidate();
            updateStyleColor();
        } else if (mColorMode == ColorMode.TO) {
            mColorTo = Color.argb(mAlpha, mRed, mGreen, mBlue);
            mToView.setBackgroundColor(mColorTo);
            mToLayout.invalidate();
            updateStyleColor();
        } else if (mColorMode == ColorMode.STROKE) {
            mColorStroke = Color.argb(mAlpha, mRed, mGreen, mBlue);
            mStrokeView.setBackgroundColor(mColorStroke);
            mStrokeLayout.invalidate();
        }
        mTextView.invalidate();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made in code by setColor(int) are skipped, so only user drags change a color.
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
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
