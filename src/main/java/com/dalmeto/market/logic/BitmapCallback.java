/*
 * Receives a loaded Bitmap together with the ImageView it is meant for.
 */
package com.dalmeto.market.logic;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface BitmapCallback {
    
    public void getBitmap(ImageView itemLogo, Bitmap bitmap);
}
