/*
 * Extends Gallery to give each child a 3D cover-flow look by supplying a static transformation
 * built with a Camera. Every constructor enables static transformations, so the framework asks
 * getChildStaticTransformation for each child. That method turns the child's horizontal offset
 * from the gallery center, cached in mCoveflowCenter by onSizeChanged, into a Y-axis rotation
 * capped at mMaxRotationAngle. transformImageBitmap then pushes the view back, zooms it by angle
 * on three specific device models, and rotates it around its own center. Children must be
 * ImageViews whose layout params give a width and height.
 */
package com.dalmeto.personal.util.common;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * 
 * 自定义 Gallery 实现 海马旋转效果
 */
public class ImageGallery extends Gallery
{

    /* 最大角度， 让用户看到3个面 ： 左边，中间，右边  */
    private int mMaxRotationAngle = 80;

    /* 最大缩放距离  */
    private int mMaxZoom = -240;

    /* 中心点 */
    private int mCoveflowCenter;
    
    /**
     * A single Camera is reused for every child; each use sits between save and restore, so one
     * child's settings do not carry over to the next.
     */
    private Camera mCamera = new Camera();

    public ImageGallery(Context context)
    {
        super(context);
        this.setStaticTransformationsEnabled(true);
    }

    public ImageGallery(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.setStaticTransformationsEnabled(true);
    }

    public ImageGallery(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.setStaticTransformationsEnabled(true);
    }

    public int getMaxRotationAngle()
    {
        return mMaxRotationAngle;
    }

    public void setMaxRotationAngle(int maxRotationAngle)
    {
        mMaxRotationAngle = maxRotationAngle;
    }

    public int getMaxZoom()
    {
        return mMaxZoom;
    }

    public void setMaxZoom(int maxZoom)
    {
        mMaxZoom = maxZoom;
    }

    /**
     * 获取Coverflow 的中心点 
     * 
     * @return the center of this Coverflow view and it's not its child view
     */
    private int getCenterOfCoverflow()
    {
        // Midpoint of the content area: a width of 480 with paddings 20 and 40 gives (480 - 60) /
        // 2 + 20 = 230.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
    }

    /**
     * 获取 View 中点 
     * 
     * @param view
     * @return the center of the specified view
     */
    private static int getCenterOfView(View view)
    {
        // Uses the child's left edge in gallery coordinates, so the result can be compared
        // directly with mCoveflowCenter.
        return view.getLeft() + view.getWidth() / 2;
    }

    /**
     * 重写Gallery中的getChildStaticTransformation方法 使每个子视图都具有多面性
     * 
     * @see android.widget.Gallery#getChildStaticTransformation(android.view.View,
     *      android.view.animation.Transformation)
     * @param child
     * @param transformation
     * @return true if transformation occurs
     */
    @Override
    protected boolean getChildStaticTransformation(View child, Transformation transformation)
    {
        final int childCenter = getCenterOfView(child);
        final int childWidth = child.getWidth();

        transformation.clear();
        transformation.setTransformationType(Transformation.TYPE_MATRIX);

        // An exactly centered child gets angle 0, which transformImageBitmap treats as the fully
        // zoomed case.
        if (childCenter == mCoveflowCenter)
        {
            transformImageBitmap((ImageView) child, transformation, 0);
        }
        else
        {
            // The angle is the offset in child widths times the maximum: width 200, max 80 and
            // offset 100 give 40; offset 300 gives 120, which is clipped to 80 below. Children
            // left of center get positive angles.
            int rotationAngle = (int) ((float) (mCoveflowCenter - childCenter) / childWidth * mMaxRotationAngle);

            if (Math.abs(rotationAngle) > mMaxRotationAngle)
            {
                if (rotationAngle < 0)
                {
                    rotationAngle = -mMaxRotationAngle;
                }
                else
                {
                    rotationAngle = mMaxRotationAngle;
                }
            }

            transformImageBitmap((ImageView) child, transformation, rotationAngle);
        }

        // Returning true tells the framework to apply the matrix just filled in.
        return true;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh)
    {
        // The center is recomputed on every size change, before the superclass handles it; until
        // the first call it stays 0.
        mCoveflowCenter = getCenterOfCoverflow();
        super.onSizeChanged(width, height, oldw, oldh);
    }

    /**
     * 转换图形
     * 
     * @param child
     * @param transformation
     * @param rotationAngle
     */
    private void transformImageBitmap(ImageView child, Transformation transformation, int rotationAngle)
    {
        mCamera.save();
        final Matrix imageMatrix = transformation.getMatrix();
        // Reads the layout-param size rather than the measured size, so it relies on the fixed
        // pixel sizes the adapters set through Gallery.LayoutParams.
        final int imageHeight = child.getLayoutParams().height;
        final int imageWidth = child.getLayoutParams().width;
        final int rotation = Math.abs(rotationAngle);

        // Every child is first pushed 100 units along z, including children at the full angle.
        mCamera.translate(0.0f, 0.0f, 100.0f);

        // As the angle of the view gets less, zoom in
        if (rotation < mMaxRotationAngle)
        {
            // Zoom shrinks as the angle grows: at 0 it is -240 whatever mMaxZoom is, and at 40
            // with mMaxZoom -240 it is -240 + 60 = -180. The zoom translation is applied only in
            // the device branches below.
            float zoomAmount = (rotationAngle == 0) ? -240.0f : (float) (mMaxZoom + rotation * 1.5);
            if (Build.MODEL.equals("U9200") && Build.BRAND.equals("Huawei"))// 适配不同机型显示效果
            {
                mCamera.translate(0.0f, -70.0f, zoomAmount);
            }
            else if (Build.MODEL.equals("U8860") && Build.BRAND.equals("Huawei"))// 适配不同机型显示效果
            {
                // On two of the models an off-center angle is widened by 10 after the cap, so 40
                // becomes 50, -40 becomes -50, and the result can pass mMaxRotationAngle.
                if (rotationAngle < 0)
                    rotationAngle = rotationAngle - 10;
                else if (rotationAngle > 0)
                {
                    rotationAngle = rotationAngle + 10;
                }
                mCamera.translate(0.0f, -50.0f, zoomAmount);
            }
            else if (Build.MODEL.equals("GT-I9220") && Build.BRAND.equals("samsung"))
            {
                if (rotationAngle < 0)
                    rotationAngle = rotationAngle - 10;
                else if (rotationAngle > 0)
                {
                    rotationAngle = rotationAngle + 10;
                }
                mCamera.translate(0.0f, -120.0f, zoomAmount);
            }
        }

        mCamera.rotateY(-rotationAngle);
        mCamera.getMatrix(imageMatrix);
        // The pre- and post-translation by half the size make the camera transform act around the
        // image center instead of its top-left corner.
        imageMatrix.preTranslate(-(imageWidth * 1.0f / 2), -(imageHeight * 1.0f / 2));
        imageMatrix.postTranslate((imageWidth * 1.0f / 2), (imageHeight * 1.0f / 2));
        mCamera.restore();

    }
}
