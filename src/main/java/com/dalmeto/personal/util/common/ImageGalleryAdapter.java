/*
 * Adapts a list of ProfileImg entries to Gallery items, each an ImageView showing the decoded
 * picture with a faded mirror reflection beneath it. getView maps a position to an entry in
 * reverse order, resolves the photo URL or code to a file path under the storage roots, and loads
 * it through getBitmap. getBitmap downsamples the picture to the item size and caches it by path
 * in a static map shared by all instances. The item size is chosen once per process from the
 * device model. release recycles and clears the whole cache, and it runs after an
 * OutOfMemoryError.
 */
package com.dalmeto.personal.util.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.dalmeto.R;
import com.dalmeto.personal.mode.ProfileImg;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class ImageGalleryAdapter extends BaseAdapter {

    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(ImageGalleryAdapter.class);
	private Context mContext;
	private List<ProfileImg> mPathList;
	/**
	 * Static cache keyed by file path; it keeps strong references and can hold null values, which
	 * getBitmap treats as a miss.
	 */
	private static HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	private static int mImgWidth = 240;
	/**
	 * The default 240x360 applies to any device not matched below; every size keeps a 2:3 ratio.
	 */
	private static int mImgHeight = 360;
	static {
		// 根据不同机型按比例显示图片
		if (Build.MODEL.equals("U9200") && Build.BRAND.equals("Huawei")) {
			mImgWidth = 240;
			mImgHeight = 360;
		} else if (Build.MODEL.equals("U8860") && Build.BRAND.equals("Huawei")) {
			mImgWidth = 180;
			mImgHeight = 270;
		} else if (Build.MODEL.equals("GT-I9220") && Build.BRAND.equals("samsung")) {
			mImgWidth = 260;
			mImgHeight = 390;
		}

	}

	public ImageGalleryAdapter(Context c, List<ProfileImg> pathList) {
		mContext = c;
		mPathList = pathList;
	}

	@Override
	public int getCount() {
		return mPathList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View imageView = convertView;

		if (convertView == null) {

			// The modulo keeps any position inside the list, then the index is flipped so that
			// position 0 shows the last entry: with 5 entries, position 0 maps to index 4 and
			// position 6 maps to 3.
			int i = position % mPathList.size();
			LOGGER.i("position = " + i);
			i = mPathList.size()- i - 1;
			String path = mPathList.get(i).getPhotoUrl();

			Bitmap bitmap = null;
			// An empty URL skips loading, and getImageView substitutes the default drawable.
			if (TextUtils.isEmpty(path)) {
				imageView = getImageView(bitmap);
				return imageView;
			}
			// A value containing a slash is treated as a URL: the text after the last '=' becomes
			// a file name in the teleshow folder, so "a/b?f=x.lp" gives teleshow/x.lp. If there is
			// no '=', the whole value is used.
			if (path.contains("/")) {
				String name = path.substring(path.lastIndexOf("=") + 1, path.length());
				bitmap = getBitmap(SystemStorage.getResourceRootPath() + "teleshow" + "/" + name);
			} else {
				// Otherwise the value is treated as a code: the first frame in its resource folder
				// is tried first, then the big-image file.
				bitmap = getBitmap(SystemStorage.getResourceRootPath() + path + "/image/0001.lp");
				if (bitmap == null) {
					String downPath = SystemStorage.getBigImagePath() + path + ".lp";
					bitmap = getBitmap(downPath);
				}
			}
			imageView = getImageView(bitmap);
		}
		return imageView;
	}

	private Bitmap getBitmap(String path) {
		Bitmap bitmap = bitmaps.get(path);
		// Decodes on a miss or on a recycled entry. The first pass reads only the dimensions; the
		// sample size is the longer side divided by the matching item side, so a 1080x1620 image
		// with item height 360 gives 1620 / 360 = 4, and an image smaller than the item gives 1.
		if (bitmap == null || bitmap.isRecycled()) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// 设置为ture只获取图片大小
				options.inJustDecodeBounds = true;

				// 返回为空
				BitmapFactory.decodeFile(path, options);
				options.inJustDecodeBounds = false;
				int withBounds;
				if (options.outHeight >= options.outWidth) {

					withBounds = options.outHeight / mImgHeight;
				} else {
					withBounds = options.outWidth / mImgWidth;
				}
				if (withBounds < 1) {
					withBounds = 1;
				}
				options.inSampleSize = withBounds;
				options.inDither = false;
				options.inTempStorage = new byte[ConstantValue.BUFFER];
				options.inPurgeable = true;
				bitmap = BitmapFactory.decodeFile(path, options);
			} catch (OutOfMemoryError e) {
				LOGGER.e("OutOfMemoryError" + e);
				if (bitmap != null) {
					bitmap.recycle();
				}
				// On OutOfMemoryError the whole cache is recycled and cleared and null is
				// returned, so the caller falls back to the default image.
				release();
				return null;
			}
			// A failed decode stores null under the path.
			bitmaps.put(path, bitmap);
		}
		return bitmap;
	}

	/**
	 * Recycles each cached bitmap that is non-null and not yet recycled, then clears the map so
	 * later lookups decode again.
	 */
	public static void release() {
		Collection<Bitmap> c = bitmaps.values();
		System.gc();
		for (Bitmap b : c) {
			if (b != null && !b.isRecycled()) {
				b.recycle();
			}
		}
		LOGGER.e("release Bitmap" + bitmaps);
		bitmaps.clear();
	}

	/**
	 * Builds the item view. A missing bitmap is replaced with the bundled default drawable, then
	 * mirrored and drawn below a 4-pixel gap in a new bitmap 10% taller than the original; a
	 * 240x360 image yields a 240x396 result.
	 */
	private ImageView getImageView(Bitmap originalImage) {

		ImageView imageView = new ImageView(mContext);
		try {
			Bitmap bitmapWithReflection = null;
			if (originalImage == null) {

				originalImage = BitmapFactory.decodeResource(mContext.getResources(),
						R.drawable.default_anim_0001);

			}
			int width = originalImage.getWidth();
			int height = originalImage.getHeight();

			Matrix matrix = new Matrix();
			int reflectionGap = 4;
			matrix.preScale(1, -1);
			// create a Bitmap with the flip matrix applied to it.
			Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, 0, width, height, matrix, false);

			bitmapWithReflection = Bitmap.createBitmap(width, (height / 10) + height, Bitmap.Config.ARGB_8888);

			if (bitmapWithReflection != null) {
				Canvas canvas = new Canvas(bitmapWithReflection);
				// draw in the original image:
				canvas.drawBitmap(originalImage, 0, 0, null);
				// draw in the gap
				Paint deafaultPaint = new Paint();

				canvas.drawRect(0, height, width, height + reflectionGap, deafaultPaint);
				// draw in the reflection
				canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);
				Paint paint = new Paint();
				// Drawn with DST_IN, the gradient from 0x70 alpha down to 0 keeps only part of
				// what is already there, fading the reflection band to transparent toward the
				// bottom.
				LinearGradient shader = new LinearGradient(0, originalImage.getHeight(), 0,
						bitmapWithReflection.getHeight() + reflectionGap, 0x70ffffff, 0x00ffffff,
						Shader.TileMode.CLAMP);
				paint.setShader(shader);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
				canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + reflectionGap, paint);
				BitmapDrawable bd = new BitmapDrawable(bitmapWithReflection);
				bd.setAntiAlias(true);
				imageView.setImageDrawable(bd);
			} else {
				imageView.setImageResource(R.drawable.default_anim_0001);
			}

			int ivWidth = mImgWidth;
			int ivHeight = mImgHeight;
			// The layout size is the fixed item size, not the bitmap size; ImageGallery reads
			// these params when it transforms the child.
			imageView.setLayoutParams(new Gallery.LayoutParams(ivWidth, ivHeight));
		} catch (OutOfMemoryError e) {
			LOGGER.e("OutOfMemoryError", e);
			System.gc();
			release();
		}catch (Exception e) {
			LOGGER.e("Exception", e);
		}
		return imageView;
	}

}
