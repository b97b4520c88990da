/*
 * Feeds a Gallery with pages of four figure thumbnails and four captions, one page per MarketBean
 * in the list passed to the constructor or setList. getView inflates a page, sizes its views by
 * the AppContext cartoon scale factors, starts each image load through BitmapManager, and attaches
 * one MyTouch listener per figure. Data is bound only when a new page is inflated; a recycled
 * convertView is returned as it is. MyTouch opens MarketDetailsByCartoonActivity for a
 * near-stationary tap and hands wider horizontal drags to mGallery.
 */
package com.dalmeto.mode.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.market.model.MarketBean;
import com.dalmeto.market.ui.MarketDetailsByCartoonActivity;
import com.dalmeto.market.util.BitmapManager;
import com.dalmeto.system.context.AppContext;

import java.util.List;

/**
 * 领型市场Gallery适配器
 * 
 */
public class CMGarlleryAdapter extends BaseAdapter {


    private Context mContext;// 上下文对象

    /**
     * Taken once at construction; getView reads the cartoon scale factors from it on each inflate.
     */
    private AppContext mAc = AppContext.getInstance();

    /**
     * The Gallery that MyTouch forwards drag releases to, since the figure listeners consume
     * touches on the images.
     */
    private Gallery mGallery;

    /**
     * Held by reference, so changes made by the owner of the list show up in getCount.
     */
    private List<MarketBean> mCMlist;// 当前页面显示的商品数据

    private LayoutInflater mLinflater;

    /**
     * Convertclass类
     * 
     */
    static class Convertclass
    {


        /**
         * Static slots shared by every instance of the adapter: getView fills them for one freshly
         * inflated page, binds through them, and sets them all back to null before returning.
         */
        private static ImageView mFigurelt; //左上头像

        private static ImageView mFigurerb; //右下头像

        private static ImageView mFigurelb; //左下头像

        private static ImageView mFigurert; //右上头像

        private static TextView mFNamelt; // 左上名称

        private static TextView mFNamerb; // 右下名称

        private static TextView mFNamelb; // 左下名称

        private static TextView mFNamert; // 右上名称

    }

    public CMGarlleryAdapter(Context context, List<MarketBean> cmlist, Gallery mGallery)
    {
        // Set on the shared BitmapManager.INSTANCE before any load this adapter starts.
        BitmapManager.INSTANCE.setPlaceholder(R.drawable.download1);
        this.mContext = context;
        this.mCMlist = cmlist;
        this.mGallery = mGallery;
        this.mLinflater = LayoutInflater.from(context);
    }

    /**
     * List初始化
     * 
     * @param cmlist 商品数据
     * 
     */
    public void setList(List<MarketBean> cmlist)
    {
        // Swaps the reference without calling notifyDataSetChanged, so a redraw is left to the
        // caller.
        this.mCMlist = cmlist;
    }

