/*
 * Binds a list of MenuBean items to list rows, one row per element. getView reuses recycled rows
 * through a ViewHolder kept in the row tag. It then sets the title, shows the icon only when the
 * bean's flag is set, shows the point text only when it is non-null, and selects the title only at
 * position 1.
 */
package com.dalmeto.style.model.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.style.model.MenuBean;

import java.util.List;

public class MenuAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Kept by reference, so changes to the caller's list show up on the next getCount or getView.
     */
    private List<MenuBean> mMenuList;
    
    public MenuAdapter(Context context, List<MenuBean> menuList) {
        mContext = context;
        mMenuList = menuList;
    }
    
    @Override
    public int getCount() {
        return mMenuList.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem returns null and getItemId returns 0 for every position; row data is read
        // straight from the list in getView.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.index_menu_adapter, null);
            viewHolder.mMenuTxv = (TextView) convertView.findViewById(R.id.menuTxv);
            viewHolder.mMenuImv = (ImageView)convertView.findViewById(R.id.menuImv);
            viewHolder.mMenuPoint = (TextView)convertView.findViewById(R.id.menuPoint);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        MenuBean menu = mMenuList.get(position);
        viewHolder.mMenuTxv.setText(menu.getMenuTitle());
        if(menu.ismIsMenuImvShow()) {
            viewHolder.mMenuImv.setVisibility(View.VISIBLE);
            viewHolder.mMenuImv.setBackgroundResource(menu.getMenuResId());
        } else {
            // INVISIBLE keeps the icon's space so titles stay aligned, while the point uses GONE
            // and frees its space.
            viewHolder.mMenuImv.setVisibility(View.INVISIBLE);
        }
        if (menu.getmPoint() == null ) {
            viewHolder.mMenuPoint.setVisibility(View.GONE);
        } else {
            viewHolder.mMenuPoint.setVisibility(View.VISIBLE);
            viewHolder.mMenuPoint.setText(menu.getmPoint());
        }
        // Rows are reused, so every row sets the flag: true only at position 1, false everywhere
        // else.
        viewHolder.mMenuTxv.setSelected(1 == position);
        return convertView;
    }

    static class ViewHolder {
        private TextView mMenuTxv;
        private ImageView mMenuImv;
        private TextView mMenuPoint;
    }
}
