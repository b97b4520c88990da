/*
 * Compound view that inflates the img_button layout into itself and exposes setters for its image
 * and its text. Its only constructor takes an AttributeSet, the form used when a view is inflated
 * from XML.
 */
package com.dalmeto.personal.util.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeto.R;

public class ImgButton extends LinearLayout
{
    
    private ImageView mButImageView;
    
    private TextView mButTextView;
    
    public ImgButton(Context context, AttributeSet attrs){
        
        super(context, attrs);
        
        // Because this is passed as the root, the inflated children are attached to it and the
        // call returns this layout, so the lookups below search its children.
        View view = LayoutInflater.from(context).inflate(R.layout.img_button, this);
        
        mButImageView =  (ImageView) view.findViewById(R.id.butImageView);
        
        mButTextView = (TextView) view.findViewById(R.id.butTextView);
    }
  
    /**
     * 方法名称   : setTxt
     * 方法说明   : 设置Txt
     * @param redId
     */
    public void setTxt(final int redId)
    {
        mButTextView.setText(redId);
    }
    
    /**
     * 方法名称   : setImg
     * 方法说明   : 设置图片   
     * @param resId
     */
    public void setImg(final int resId)
    {
        // The image is set as the background, so it stretches to the view bounds and ignores any
        // scale type.
        mButImageView.setBackgroundResource(resId);
    }
    
}
