package com.fennotia.photocut.gui.util;

import android.graphics.PointF;

/**
 * Immutable-by-API pair of a zoom scale and a center point; the constructor copies the given
 * center.
 */
public class PCZoom {
	PointF mCenter;
	float mScale;
	public PCZoom(float scale, PointF center){
		mScale = scale;
		mCenter = new PointF(center.x, center.y);
	}
	public float scale(){
		return mScale;
	}
	public PointF center(){
		return mCenter;
	}
}
