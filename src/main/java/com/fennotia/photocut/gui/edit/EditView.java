/*
 * Hosts the photo editing canvas on a SurfaceView and splits work between the UI thread and a
 * private DrawThread that renders through ObjectBuilder. Touch events arrive in onTouchEvent,
 * where addEvent turns short, nearly still taps straight into builder clicks and queues other
 * gestures into mEvents. The draw thread drains that queue through dispatchEvent and feeds each
 * event to the builder's start, update or end touch call under the builder's lock. It repaints
 * after each event. The thread sleeps between bursts and is woken by an interrupt when events are
 * queued; surfaceCreated starts it and surfaceDestroyed stops and joins it.
 */
package com.fennotia.photocut.gui.edit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fennotia.photocut.R;
import com.fennotia.photocut.gui.objects.ObjectBuilder;
import com.fennotia.photocut.gui.objects.PCMotionEvent;
import com.fennotia.photocut.gui.util.MaskType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EditView extends SurfaceView implements SurfaceHolder.Callback {

	public enum EditMode {
		ADD, ATTACH, DELETE, COLORING, SELECT, MOVE, SPIN, CUT, ZOOM, CAMERA, PHOTO, REVERT, ANCHOR, TOBACK, BACKGROUND, SHADOW, TEXT, FILTER, PHOTO_BACKGROUND, TRANSPARENCY, NONE
	}

	private DrawThread mThread;
	/**
	 * Milliseconds allowed between the down event and a later event for the gesture to still count
	 * as a tap.
	 */
	private final static int MAX_CLICK_DURATION = 200;
	/**
	 * Compared against the squared distance moved, so a tap allows under about 14 pixels of
	 * travel; moving 10 px in x and 10 px in y gives 200 and already fails.
	 */
	private final static float MAX_CLICK_MOVE_DISTANCE = 200;

	private static final int ROTATION_CIRCLE_COLOR_1 = Color.DKGRAY;
	private static final int ROTATION_CIRCLE_COLOR_2 = Color.LTGRAY;

	public final static float ROTATION_CIRCLE_RADIUS_RATIO = .35f;
	public final static float ROTATION_CIRCLE_RADIUS_DEFAULT = 120;
	public final static float ROTATION_CIRCLE_SIZE = 30;
	public final static float ROTATION_CIRCLE_EXT = 6;

	/**
	 * Static and shared by all instances; -1 means unset, so the first surfaceChanged fixes the
	 * radius and later size changes keep it.
	 */
	private static float mRotationRadius = -1;

	private SurfaceHolder mHolder;
	private ObjectBuilder mBuilder;
	private Bitmap mSpinBitmap;
	private Bitmap mAnchorBitmap;
	private Bitmap mRedCrossBitmap;
	private Bitmap mRecycleBitmap;
	private Bitmap mEditDoneBitmap;
	private Bitmap mToBackBitmap;
	private Paint mPaint;
	private Rect mDirty;
	private EditMode mMode = EditMode.SELECT;
	private boolean mEnabled = true;
	private int mDisableCount = 0;

	private Path mRotationCircle;

	/**
	 * Filled by the UI thread and read by the draw thread; every access holds its monitor.
	 */
	private final List<PCMotionEvent> mEvents = new ArrayList<PCMotionEvent>();
	/**
	 * Holds a gesture's events on the UI thread until it either ends as a tap or moves far or long
	 * enough to be handed to mEvents.
	 */
	private final List<PCMotionEvent> mEventBuf = new ArrayList<PCMotionEvent>();
	private long mStartClickTime;
	private PointF mStartClickLoc;
	final static int EVENT_SKIP_THRESHOLD = 1;

	public EditView(Context context) {
		super(context);
		init();
	}

	public EditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Casts the context to Activity, so the view must be created in an Activity, and builds the
	 * object model before any surface exists.
	 */
	public void init() {
		mHolder = getHolder();
		mHolder.addCallback(this);
		setFocusable(true);
		mBuilder = new ObjectBuilder((Activity) getContext());
		mBuilder.setMode(mMode);
		mBuilder.build();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A new thread is made for each surface, since a finished Thread cannot be started again.
		mThread = new DrawThread(holder, this);
		mThread.setRunning(true);
		mThread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (mBuilder != null) {
			synchronized (mBuilder) {
				mBuilder.setSize(width, height);
				getBuilder().clearSelected();
				// Example: a 1080 by 1920 surface gives 0.35 * 1080 = 378.
				if (mRotationRadius < 0)
					mRotationRadius = ROTATION_CIRCLE_RADIUS_RATIO
							* Math.min(width, height);
				// Paints once right away, because the draw thread only draws after dispatching an
				// event.
				mThread.draw();
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mThread.setRunning(false);
		mThread.setName("drawThread");
		// Interrupting cuts short the draw thread's five-second sleep so it sees mRunning false
		// without waiting.
		mThread.interrupt();
		boolean retry = true;
		// Keeps joining until the thread has finished, ignoring interrupts of the calling thread,
		// so nothing draws on the surface after it is gone.
		while (retry) {
			try {
				mThread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}

	/** Closes a resource stream once its bitmap is decoded. */
	private static void closeStream(InputStream is) {
		try {
			is.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Each icon getter decodes its raw resource on first use and returns the cached bitmap on
	 * later calls.
	 */
	public Bitmap getSpinBitmap() {
		if (mSpinBitmap == null) {
			InputStream is = getContext().getResources().openRawResource(
					R.drawable.redpin_96_96);
			mSpinBitmap = BitmapFactory.decodeStream(is);
			closeStream(is);
		}

		return mSpinBitmap;
	}

	public Bitmap getAnchorBitmap() {
		if (mAnchorBitmap == null) {
			InputStream is = getContext().getResources().openRawResource(
					R.drawable.anchor);
			mAnchorBitmap = BitmapFactory.decodeStream(is);
			closeStream(is);
		}

		return mAnchorBitmap;
	}

	public Bitmap getRedCrossBitmap() {
		if (mRedCrossBitmap == null) {
			InputStream is = getContext().getResources().openRawResource(
					R.drawable.red_cross);
			mRedCrossBitmap = BitmapFactory.decodeStream(is);
			closeStream(is);
		}
		return mRedCrossBitmap;
	}

	public Bitmap getRecycleBitmap() {
		if (mRecycleBitmap == null) {
			InputStream is = getContext().getResources().openRawResource(
					R.drawable.recycle);
			mRecycleBitmap = BitmapFactory.decodeStream(is);
			closeStream(is);
		}
		return mRecycleBitmap;
	}

	public Bitmap getEditDoneBitmap() {
		if (mEditDoneBitmap == null) {
			InputStream is = getContext().getResources().openRawResource(
					R.drawable.edit_done);
			mEditDoneBitmap = BitmapFactory.decodeStream(is);
			closeStream(is);
		}
		return mEditDoneBitmap;
	}

	public Bitmap getToBackBitmap() {
		if (mToBackBitmap == null) {
			InputStream is = getContext().getResources().openRawResource(
					R.drawable.to_back);
			mToBackBitmap = BitmapFactory.decodeStream(is);
			closeStream(is);
		}
		return mToBackBitmap;
	}

	public int getRotationCircleColor() {
		// Picks light gray only when the background is within 9 of dark gray on each of red, green
		// and blue; e.g. a 0x4A4A4A background differs from 0x444444 by 6 per channel and gets
		// light gray.
		int color1 = mBuilder.getBackgroundColor(),
				color2 = Color.DKGRAY;
		int delta = Color.red(color1) - Color.red(color2);
		if (delta < 10 && delta > -10) {
			delta = Color.green(color1) - Color.green(color2);
			if (delta < 10 && delta > -10) {
				delta = Color.blue(color1) - Color.blue(color2);
				if (delta < 10 && delta > -10)
					return ROTATION_CIRCLE_COLOR_2;
			}
		}

		return ROTATION_CIRCLE_COLOR_1;

	}

	public static float circleRadius() {
		// Falls back to 120 until surfaceChanged has set a radius.
		return (mRotationRadius > 0) ? mRotationRadius
				: ROTATION_CIRCLE_RADIUS_DEFAULT;
	}

	public static float circleColoringRadius() {
		// At the default radius this gives 120 - 6 - 12 = 102.
		return circleRadius() - ROTATION_CIRCLE_EXT - 12;
	}

	public static float circleSize() {
		return ROTATION_CIRCLE_SIZE;
	}

	public static float circleExt() {
		return ROTATION_CIRCLE_EXT;
	}

	public Path getRotationCircle() {
		// The path is built once and cached, so it keeps whatever radius circleRadius returned at
		// the first call.
		if (mRotationCircle != null)
			return mRotationCircle;

		mRotationCircle = new Path();
		// Each band spans radius r to r + 30: the outer arc runs 90 degrees forward, the inner arc
		// runs back, and close joins them into a ring segment.
		float dist = circleRadius() + circleSize();
		RectF rect = new RectF(-dist, -dist, dist, dist);
		// Android angles grow clockwise from the positive x axis with y pointing down, so 225 to
		// 315 is the upper quarter and 45 to 135 the lower one.
		mRotationCircle.arcTo(rect, 225, 90, true);
		dist = circleRadius();
		rect.set(-dist, -dist, dist, dist);
		mRotationCircle.arcTo(rect, 315, -90, false);
		mRotationCircle.close();

		dist = circleRadius() + circleSize();
		rect.set(-dist, -dist, dist, dist);
		mRotationCircle.arcTo(rect, 45, 90, true);
		dist = circleRadius();
		rect.set(-dist, -dist, dist, dist);
		mRotationCircle.arcTo(rect, 135, -90, false);
		mRotationCircle.close();

		// Places one arrow at each end of both bands.
		addRotationTriangle(true, -1, 45);
		addRotationTriangle(false, -1, -45);
		addRotationTriangle(true, 1, -45);
		addRotationTriangle(false, 1, 45);

		return mRotationCircle;
	}

	public void addRotationTriangle(boolean rightDir, float yMulti, float degree) {
		Path path = new Path(getRotationTriangle(rightDir));
		Matrix matrix = new Matrix();
		// Moves the triangle to the middle of the band, radius plus half the band width (135 at
		// the default radius), above the center for yMulti -1 and below for 1, then rotates it
		// about the center to an arc end.
		matrix.setTranslate(0, (circleRadius() + circleSize() / 2) * yMulti);
		matrix.postRotate(degree);
		path.transform(matrix);
		mRotationCircle.addPath(path);
	}

	public Path getRotationTriangle(boolean rightDir) {
		Path shape = new Path();
		// With the constants dist is 30 + 6 = 36, so the triangle is 72 high and its tip sits 36
		// toward +x or -x.
		float dist = circleSize() + circleExt();
		shape.moveTo(0, -dist);
		shape.lineTo(rightDir ? dist : -dist, 0);
		shape.lineTo(0, dist);
		shape.lineTo(0, -dist);

		return shape;
	}

	static int drawCount = 0;

	@Override
	public void onDraw(Canvas canvas) {
		if (mBuilder != null && canvas != null && mEnabled) {
			drawCount++;

			if (mPaint == null) {
				mPaint = new Paint();
				mPaint.setDither(true);
				mPaint.setAntiAlias(true);
			}

			// With a global matrix, the background and the transformed base bitmap are drawn;
			// without one, the base bitmap is drawn untransformed and the top layer over it with
			// the builder's own matrix, and the matrix is reset afterwards.
			Matrix matrix = mBuilder.getGlobalMatrix();

			if (matrix != null) {
				mBuilder.drawBackground(canvas, mPaint);
				canvas.setMatrix(matrix);
				canvas.drawBitmap(mBuilder.getBaseBitmap(), 0, 0, mPaint);
				canvas.setMatrix(null);
			} else {
				canvas.drawBitmap(mBuilder.getBaseBitmap(), 0, 0, mPaint);
				canvas.setMatrix(mBuilder.getMatrix());
				mBuilder.drawTopLayer(canvas, mPaint);
				canvas.setMatrix(null);
			}
		}

	}

	public void redraw() {
		// Does nothing while disabled; the thread's draw method runs on the calling thread here,
		// not on the draw thread.
		if (mBuilder != null && mEnabled) {
			mBuilder.redraw();

			if (mThread != null)
				mThread.draw();
		}
	}

	public void clearTextCache() {
		if (mBuilder != null && mBuilder.getLayerManager() != null)
			mBuilder.getLayerManager().clearTextCache();
	}

	public void redraw(boolean forceUpdateBaseBitmap) {
		redraw();
	}

	public void setMode(EditMode mode) {
		mMode = mode;

		// The builder reports whether the mode change needs a repaint.
		if (mBuilder.setMode(mode))
			redraw();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// A true result means events were queued, and the interrupt wakes the sleeping draw
		// thread; returning true always keeps the rest of the gesture coming to this view.
		if (mEnabled && addEvent(event)) {
			if (mThread != null)
				mThread.interrupt();
		}

		return true;
	}

	/**
	 * Debug helper printing every historical and the current position of each pointer to standard
	 * output.
	 */
	public void printSamples(MotionEvent ev) {
		final int historySize = ev.getHistorySize();
		final int pointerCount = ev.getPointerCount();
		for (int h = 0; h < historySize; h++) {
			System.out.printf("\nAt time %d:",

			ev.getHistoricalEventTime(h));
			for (int p = 0; p < pointerCount; p++) {

				System.out.printf("  pointer %d: (%f,%f)",

				ev.getPointerId(p), ev.getHistoricalX(p, h),

				ev.getHistoricalY(p, h));
			}
		}
		System.out.printf("\nAt time %d:", ev.getEventTime());
		for (int p = 0; p < pointerCount; p++) {
			System.out.printf("  pointer %d: (%f,%f)", ev.getPointerId(p),
					ev.getX(p), ev.getY(p));
		}
		System.out.printf("\n");
	}

	public ObjectBuilder getBuilder() {
		return mBuilder;
	}

	public EditMode getMode() {
		return mMode;
	}

	public void setDirty(Rect rect) {
		mDirty = rect;
	}

	public void setMask(MaskType type) {
		mBuilder.setMask(type);
	}

	public void addMaskObject(MaskType type) {
		// Free-form mask types are not added as objects here.
		if (!type.isFree()) {
			mBuilder.addMaskObject(type);
			redraw();
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Disables nest: two disables and one enable leave the count at 1 and the view off; an
		// unmatched enable drives it to -1, which also leaves it off.
		synchronized (this) {
			super.setEnabled(enabled);

			if (!enabled)
				mDisableCount++;
			else
				mDisableCount--;

			mEnabled = (mDisableCount == 0);
		}
	}

	public boolean addEvent(MotionEvent ev) {
		boolean consumed = true;
		boolean endLocal = false;
		int action = ev.getActionMasked();

		// A down starts a new buffered gesture and records its time and position; returning false
		// means the draw thread is not woken yet.
		if (action == MotionEvent.ACTION_DOWN) {
			mEventBuf.add(new PCMotionEvent(ev));
			mStartClickTime = Calendar.getInstance().getTimeInMillis();
			mStartClickLoc = PCMotionEvent.getInitialLocation(ev);
			if (getBuilder().peekStartEvent(mEventBuf.get(0)))
				redraw();

			consumed = false;
		} else {
			// A non-empty buffer means the gesture has not been handed to the draw thread yet.
			if (!mEventBuf.isEmpty()) {
				mEventBuf.add(new PCMotionEvent(ev));
				endLocal = true;
				PointF point = PCMotionEvent.getLastLocation(ev);
				long duration = Calendar.getInstance().getTimeInMillis()
						- mStartClickTime;
				float dist = (point.x - mStartClickLoc.x)
						* (point.x - mStartClickLoc.x)
						+ (point.y - mStartClickLoc.y)
						* (point.y - mStartClickLoc.y);
				// Example: an up 150 ms after the down and 5 px away (squared 25) is a tap, so the
				// mode switches to SELECT, the original down event goes to clickEvent and the
				// buffer is dropped. A move within the same limits stays buffered.
				if (duration < MAX_CLICK_DURATION && dist < MAX_CLICK_MOVE_DISTANCE) {
					if (action == MotionEvent.ACTION_UP
							|| action == MotionEvent.ACTION_CANCEL) {
						setMode(EditMode.SELECT);
						getBuilder().clickEvent(mEventBuf.get(0));
						setDirty(null);
						redraw();
						mEventBuf.clear();
					}

					return false;
				}
			}

			// Once the tap limits are exceeded the whole buffer moves in order to the shared
			// queue; the buffer then stays empty, so later events of the gesture go straight into
			// mEvents.
			synchronized (mEvents) {
				if (!mEventBuf.isEmpty()) {
					for (PCMotionEvent event : mEventBuf)
						mEvents.add(event);

					mEventBuf.clear();
				}
				// When the buffer was used, the current event is already in it and would otherwise
				// be queued twice.
				if (!endLocal)
					mEvents.add(new PCMotionEvent(ev));
			}
		}

		return consumed;
	}

	// Skips queued move events, stopping at the first up/down/cancel event
	public PCMotionEvent dispatchEvent() {
		// Example: [MOVE a, MOVE b, MOVE c] returns b and leaves c for the next call; [MOVE a, UP,
		// MOVE c] drops a and returns UP. A single queued event is returned as is.
		synchronized (mEvents) {
			if (!mEvents.isEmpty()) {
				PCMotionEvent event = null;

				while (mEvents.size() > 1) {

					event = mEvents.remove(0);
					int action = event.getActionMasked();
					if (action == MotionEvent.ACTION_UP
							|| action == MotionEvent.ACTION_CANCEL
							|| action == MotionEvent.ACTION_DOWN
							|| action == MotionEvent.ACTION_POINTER_UP
							|| action == MotionEvent.ACTION_POINTER_DOWN) {
						break;
					}

				}

				if (event != null)
					return event;

				return mEvents.remove(0);
			}

			return null;
		}

	}

	public void revert() {
		if (mBuilder != null) {
			mBuilder.revert();
			redraw();
		}
	}

	public void setSelectedAsBackground() {
		if (mBuilder != null) {
			mBuilder.setSelectedAsBackground();
			redraw();
		}
	}

	public void setSelectedAsForeground() {
		if (mBuilder != null) {
			mBuilder.setSelectedAsForeground();
			redraw();
		}
	}

	public boolean addPhoto(String imagePath) {
		boolean success = false;

		if (mBuilder != null && mBuilder.addPhoto(imagePath)) {
			redraw();
			success = true;
		}

		return success;
	}

	public boolean addText() {
		boolean success = false;

		if (mBuilder != null && mBuilder.addText()) {
			redraw();
			success = true;
		}

		return success;
	}

	private class DrawThread extends Thread {

		/**
		 * Cleared by surfaceDestroyed to end the run loop.
		 */
		private boolean mRunning = true;

		private SurfaceHolder mHolder;
		private EditView mView;

		public DrawThread(SurfaceHolder holder, EditView view) {
			mHolder = holder;
			mView = view;
		}

		public void setRunning(boolean run) {
			mRunning = run;
		}

		public boolean dispatchEvent() {
			// A false result ends run's draining loop.
			PCMotionEvent event = mView.dispatchEvent();

			if (event == null)
				return false;

			processEvent(event);
			return true;

		}

		private void processEvent(PCMotionEvent ev) {
			Rect rect;
			int action = ev.getActionMasked();
			ObjectBuilder builder = mView.getBuilder();
			// Holding the builder lock keeps surfaceChanged from resizing the builder in the
			// middle of an event; pointer down and up events, like moves, go to updateTouchEvent.
			synchronized (builder) {
				if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_CANCEL) {
					mView.setDirty(null);
					mView.getBuilder().endTouchEvent(ev);
				} else {
					if (action == MotionEvent.ACTION_DOWN) {
						rect = mView.getBuilder().startTouchEvent(ev);
						mView.setDirty(rect);
						mView.setDirty(null);
					} else {
						rect = mView.getBuilder().updateTouchEvent(ev);
						mView.setDirty(rect);
						mView.setDirty(null);
					}
				}
			}
		}

		public void draw() {
			Canvas canvas = null;
			try {
				// A null rect locks the whole surface; onDraw accepts a null canvas, and the
				// canvas is posted only when one was obtained.
				canvas = mHolder.lockCanvas(null);
				mView.onDraw(canvas);
			} finally {
				if (canvas != null) {
					mHolder.unlockCanvasAndPost(canvas);
				}
			}
		}

		@Override
		public void run() {
			// Draws once after each dispatched event, then sleeps up to five seconds or until
			// onTouchEvent or surfaceDestroyed interrupts it.
			while (mRunning) {
				while (dispatchEvent()) {
					draw();
				}

				try {
					Thread.sleep(5000);
				} catch (InterruptedException ex) {

				}
			}
		}
	}
}
