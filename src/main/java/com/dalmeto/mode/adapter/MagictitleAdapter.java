/*
 * Backs a strip of group titles whose first entry is a fixed 常用 group built in the constructor,
 * followed by the groups handed to setList. Each row shows at most the first two characters of its
 * name. The row at mCurrent, set through setselect, shows its marker image and blue text, while
 * every other row hides the marker and uses white text. Scale factors are read once in the
 * constructor and size each inflated row.
 */
package com.dalmeto.mode.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.market.model.ListInfoBean;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MagictitleAdapter extends BaseAdapter {

    private static final DalmeToLogger LOGGER =
            DalmeToLoggerFactory.getDalmeToLogger(MagictitleAdapter.class);

    /**
     * Defaults to 0, so the fixed group is selected until setselect is called.
     */
    private int mCurrent = 0; // 所选中的值

    private List<ListInfoBean> mBMlist;// 隶属类的List

    private AppContext mAc;

    private LayoutInflater mLinflater;

    /**
     * Read once in the constructor; later changes in AppContext do not reach rows inflated
     * afterwards.
     */
    float mScareWidth;

    float mScareHeight;

    /**
     * ViewHolder类
     * 
     */
    private static class ViewHolder {

        public ImageView mCurrent; // 当前显示图片

        public TextView mFName; // 当前的名称

    }

    public MagictitleAdapter(Context context) {
        /************ 固定分组名称为常用 *************/
        mBMlist = Collections.synchronizedList(new ArrayList<ListInfoBean>());
        // The fixed group has only its name set.
        ListInfoBean defulttitleb = new ListInfoBean();
        defulttitleb.setmContName("常用");
        mBMlist.add(defulttitleb);
        /**********************************************/

        mAc = AppContext.getInstance();

        mScareWidth = mAc.getCartoonScaleWidth();
        mScareHeight = mAc.getCartoonScaleHeight();

        this.mLinflater = LayoutInflater.from(context);

    }

    /**
     * List初始化
     * 
     * @param bmlist
     *            隶属类的List
     */
    public void setList(List<ListInfoBean> bmlist) {

        // 只保留第一个数据
        mBMlist = mBMlist.subList(0, 1);

        // mBMlist is now a view of its own first element, so the fixed group stays at index 0 and
        // the given groups follow in order, duplicates kept; no redraw is triggered.
        int len = bmlist.size();
        for (int i = 0; i < len; i++) {
            LOGGER.d("得到数据：" + bmlist.get(i).getmContName());
            mBMlist.add(bmlist.get(i));
        }
        LOGGER.d("得到数据mBMlist ： " + mBMlist.size());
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

        ViewHolder vch = null;

        if (convertView == null) {
            convertView = mLinflater.inflate(R.layout.magicmarket_titleitem, null);
            vch = new ViewHolder();
            // 初始化布局内部控件
            vch.mCurrent = (ImageView) convertView.findViewById(R.id.magictitle_current);
            vch.mFName = (TextView) convertView.findViewById(R.id.magictitle_name);
            // 根据屏幕分辨率设置控件大小
            RelativeLayout rl_title = (RelativeLayout) convertView.findViewById(R.id.titleitem_rl);
            // Row is 84 by 72 scaled, e.g. factors of 1.5 give 126 by 108 px.
            rl_title.setLayoutParams(new AbsListView.LayoutParams((int) (84 * mScareWidth),
                    (int) (72 * mScareHeight)));
            // The marker spans the full row width.
            vch.mCurrent.getLayoutParams().width = (int) (84 * mScareWidth);
            convertView.setTag(vch);

        } else {
            vch = (ViewHolder) convertView.getTag();
        }

        if (mBMlist.size() > position) {

            // 在当前位置上设置
            String mCurString = mBMlist.get(position).getmContName();

            if (mCurString != null) {
                // Names are cut to two characters, e.g. 常用分组 becomes 常用; a null name leaves the
                // row's current text.
                if (mCurString.length() > 2) {
                    mCurString = mCurString.substring(0, 2);
                }

                vch.mFName.setText(mCurString);
            }

            // Each bound row sets both visibility and color, so a recycled row never keeps the
            // other state.
            if (position == mCurrent) {
                vch.mCurrent.setVisibility(View.VISIBLE);
                // 设置为选中时的字体颜色
                vch.mFName.setTextColor(mAc.getApplication().getResources()
                        .getColor(R.color.magictext_blue));
            } else {
                vch.mCurrent.setVisibility(View.INVISIBLE);
                // 设置为不选中时的字体颜色
                vch.mFName.setTextColor(mAc.getApplication().getResources()
                        .getColor(R.color.magictext_white));
            }

        }
        return convertView;
    }

    /**
     * 设置选中的位置
     * 
     */
    public void setselect(int pnum) {
        // No range check and no redraw: a value outside 0 to getCount() - 1 leaves every row
        // unselected, and the caller must refresh the view.
        mCurrent = pnum;
    }

}
