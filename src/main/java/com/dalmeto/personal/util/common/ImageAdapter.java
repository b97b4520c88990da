/*
 * Supplies Gallery items from a list of resource keys, building each ImageView at a screen-scaled
 * size and filling it with the first picture for its key. Bitmaps are loaded through
 * CartoonResUtil and kept in a static WeakHashMap shared by all instances, so a key's bitmap is
 * reused until the entry is dropped or the bitmap is recycled. The list can be replaced or edited
 * in place; the key "0" shows a bundled default drawable instead of a loaded picture.
 */
package com.dalmeto.personal.util.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.dalmeto.R;
import com.dalmeto.util.CartoonResUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class ImageAdapter extends BaseAdapter {

	public static final WeakHashMap<String, Bitmap> BITMAPS = new WeakHashMap<String, Bitmap>();

    /** list */
    private List<String> mResList = new ArrayList<String>();

    /** image width */
    private int mWidth;
    /** image height */
    private int mHeight;

    /** context */
    private Context mContext;

    /**
     * Reference screen size in pixels: items are 162x243 on a 320x480 screen and scale from there.
     */
    private static final float DENSITYTOY = 480;

    private static final float DENSITYTOX = 320;

    private static final int WIDTHRATE = 162;

    private static final int HEIGHTRATE = 243;

    /** 间隔 */
    private static final int RATE = 10;

    public ImageAdapter(List<String> resList, Context context) {

        mContext = context;
        mResList = resList;

        // Width and height scale independently; a 720x1280 screen gives densityX 2.25 and densityY
        // about 2.667, so items are 364x648.
        float densityY = context.getResources().getDisplayMetrics().heightPixels / DENSITYTOY;
        float densityX = context.getResources().getDisplayMetrics().widthPixels / DENSITYTOX;

        mWidth = (int) (densityX * WIDTHRATE);
        mHeight = (int) (densityY * HEIGHTRATE);

    }

    public List<String> getResList() {
        return mResList;
    }

    public void setResList(List<String> resList) {
        this.mResList = resList;
    }

    public void addToResList(String info) {
        if (mResList == null) {
            mResList = new ArrayList<String>();
        }
        this.mResList.add(info);
    }

    /**
     * Removes every entry equal to info; stepping i back after a removal keeps the element shifted
     * into slot i from being skipped.
     */
    public void removeFromResList(String info) {

        if (mResList != null && mResList.size() > 0) {

            for (int i = 0; i < mResList.size(); i++) {
                if (mResList.get(i).equals(info)) {
                    mResList.remove(i);
                    i--;
                }
            }
        }
    }

    public void clearResList() {
        if (!ParsonalUtil.isListNull(mResList)) {
            mResList.clear();
        }
    }

    @Override
    public int getCount() {
        return mResList.size();
    }

    @Override
    public Object getItem(int position) {
        return mResList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {

            ImageView imageview = new ImageView(mContext);

            // "0" marks an entry with no picture; it gets the default drawable as a background and
            // no bitmap.
            if ("0".equals(mResList.get(position))) {
                imageview.setBackgroundResource(R.drawable.default_anim_0001);
            } else {
				Bitmap bmp = getBitMap(position);
				imageview.setImageBitmap(bmp);
            }

            imageview.setScaleType(ImageView.ScaleType.FIT_XY);
            // The screen-scaled size from the constructor becomes the Gallery layout size, and the
            // 10-pixel padding on each side sits inside it.
            imageview.setLayoutParams(new Gallery.LayoutParams(mWidth, mHeight));
            imageview.setPadding(RATE, RATE, RATE, RATE);

            return imageview;
        }

        return convertView;
    }
	
	/**
	 * Checks the shared cache first and reloads when the entry is missing or recycled; a null load
	 * result is not cached, so the next call tries loading again.
	 */
	private Bitmap getBitMap(int position) {
		String key = mResList.get(position);
		Bitmap b = BITMAPS.get(key);
		if (b == null || b.isRecycled()) {
			b = CartoonResUtil.getFirstPic(key);
			if (b != null) {
				BITMAPS.put(key, b);
			} else {
				b = null;
			}
		}
		return b;
	}

}
