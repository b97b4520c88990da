/*
 * Dialog in the my_dialog style that shows the item layout and lets callers replace its one
 * message text. The TextView is looked up once in the constructor and kept for setMessage.
 */
package com.dalmeto.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeto.R;

public class MyDialog extends Dialog{
	
	private TextView messageTxt;
	
	public MyDialog(Context context) {
		super(context, R.style.my_dialog);
		// 载入界面  
		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		// Inflated without a parent, so the wrap-content params passed to addContentView size the
		// layout instead.
		LinearLayout layout = (LinearLayout) factory.inflate(R.layout.item, null);  
		messageTxt = (TextView) layout.findViewById(R.id.messageTxt);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);  
		addContentView(layout, params);
	}
	
	public void setMessage(String msg) {
		messageTxt.setText(msg);
	}
}
