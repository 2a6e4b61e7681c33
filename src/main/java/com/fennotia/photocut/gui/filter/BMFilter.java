package com.fennotia.photocut.gui.filter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.fennotia.photocut.gui.edit.EditActivity;

import java.util.Random;

/**
 * Pixel filters for FilterAdapter. Every filter takes (src, create, ...): with create true it
 * returns a new bitmap and leaves src as it is, with create false it writes into src (which must
 * be mutable) and returns it. Alpha is kept as it is. With setShowProgress(true) each filter
 * reports its progress to the EditActivity it was given, ending with 100.
 */
public class BMFilter {

	private static final int NOISE_RANGE = 64;
	private static final int NOISE_ONE_IN = 10;

	private Activity mActivity;
	private boolean mShowProgress = false;
	private Random mRandom = new Random();

	/** Maps one pixel's red, green and blue to a new colour; alpha is put back afterwards. */
	private interface PixelOp {
		int apply(int r, int g, int b);
	}

	public BMFilter(Activity activity) {
		mActivity = activity;
	}

	public void setShowProgress(boolean show) {
		mShowProgress = show;
	}

	private static int clamp(double v) {
		return v < 0 ? 0 : (v > 255 ? 255 : (int) v);
	}

	private static int rgb(double r, double g, double b) {
		return Color.rgb(clamp(r), clamp(g), clamp(b));
	}

