/*
 * Lists MagicInfo items as a thumbnail with a caption, keeping its own synchronized copy of the
 * items handed to setList. getView reuses a ViewHolder per row, sizes the views by the AppContext
 * scale factors, then picks the thumbnail by action type: "defult" decodes magic/<code>/head.lp
 * from assets, "down" shows the bundled magic_defult drawable, and any other type loads head.lp
 * from under MagicMarketActivity.MAGIC_PATH. Decoded bitmaps go into one static WeakHashMap shared
 * by all instances, and release recycles and empties it.
 */
package com.dalmeto.mode.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.magic.model.MagicInfo;
import com.dalmeto.market.ui.MagicMarketActivity;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.CartoonResUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.WeakHashMap;

/**
 * 魔术市场Gallery适配器
 * 
 */
public class MagicContentAdapter extends BaseAdapter {

    private static final DalmeToLogger LOGGER =
            DalmeToLoggerFactory.getDalmeToLogger(MagicContentAdapter.class);

    private Context mContext;// 上下文对象

    private List<MagicInfo> mBMlist;// 定义变量一条动作数据

    /**
     * Keys are held weakly, so an entry can drop out once its key string is no longer referenced,
     * and the next lookup decodes again.
     */
    private static WeakHashMap<String, Bitmap> bitmaps;

    private AppContext mAc;

    private LayoutInflater mLinflater;

    /**
     * ViewHolder类
     * 
     */
    private static class ViewHolder {

        public ImageView mMap;// 魔术包的图组

        public TextView mFName;

    }

    static {

        bitmaps = new WeakHashMap<String, Bitmap>();

    }

    public MagicContentAdapter(Context mContext) {
        // Starts empty; getCount stays 0 until setList copies items in.
        mBMlist = Collections.synchronizedList(new ArrayList<MagicInfo>());;
        mAc = AppContext.getInstance();
        this.mContext = mContext;
        this.mLinflater = LayoutInflater.from(mContext);
    }

    /**
     * List初始化
     * 
     * @param bmlist
     *            隶属类的List
     */
    public void setList(List<MagicInfo> bmlist) {
        // Clears and copies element by element, so later changes to bmlist are not seen;
        // notifyDataSetChanged is not called here.
        mBMlist.clear();
        int len = bmlist.size();
        for (int i = 0; i < len; i++) {
            mBMlist.add(bmlist.get(i));
        }
        LOGGER.d("得到数据 hs ： " + mBMlist.size());
    }

    @Override
    public int getCount() {
        return mBMlist.size();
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

        Bitmap map = null;

        ViewHolder vch;

        if (convertView == null) {
            convertView = mLinflater.inflate(R.layout.magicmarket_contentitem, null);
            // A holder is built only when a row is inflated, and recycled rows reach their views
            // through the tag.
            vch = new ViewHolder();
            // 初始化布局内部图像控件
            vch.mMap = (ImageView) convertView.findViewById(R.id.magiccontent_map);
            vch.mFName = (TextView) convertView.findViewById(R.id.magiccontent_text);

            float mScareWidth = mAc.getCartoonScaleWidth();
            float mScareHeight = mAc.getCartoonScaleHeight();

            // 缩放处理
            vch.mMap.getLayoutParams().height = (int) (84 * mScareHeight);
            vch.mMap.getLayoutParams().width = (int) (90 * mScareWidth);

            vch.mFName.getLayoutParams().width = (int) (90 * mScareWidth);

            convertView.setTag(vch);

        } else {
            vch = (ViewHolder) convertView.getTag();
        }

        // Guards against a position beyond the list, in which case the row keeps its previous
        // content.
        if (mBMlist.size() > position) {

            // 定义变量一条动作数据填充进来
            String mActionType = mBMlist.get(position).getmCnName();

            String mActionCode = mBMlist.get(position).getCode();

            // 本地数据
            if ("defult".equals(mBMlist.get(position).getActionType())) {
                // For code m01 this builds magic/m01/head.lp; a null code still builds a path, but
                // it is only loaded when the code is non-null.
                String mMapurl = "magic/" + mActionCode + "/" + "head.lp";

                if (mActionType != null) {
                    vch.mFName.setText(mActionType);
                }

                if (mActionCode != null) {
                    map = getImageFromAssetsFile(mMapurl);

                    // A bitmap recycled by release cannot be drawn, so such a result is skipped.
                    if (map != null && !map.isRecycled()) {
                        vch.mMap.setImageBitmap(map);
                    }

                }

                // 从服务器上得到的数据
            } else if ("down".equals(mBMlist.get(position).getActionType())) {

                if (mActionType != null) {
                    vch.mFName.setText(mActionType);
                }

                // Items still on the server show a fixed drawable with no decoding.
                vch.mMap.setImageResource(R.drawable.magic_defult);

                // 从sdcard上得到的数据
            } else {

                if (mActionType != null) {
                    vch.mFName.setText(mActionType);
                }

                // getCode is passed as mActionCode and getmContentCode as mBookCode, giving
                // MAGIC_PATH + contentCode + "/" + code + "/head.lp".
                map = getImageFromSDCard(mBMlist.get(position).getCode(), mBMlist.get(position)
                        .getmContentCode());

                if (map != null && !map.isRecycled()) {
                    vch.mMap.setImageBitmap(map);
                }
            }
        }
        return convertView;
    }

    /**
     * 从sdcard获取图片
     * 
     * @param mActionCode 子内容编码
     * @param mBookCode 内容编码
     * @return bitmap
     */

    private Bitmap getImageFromSDCard(String mActionCode, String mBookCode) {

        // Cache key is the two codes joined, e.g. "a1" and "b2" give "a1b2".
        Bitmap bitmap = bitmaps.get(mActionCode + mBookCode);

        if (bitmap == null || bitmap.isRecycled()) {

            try {

                String murlstr =
                        MagicMarketActivity.MAGIC_PATH + mBookCode + "/" + mActionCode + "/"
                                + "head.lp";
                // If this throws, the exception is printed and the method returns whatever the
                // lookup gave, null or a recycled bitmap.
                bitmap = CartoonResUtil.getBitmap(murlstr);
                LOGGER.d("所得到的图片路径：" + murlstr);
                bitmaps.put(mActionCode + mBookCode, bitmap);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return bitmap;

    }

    /**
     * 从assets文件夹加载魔术图片
     * 
     */
    private Bitmap getImageFromAssetsFile(String fileName) {
        // Asset entries are keyed by their path, so they share the map with the SD-card entries.
        Bitmap image = bitmaps.get(fileName);
        if (image == null || image.isRecycled()) {
            AssetManager am = mContext.getResources().getAssets();
            try {
                InputStream is = am.open(fileName);
                image = BitmapFactory.decodeStream(is);
                is.close();
                // decodeStream returns null for data it cannot decode; that null is stored and the
                // next call tries again.
                bitmaps.put(fileName, image);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return image;
    }

    /**
     * 释放内存
     * 
     */
    public static void release() {
        // Static, so it empties the cache for every instance; views still showing these bitmaps
        // must not draw them afterwards, since drawing a recycled Bitmap throws.
        Collection<Bitmap> c = bitmaps.values();
        System.gc();
        for (Bitmap b : c) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }

        bitmaps.clear();
    }

}
