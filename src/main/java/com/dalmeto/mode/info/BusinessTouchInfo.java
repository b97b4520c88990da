/*
 * Pairs a touch rectangle with info and type strings. The strings start empty and the rectangle
 * null. The Rect is stored by reference, so later changes to it show here.
 */
package com.dalmeto.mode.info;

import android.graphics.Rect;

public class BusinessTouchInfo {
	
	private Rect mTouchRect = null;
	private String mTouchInfo = "";
	private String mTouchType = "";
	
	public String getTouchType() {
		return mTouchType;
	}

	public void setTouchType(String mTouchType) {
		this.mTouchType = mTouchType;
	}

	public Rect getTouchRect() {
		return mTouchRect;
	}

	public String getTouchInfo() {
		return mTouchInfo;
	}

	public void setTouchInfo(String mTouchInfo) {
		this.mTouchInfo = mTouchInfo;
	}

	public void setTouchRect(Rect mTouchRect) {
		this.mTouchRect = mTouchRect;
	}
}
