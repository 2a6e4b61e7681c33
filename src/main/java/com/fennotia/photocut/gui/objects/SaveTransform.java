/*
 * Holds a scale about a centre point plus an offset, and applies them to a copy of a matrix, scale
 * first and translation second.
 */
package com.fennotia.photocut.gui.objects;

import android.graphics.Matrix;

public class SaveTransform {
	private float mScaleX;
	private float mScaleY;
	private float mScaleCenterX;
	private float mScaleCenterY;
	private float mOffsetX;
	private float mOffsetY;
	public SaveTransform(float scaleX, float scaleY, float scaleCenterX, float scaleCenterY, float offsetX, float offsetY) {
		mScaleX = -1;
		mScaleY = -1;
		mScaleCenterX = -1;
		mScaleCenterY = -1;
		mOffsetX = -1;
		mOffsetY = -1;
		mScaleX = scaleX;
		mScaleY = scaleY;
		mScaleCenterX = scaleCenterX;
		mScaleCenterY = scaleCenterY;
		mOffsetX = offsetX;
		mOffsetY = offsetY;
		
	}
	/**
	 * Leaves m unchanged, and a null m starts from identity. For example, a scale of 2 about (0,0)
	 * and an offset of 10 map the point (5,5) to (20,20).
	 */
	public Matrix addToMatrix(Matrix m) {
			Matrix m2 = m == null ? new Matrix() : new Matrix(m);
			m2.postScale(mScaleX, mScaleY, mScaleCenterX, mScaleCenterY);
			m2.postTranslate(mOffsetX, mOffsetY);
			return m2;
	}
}