    @Override
    public int getCount() {
        return this.mCMlist.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the MarketBean.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Never assigned on the inflate path, so setTag stores null and the else branch reads back
        // null.
        Convertclass vchs = null;

        if (convertView == null)
        {

            // 导入布局并赋值给convertview
            convertView = mLinflater.inflate(R.layout.c_market_item, null);

            // 初始化布局内部图像控件
            Convertclass.mFigurelt = (ImageView) convertView.findViewById(R.id.m_figurelt);
            Convertclass.mFigurert = (ImageView) convertView.findViewById(R.id.m_figurert);
            Convertclass.mFigurerb = (ImageView) convertView.findViewById(R.id.m_figurerb);
            Convertclass.mFigurelb = (ImageView) convertView.findViewById(R.id.m_figurelb);

            // 初始化布局内部文字控件
            Convertclass.mFNamelt = (TextView) convertView.findViewById(R.id.m_figurenamelt);
            Convertclass.mFNamelb = (TextView) convertView.findViewById(R.id.m_figurenamelb);
            Convertclass.mFNamert = (TextView) convertView.findViewById(R.id.m_figurenamert);
            Convertclass.mFNamerb = (TextView) convertView.findViewById(R.id.m_figurenamerb);

            float mScareWidth = mAc.getCartoonScaleWidth();
            float mScareHeight = mAc.getCartoonScaleHeight();

            // 缩放处理
            Convertclass.mFigurelt.getLayoutParams().height = (int) (220 * mScareHeight);
            // Sizes are design values times the scale factors with the fraction dropped, e.g. a
            // width factor of 1.33 gives (int) 199.5 = 199 px.
            Convertclass.mFigurelt.getLayoutParams().width = (int) (150 * mScareWidth);
            Convertclass.mFigurerb.getLayoutParams().height = (int) (220 * mScareHeight);
            Convertclass.mFigurerb.getLayoutParams().width = (int) (150 * mScareWidth);
            Convertclass.mFigurert.getLayoutParams().height = (int) (220 * mScareHeight);
            Convertclass.mFigurert.getLayoutParams().width = (int) (150 * mScareWidth);
            Convertclass.mFigurelb.getLayoutParams().height = (int) (220 * mScareHeight);
            Convertclass.mFigurelb.getLayoutParams().width = (int) (150 * mScareWidth);

            // 缩放处理
            Convertclass.mFNamelt.getLayoutParams().width = (int) (150 * mScareWidth);
            // Captions get the figure width and a scaled height of 35, e.g. a height factor of 1.5
            // gives 52.
            Convertclass.mFNamelt.getLayoutParams().height = (int) (35 * mScareHeight);
            Convertclass.mFNamelb.getLayoutParams().width = (int) (150 * mScareWidth);
            Convertclass.mFNamelb.getLayoutParams().height = (int) (35 * mScareHeight);
            Convertclass.mFNamert.getLayoutParams().width = (int) (150 * mScareWidth);
            Convertclass.mFNamert.getLayoutParams().height = (int) (35 * mScareHeight);
            Convertclass.mFNamerb.getLayoutParams().width = (int) (150 * mScareWidth);
            Convertclass.mFNamerb.getLayoutParams().height = (int) (35 * mScareHeight);

            convertView.setTag(vchs);

            // 把类中得到值装配到布局中
            if (mCMlist.size() > position)
            {

                // 获取上下左右图片URL
                String murllt = mCMlist.get(position).getmImageurllt();
                String murllb = mCMlist.get(position).getmImageurllb();
                String murlrt = mCMlist.get(position).getmImageurlrt();
                String murlrb = mCMlist.get(position).getmImageurlrb();

                // 获取上下左右名称
                String mincodelt = mCMlist.get(position).getmImagenamelt();
                String mnamert = mCMlist.get(position).getmImagenamert();
                String mnamelb = mCMlist.get(position).getmImagenamelb();
                String mnamerb = mCMlist.get(position).getmImagenamerb();

                // 获取上下左右的ContentCode
                String mContentCodelt = mCMlist.get(position).getmContentCodelt();
                String mContentCodert = mCMlist.get(position).getmContentCodert();
                String mContentCodelb = mCMlist.get(position).getmContentCodelb();
                String mContentCoderb = mCMlist.get(position).getmContentCoderb();

                // An image loads only when both its URL and content code are non-null; both are
                // trimmed, and the content code goes to loadBitmap as its third argument.
                if (murllt != null && mContentCodelt != null)
                {
                    BitmapManager.INSTANCE.loadBitmap(murllt.trim(), Convertclass.mFigurelt, mContentCodelt.trim());
                }
                if (murllb != null && mContentCodelb != null)
                {
                    BitmapManager.INSTANCE.loadBitmap(murllb.trim(), Convertclass.mFigurelb, mContentCodelb.trim());
                }
                if (murlrt != null && mContentCodert != null)
                {
                    BitmapManager.INSTANCE.loadBitmap(murlrt.trim(), Convertclass.mFigurert, mContentCodert
                            .trim());
                }
                if (murlrb != null && mContentCoderb != null)
                {
                    BitmapManager.INSTANCE.loadBitmap(murlrb.trim(), Convertclass.mFigurerb, mContentCoderb
                            .trim());
                }

                // Captions are set only for non-null names; the top-left one comes from mincodelt.
                if (mincodelt != null)
                {
                    Convertclass.mFNamelt.setText(mincodelt.trim());
                }

                if (mnamert != null)
                {
                    Convertclass.mFNamert.setText(mnamert.trim());
                }

                if (mnamelb != null)
                {
                    Convertclass.mFNamelb.setText(mnamelb.trim());
                }

                if (mnamerb != null)
                {
                    Convertclass.mFNamerb.setText(mnamerb.trim());
                }

                // A listener needs both the content code and the name, since both go into the
                // Intent; a figure missing either gets no listener.
                if (mContentCodelt != null && mincodelt != null)
                {
                    Convertclass.mFigurelt.setOnTouchListener(new MyTouch(mContext,
                            mContentCodelt.trim(), mincodelt.trim()));
                }

                if (mContentCodert != null && mnamert != null)
                {
                    Convertclass.mFigurert.setOnTouchListener(new MyTouch(mContext,
                            mContentCodert.trim(), mnamert.trim()));
                }

                if (mContentCodelb != null && mnamelb != null)
                {
                    Convertclass.mFigurelb.setOnTouchListener(new MyTouch(mContext,
                            mContentCodelb.trim(), mnamelb.trim()));

                }

                if (mContentCoderb != null && mnamerb != null)
                {
                    Convertclass.mFigurerb.setOnTouchListener(new MyTouch(mContext,
                            mContentCoderb.trim(), mnamerb.trim()));
                }
            }

            // 释放静态控件引用
            Convertclass.mFigurelt = null;
            // Every slot is cleared, including those left unbound when position was past the end
            // of the list.
            Convertclass.mFigurert = null;
            Convertclass.mFigurerb = null;
            Convertclass.mFigurelb = null;
            Convertclass.mFNamelt = null;
            Convertclass.mFNamelb = null;
            Convertclass.mFNamert = null;
            Convertclass.mFNamerb = null;
        }
        else
        {

            // A reused page gets no rebinding: its images, captions and listeners stay from the
            // position it was inflated for.
            vchs = (Convertclass) convertView.getTag();

        }

        return convertView;
    }

