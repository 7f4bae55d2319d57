/*
 * Converts between screen pixels and millimetres using the display's density dpi, and reports the
 * screen size in either unit.
 */
package com.fennolor.draw;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenTools {
    private DisplayMetrics	displayMetrics		= null;
    
    private float 			mPX2MMUnit 			= 0.0f;
    
    public ScreenTools(Context context) {
    	this.displayMetrics								= context.getResources().getDisplayMetrics();
    	// 25.4 mm per inch divided by dots per inch gives millimetres per pixel: at 160 dpi one
    	// pixel is about 0.159 mm.
    	this.mPX2MMUnit									= 25.4f / displayMetrics.densityDpi;
    }
    
	public float getMMByPX(float px) {
		return px * this.mPX2MMUnit;
	}
	
	public float getPXByMM(float mm) {
		// Inverse of getMMByPX, so both share the one factor set in the constructor.
		return mm / this.mPX2MMUnit;
	}
	
	public float getScreenWidthByPx() {
		return this.displayMetrics.widthPixels;
	}
	
	public float getScreenWidthByMm() {
		return getMMByPX(getScreenWidthByPx());
	}
	
	public float getScreenHeightByPx() {
		return this.displayMetrics.heightPixels;
	}
	
	public float getScreenHeightByMm() {
		return getMMByPX(getScreenHeightByPx());
	}
	
	public DisplayMetrics getDisplayMetrics() {
		return this.displayMetrics;
	}
	
	public float getmPX2MMUnit() {
		return mPX2MMUnit;
	}
}
