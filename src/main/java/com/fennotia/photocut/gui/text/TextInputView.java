/*
 * Custom view that draws a preview of the typed text on a gray background, filled with the theme's
 * shader and outlined in the stroke color. It keeps no style state of its own: on each draw it
 * reads text, colors, typeface and theme from its host through casts to TextInputActivity, so it
 * works only inside that activity.
 */
package com.fennotia.photocut.gui.text;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.fennotia.photocut.gui.util.PaintTheme;
import com.fennotia.photocut.gui.util.StyleImageView;

public class TextInputView extends View {

    /**
     * Values in pixels, since Paint.setTextSize and setStrokeWidth take pixels.
     */
    final private int FONT_SIZE = 50;
    final private int STROKE_WIDTH = 2;
    private Paint mFillPaint, mStrokePaint;
    private String mString = "";
    private Rect mBounds = new Rect();
    private Activity mActivity;

    public TextInputView(Context context) { this(context, null); mActivity = (Activity) context; }
    public TextInputView(Context context, AttributeSet attrs) { super(context, attrs); mActivity = (Activity) context; }
    public TextInputView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); mActivity = (Activity) context; }

    /**
     * Each accessor casts the host activity on every call.
     */
    private int getColorFrom() { return ((TextInputActivity) mActivity).getColorFrom(); }
    private int getColorTo() { return ((TextInputActivity) mActivity).getColorTo(); }
    private int getColorStroke() { return ((TextInputActivity) mActivity).getColorStroke(); }
    private Typeface getTypeface() { return ((TextInputActivity) mActivity).getTypeface(); }
    private String getText() { return ((TextInputActivity) mActivity).getText(); }
    private PaintTheme getTheme()  { return ((TextInputActivity) mActivity).getPaintTheme(); }

    @Override
    protected void onDraw(Canvas canvas) {
        // initialize paint
        if (mFillPaint == null) {
            // The paints are created once on the first draw and then reused; their color, typeface
            // and shader are set again on every draw.
            mFillPaint = new Paint();
            mFillPaint.setDither(true);
            mFillPaint.setAntiAlias(true);
            mFillPaint.setTextSize(FONT_SIZE);
            mFillPaint.setStyle(Paint.Style.FILL);
        }
        if (mStrokePaint == null) {
            mStrokePaint = new Paint();
            mStrokePaint.setDither(true);
            mStrokePaint.setAntiAlias(true);
            mStrokePaint.setTextSize(FONT_SIZE);
            mStrokePaint.setStyle(Paint.Style.STROKE);
            mStrokePaint.setStrokeWidth(STROKE_WIDTH);
        }

        // draw
        canvas.drawColor(Color.GRAY);
        final String text = getText();
        // Empty text draws only the gray background.
        if (text.length() != 0) {
            mFillPaint.setColor(getColorFrom());
            mStrokePaint.setColor(getColorStroke());
            mFillPaint.setTypeface(getTypeface());
            mStrokePaint.setTypeface(getTypeface());

            // get bounds for centering
            mFillPaint.getTextBounds(text, 0, text.length(), mBounds);
            final int x = 10;
            // y is the text baseline, set so the glyph box is roughly centered; for example, a
            // height of 200 and bounds height of 36 give (200 + 36) / 2 - 5 = 113.
            final int y = (getHeight() + mBounds.height()) / 2 - 5;
            // getTextBounds returns the box relative to a baseline at the origin, so the offset
            // moves it to where the text is drawn and the shader spans the glyphs.
            mBounds.offset(x, y);

            final Shader shader = StyleImageView.getShader(mBounds.left, mBounds.top, mBounds.right, mBounds.bottom, getTheme());
            mFillPaint.setShader(shader);
            canvas.drawText(text, x, y, mFillPaint);
            // The stroke is drawn after the fill so the outline sits on top, in a plain color with
            // no shader.
            canvas.drawText(text, x, y, mStrokePaint);
        }
    }
}