    // 单击事件监听器
    class MyTouch implements View.OnTouchListener
    {

        /**
         * Used to start the details activity.
         */
        Context mContext; //上下文对象

        String mContentCode;

        String mName;

        /**
         * mDownX holds the x of ACTION_DOWN and mUpX the x of ACTION_UP. Each figure has its own
         * listener, so each keeps its own pair.
         */
        float mDownX;

        float mUpX;

        /**
         * mContentId is stored as mContentCode and sent as the "contentCode" extra.
         */
        public MyTouch(Context mContext, String mContentId, String mName)
        {
            this.mContentCode = mContentId;
            this.mContext = mContext;
            this.mName = mName;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:// 得到按下的事件触发
                    // Returning true for ACTION_DOWN makes this view the target for the rest of
                    // the gesture, so ACTION_UP arrives here.
                    mDownX = event.getX();
                    break;

                case MotionEvent.ACTION_UP:// 得到鼠标松开事件验证

                    mUpX = event.getX();

                    // The difference must lie strictly between -10 and 10: down at 100 and up at
                    // 105 gives 5 and opens details, while up at 130 gives 30 and the release goes
                    // to mGallery.onTouchEvent, whose result is returned.
                    if ((mUpX - mDownX) < 10 && (mUpX - mDownX) > -10)
                    {
                        Intent in = new Intent(mContext, MarketDetailsByCartoonActivity.class);
                        in.putExtra("contentCode", mContentCode);
                        in.putExtra("name", mName);
                        mContext.startActivity(in);

                        // After starting the activity the tap is consumed by the final return
                        // true.
                        break;
                    }

                    // 滑动时把触摸事件交由Gallery处理
                    return mGallery.onTouchEvent(event);

                // ACTION_MOVE and other actions are consumed here and never reach the Gallery.
                default:
                    break;

            }

            return true;

        }

    }

}