	/** Runs op over every pixel of src, or of a copy of it when create is true. */
	private Bitmap apply(Bitmap src, boolean create, PixelOp op) {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] pixels = new int[w * h];
		src.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++) {
			progress(y, h);
			for (int x = 0; x < w; x++) {
				int p = pixels[y * w + x];
				int c = op.apply(Color.red(p), Color.green(p), Color.blue(p));
				pixels[y * w + x] = (p & 0xFF000000) | (c & 0x00FFFFFF);
			}
		}
		return store(src, create, pixels);
	}

	/** Reports row y of h, about every tenth of the rows. */
	private void progress(int y, int h) {
		if (mShowProgress && y % (h / 10 + 1) == 0)
			((EditActivity) mActivity).changeProgress(y * 100 / h);
	}

	private Bitmap store(Bitmap src, boolean create, int[] pixels) {
		if (mShowProgress)
			((EditActivity) mActivity).changeProgress(100);
		Bitmap dst = create ? src.copy(Bitmap.Config.ARGB_8888, true) : src;
		dst.setPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
		return dst;
	}

	/** 3x3 convolution: the weighted sum of each pixel's neighbours (edges repeated) / factor + offset. */
	private Bitmap convolve(Bitmap src, boolean create, int[] kernel, int factor, int offset) {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] in = new int[w * h];
		int[] out = new int[w * h];
		src.getPixels(in, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++) {
			progress(y, h);
			for (int x = 0; x < w; x++) {
				int r = 0, g = 0, b = 0;
				for (int k = 0; k < 9; k++) {
					int nx = Math.min(w - 1, Math.max(0, x + k % 3 - 1));
					int ny = Math.min(h - 1, Math.max(0, y + k / 3 - 1));
					int p = in[ny * w + nx];
					r += Color.red(p) * kernel[k];
					g += Color.green(p) * kernel[k];
					b += Color.blue(p) * kernel[k];
				}
				int c = rgb(r / factor + offset, g / factor + offset, b / factor + offset);
				out[y * w + x] = (in[y * w + x] & 0xFF000000) | (c & 0x00FFFFFF);
			}
		}
		return store(src, create, out);
	}

	private static int grey(int r, int g, int b) {
		return (int) (0.299 * r + 0.587 * g + 0.114 * b);
	}

	public Bitmap greyScale(Bitmap src, boolean create) {
		return apply(src, create, new PixelOp() {
			public int apply(int r, int g, int b) {
				int y = grey(r, g, b);
				return Color.rgb(y, y, y);
			}
		});
	}

	public Bitmap invert(Bitmap src, boolean create) {
		return apply(src, create, new PixelOp() {
			public int apply(int r, int g, int b) {
				return Color.rgb(255 - r, 255 - g, 255 - b);
			}
		});
	}

	/** Each channel becomes 255 * (c / 255) ^ (1 / factor): below 1 darker, above 1 lighter. */
	public Bitmap gamma(Bitmap src, boolean create, final double red, final double green, final double blue) {
		return apply(src, create, new PixelOp() {
			public int apply(int r, int g, int b) {
				return rgb(255 * Math.pow(r / 255.0, 1 / red), 255 * Math.pow(g / 255.0, 1 / green),
						255 * Math.pow(b / 255.0, 1 / blue));
			}
		});
	}

	/** Multiplies each channel by its factor. */
	public Bitmap colorFilter(Bitmap src, boolean create, final double red, final double green, final double blue) {
		return apply(src, create, new PixelOp() {
			public int apply(int r, int g, int b) {
				return rgb(r * red, g * green, b * blue);
			}
		});
	}

	/** The grey level plus the given amount in each channel. */
	public Bitmap sepiaToning(Bitmap src, boolean create, final int red, final int green, final int blue) {
		return apply(src, create, new PixelOp() {
			public int apply(int r, int g, int b) {
				int y = grey(r, g, b);
				return rgb(y + red, y + green, y + blue);
			}
		});
	}

	/** Spreads each channel away from the middle grey by ((100 + value) / 100) squared. */
	public Bitmap contrast(Bitmap src, boolean create, double value) {
		final double contrast = Math.pow((100 + value) / 100, 2);
		return apply(src, create, new PixelOp() {
			public int apply(int r, int g, int b) {
				return rgb((r - 127.5) * contrast + 127.5, (g - 127.5) * contrast + 127.5,
						(b - 127.5) * contrast + 127.5);
			}
		});
	}

	public Bitmap brightness(Bitmap src, boolean create, final int value) {
		return apply(src, create, new PixelOp() {
			public int apply(int r, int g, int b) {
				return rgb(r + value, g + value, b + value);
			}
		});
	}

	public Bitmap gaussianBlur(Bitmap src, boolean create) {
		return convolve(src, create, new int[]{1, 2, 1, 2, 4, 2, 1, 2, 1}, 16, 0);
	}

	public Bitmap sharpen(Bitmap src, boolean create) {
		return convolve(src, create, new int[]{0, -2, 0, -2, 11, -2, 0, -2, 0}, 3, 0);
	}

	public Bitmap meanRemoval(Bitmap src, boolean create) {
		return convolve(src, create, new int[]{-1, -1, -1, -1, 9, -1, -1, -1, -1}, 1, 0);
	}

	public Bitmap smooth(Bitmap src, boolean create) {
		return convolve(src, create, new int[]{1, 1, 1, 1, 5, 1, 1, 1, 1}, 13, 0);
	}

	public Bitmap emboss(Bitmap src, boolean create) {
		return convolve(src, create, new int[]{-1, 0, -1, 0, 4, 0, -1, 0, -1}, 1, 127);
	}

	public Bitmap engrave(Bitmap src, boolean create) {
		return convolve(src, create, new int[]{-2, 0, 0, 0, 2, 0, 0, 0, 0}, 1, 95);
	}

	/** Raises one channel (1 red, 2 green, 3 blue) by the given share of itself. */
	public Bitmap boost(Bitmap src, boolean create, final int channel, final double percent) {
		return apply(src, create, new PixelOp() {
			public int apply(int r, int g, int b) {
				return rgb(channel == 1 ? r * (1 + percent) : r, channel == 2 ? g * (1 + percent) : g,
						channel == 3 ? b * (1 + percent) : b);
			}
		});
	}

	/** Turns the colour difference signals around the grey axis by degree. */
	public Bitmap tint(Bitmap src, boolean create, int degree) {
		final double sin = Math.sin(Math.toRadians(degree));
		final double cos = Math.cos(Math.toRadians(degree));
		return apply(src, create, new PixelOp() {
			public int apply(int r, int g, int b) {
				double y = 0.30 * r + 0.59 * g + 0.11 * b;
				double ry = r - y;
				double by = b - y;
				double ryy = sin * by + cos * ry;
				double byy = cos * by - sin * ry;
				double gyy = -0.51 * ryy - 0.19 * byy;
				return rgb(y + ryy, y + gyy, y + byy);
			}
		});
	}

	/** Random coloured noise: each channel moves by up to NOISE_RANGE either way. */
	public Bitmap flea(Bitmap src, boolean create) {
		return apply(src, create, new PixelOp() {
			public int apply(int r, int g, int b) {
				return rgb(r + noise(), g + noise(), b + noise());
			}
		});
	}

	private int noise() {
		return mRandom.nextInt(2 * NOISE_RANGE + 1) - NOISE_RANGE;
	}

	/** Random black noise: about one pixel in NOISE_ONE_IN turns black. */
	public Bitmap black(Bitmap src, boolean create) {
		return dots(src, create, Color.BLACK);
	}

	/** Random white noise: about one pixel in NOISE_ONE_IN turns white. */
	public Bitmap snow(Bitmap src, boolean create) {
		return dots(src, create, Color.WHITE);
	}

	private Bitmap dots(Bitmap src, boolean create, final int color) {
		return apply(src, create, new PixelOp() {
			public int apply(int r, int g, int b) {
				return mRandom.nextInt(NOISE_ONE_IN) == 0 ? color : Color.rgb(r, g, b);
			}
		});
	}

	/** Multiplies each channel by the shading colour's channel. */
	public Bitmap shading(Bitmap src, boolean create, final int color) {
		return apply(src, create, new PixelOp() {
			public int apply(int r, int g, int b) {
				return Color.rgb(r * Color.red(color) / 255, g * Color.green(color) / 255,
						b * Color.blue(color) / 255);
			}
		});
	}

	/** Moves the saturation level tenths of the way to full. */
	public Bitmap saturation(Bitmap src, boolean create, final int level) {
		return apply(src, create, new PixelOp() {
			public int apply(int r, int g, int b) {
				float[] hsv = new float[3];
				Color.RGBToHSV(r, g, b, hsv);
				hsv[1] = Math.min(1f, hsv[1] + (1 - hsv[1]) * level / 10f);
				return Color.HSVToColor(hsv);
			}
		});
	}

	/** Turns the hue by level tenths of a full turn. */
	public Bitmap hue(Bitmap src, boolean create, final int level) {
		return apply(src, create, new PixelOp() {
			public int apply(int r, int g, int b) {
				float[] hsv = new float[3];
				Color.RGBToHSV(r, g, b, hsv);
				hsv[0] = (hsv[0] + 36f * level) % 360f;
				return Color.HSVToColor(hsv);
			}
		});
	}

	/** Stretches each channel's range in the image to 0..255. */
	public Bitmap contrast_stretch(Bitmap src, boolean create) {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] pixels = new int[w * h];
		src.getPixels(pixels, 0, w, 0, 0, w, h);
		final int[] min = {255, 255, 255};
		final int[] max = {0, 0, 0};
		for (int p : pixels) {
			int[] c = {Color.red(p), Color.green(p), Color.blue(p)};
			for (int i = 0; i < 3; i++) {
				min[i] = Math.min(min[i], c[i]);
				max[i] = Math.max(max[i], c[i]);
			}
		}
		return apply(src, create, new PixelOp() {
			public int apply(int r, int g, int b) {
				return rgb(stretch(r, min[0], max[0]), stretch(g, min[1], max[1]), stretch(b, min[2], max[2]));
			}
		});
	}

	private static double stretch(int c, int min, int max) {
		return max == min ? c : (c - min) * 255.0 / (max - min);
	}
}
