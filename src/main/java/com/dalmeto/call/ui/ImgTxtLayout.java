/*
 * A LinearLayout that inflates an icon-and-label layout into itself and shows one of two icon and
 * string pairs, picked by a styleable attribute read once in the constructor. The constructor sets
 * the normal look: the plain icon and gray text. onTouchEvent switches the same pair to its "_on"
 * icon with white text while pressed, then restores the normal look. Both methods branch on the
 * same layoutType, so a new type needs a branch in the constructor and in both touch branches.
 */
package com.dalmeto.call.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.system.context.AppContext;

/**
 * 来电结束时，显示的两个联系人组合按钮
 *
 */ 
public class ImgTxtLayout extends LinearLayout{
	
	/**
	 * Read from index 0 of the LayoutType styleable. 0 selects the new-contact icon and string,
	 * and any other value selects the add-contact pair.
	 */
	private int layoutType = 0;//0=新建人；1=新增联系人
	
	private static String COLOR_WHITE = "#ffffff";
	private static String COLOR_GRAY = "#afb4af";
	
	private LinearLayout llayout;
	private ImageView iv;
	private TextView tv;
	/**
	 * Attributes and strings come from the application context, while inflation below uses the
	 * context passed to the constructor.
	 */
	private Context mContext = AppContext.getInstance().getApplication();
	
	public ImgTxtLayout(Context context,AttributeSet attrs) {
		super(context,attrs);
		//解析xml文件自定义的属性值
		TypedArray t = mContext.obtainStyledAttributes(attrs, R.styleable.LayoutType);
		// Falls back to 0, the new-contact look, when the attribute is absent from the XML.
		layoutType = t.getInt(0,0);
		// The TypedArray must be recycled once its values are read.
		t.recycle();
		
		LayoutInflater mInflater = LayoutInflater.from(context);
        if( mInflater !=null ){
				// With attachToRoot true, inflate returns the root, so llayout is this view itself
				// and the cast to LinearLayout holds.
				llayout = (LinearLayout) mInflater.inflate(R.layout.endcall_contact_layout,this, true);
				iv = (ImageView)llayout.findViewById(R.id.iv);
				tv = (TextView)llayout.findViewById(R.id.tv);
				
			// The starting look is the unpressed one, matching what ACTION_UP and ACTION_CANCEL
			// restore below.
			if(layoutType == 0){
				if(iv != null){
					iv.setImageResource(R.drawable.endcall_newcontact);
				}
				if(tv != null){
					tv.setText(mContext.getString(R.string.call_end_newcontact));
					tv.setTextColor(Color.parseColor(COLOR_GRAY));
				}
			}else {
				if(iv != null){
					iv.setImageResource(R.drawable.endcall_addcontact);
				}
				if(tv != null){
					tv.setText(mContext.getString(R.string.call_end_addcontact));
					tv.setTextColor(Color.parseColor(COLOR_GRAY));
				}
			}   
        }
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The pressed look is the "_on" icon with white text. Only ACTION_DOWN, ACTION_UP and
		// ACTION_CANCEL change the look; other actions keep the current one.
		if (event.getAction() == MotionEvent.ACTION_DOWN) { 
			if(layoutType == 0){
				if(iv != null){
					iv.setImageResource(R.drawable.endcall_newcontact_on);
				}
				if(tv != null){
					tv.setText(mContext.getString(R.string.call_end_newcontact));
					tv.setTextColor(Color.parseColor(COLOR_WHITE));
				}
			}else {
				if(iv != null){
					iv.setImageResource(R.drawable.endcall_addcontact_on);
				}
				if(tv != null){
					tv.setText(mContext.getString(R.string.call_end_addcontact));
					tv.setTextColor(Color.parseColor(COLOR_WHITE));
				}
			}
		} 
		
		// CANCEL is handled like UP so that a gesture taken over by a parent still puts back the
		// gray look.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) { 
			if(layoutType == 0){
				if(iv != null){
					iv.setImageResource(R.drawable.endcall_newcontact);
				}
				if(tv != null){
					tv.setText(mContext.getString(R.string.call_end_newcontact));
					tv.setTextColor(Color.parseColor(COLOR_GRAY));
				}
			}else {
				if(iv != null){
					iv.setImageResource(R.drawable.endcall_addcontact);
				}
				if(tv != null){
					tv.setText(mContext.getString(R.string.call_end_addcontact));
					tv.setTextColor(Color.parseColor(COLOR_GRAY));
				}
			}
		} 
		// The superclass result decides delivery: if it returns false on ACTION_DOWN, this view
		// gets no UP or CANCEL for that gesture.
		return super.onTouchEvent(event);
	}

}
