/*
 * Builds ordered lists of frame-image paths for an animation package and decodes single frame
 * files into full-size Bitmaps without down-sampling. The list builders join a base folder,
 * "image/", a frame name and the ".lp" suffix, and keep only frames that exist and whose header
 * the platform decoder can read. getTelPngPathList returns them in play order: entry frame, button
 * frames, exit frame. The decode methods each take one such path and return null for an empty
 * path, a missing file or an OutOfMemoryError. They differ only in pixel format and in whether
 * they call System.gc() after running out of memory.
 */
package com.dalmeto.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;

/**
 * 帧序与图片解码工具，解码时不压缩图片
 */
public class TelShowUtil {
    /**
     * Size in bytes of the scratch buffer passed to the decoder through inTempStorage, here and by
     * the scaled decoders in UIHelper; each decode call allocates its own buffer of this size.
     */
    public static final int BUFFER = 12288; // 12k
    public static final int ANIM_DEFAULT_SPACE_TIME = 500;// 默认的图片间隔：500ms
    public static int SPACE_TIME = 300;

    /**
     * A null enterPng, exitPng or btnPngList leaves that part out, and an empty result means no
     * frame passed the checks. telPath is joined directly, so it must end with a separator:
     * "/pkg/" and enterPng "in" give "/pkg/image/in.lp".
     */
    public static ArrayList<String> getTelPngPathList( String telPath, String enterPng,  String exitPng, ArrayList<String> btnPngList) {
        ArrayList<String> totalPngList = new ArrayList<String>();

        // 入场动画
        BitmapFactory.Options op = new BitmapFactory.Options();
        // Only the header is read, so checking a frame costs no pixel memory; this one Options
        // object is reused for every frame below.
        op.inJustDecodeBounds = true;
        String tempPath = null;
        if (enterPng != null) {
            tempPath = telPath + "image/" + enterPng + ".lp";
            File enterFile = new File(tempPath);

            if (null != enterFile && enterFile.exists()) {
                BitmapFactory.decodeFile(tempPath, op);
                // The decoder sets outHeight to -1 when it cannot read the file, so only frames
                // whose header parsed are kept.
                if (-1 != op.outHeight) {
                    totalPngList.add(tempPath);
                }
            }
        }

        // BTN动画
        if (null != btnPngList) {
            int btnLen = btnPngList.size();
            for (int i = 0; i < btnLen; i++) {
                // A missing or unreadable button frame is skipped without stopping the loop, so
                // the result may be shorter than btnPngList.
                tempPath = telPath + "image/" + btnPngList.get(i) + ".lp";
                File btnFile = new File(tempPath);
                if (null == btnFile || !btnFile.exists()) {
                    continue;
                }

                BitmapFactory.decodeFile(tempPath, op);
                if (-1 == op.outHeight) {
                    continue;
                }

                totalPngList.add(tempPath);
            }
        }

        // 退场动画
        if (exitPng != null) {
            tempPath = telPath + "image/" + exitPng + ".lp";
            File exitFile = new File(tempPath);
            
            if (null != exitFile && exitFile.exists()) {
                BitmapFactory.decodeFile(tempPath, op);
                // The exit frame is added after all button frames, so playing the list front to
                // back ends on it.
                if (-1 != op.outHeight) {
                    totalPngList.add(tempPath);
                }   
            }
        }

        return totalPngList;
    }


    /**
     * 
     * Description: 获取业务动画的pNG帧序
     * 
     * @param businessPngPath业务动画帧序各个PNG所在的图片文件夹
     * @param editBtnLocusList业务参数图片帧
     * @return
     */
    public static ArrayList<String> getBusinessPngPathList(String businessPngPath, ArrayList<String> editBtnLocusList) {

        // 业务动画
        ArrayList<String> businessPngPathList = new ArrayList<String>();
        String tempPath = null;

        // 业务帧动画
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;

        // Same checks as the button loop in getTelPngPathList, without entry or exit frames; a
        // null list gives an empty result, not null.
        if (null != editBtnLocusList) {
            int btnLen = editBtnLocusList.size();
            for (int i = 0; i < btnLen; i++) {
                tempPath = businessPngPath + "image/" + editBtnLocusList.get(i) + ".lp";
                File btnFile = new File(tempPath);
                if (null == btnFile || !btnFile.exists()) {
                    continue;
                }

                BitmapFactory.decodeFile(tempPath, op);
                if (-1 == op.outHeight) {
                    continue;
                }

                businessPngPathList.add(tempPath);
            }
        }

        return businessPngPathList;
    }

    /**
     * Decodes the whole image at native size in the default ARGB_8888 format, 4 bytes per pixel,
     * so a 1080x1920 frame takes about 8.3 MB.
     */
    public static Bitmap getMatchBitmap(String imgPath) {
        if (null == imgPath || "".equals(imgPath)) {
            return null;
        }

        File imgFile = new File(imgPath);
        if (!imgFile.exists()) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            // 获取将要处理的图片的属性
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;// 加载图片宽高
            BitmapFactory.decodeFile(imgPath, options);// 获取图片的属 性

            // Must go back to false, otherwise the next decode would again read only the header
            // and return no bitmap.
            options.inJustDecodeBounds = false;

            options.inDither = false;
            options.inTempStorage = new byte[BUFFER];
            options.inPurgeable = true;

            bitmap = BitmapFactory.decodeFile(imgPath, options);
        } catch (OutOfMemoryError e) {// OOM异常的处理

            // 回收资源
            if (null != bitmap) {
                bitmap.recycle();
            }
            // The error is absorbed here: the runtime is asked to collect garbage and the caller
            // just receives null.
            System.gc();
            bitmap = null;
        }

        return bitmap;
    }
    /**
     * 
     * Description: 解码图片,返回解码后的bitmap
     * 
     */

    public static Bitmap getMatchBitmapTel(String imgPath) {
        // Same flow as getMatchBitmap but decodes to RGB_565, 2 bytes per pixel and no alpha, so
        // the 1080x1920 frame needs about 4.1 MB and transparent areas come out opaque.
        if (null == imgPath || "".equals(imgPath)) {
            return null;
        }

        File imgFile = new File(imgPath);
        if (!imgFile.exists()) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            // 获取将要处理的图片的属性
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;// 加载图片宽高
            BitmapFactory.decodeFile(imgPath, options);// 获取图片的属 性

            options.inJustDecodeBounds = false;

            // 16bit、4byte、首选、淘汰策略、
            options.inTempStorage = new byte[BUFFER];
            options.inPurgeable = true;
            options.inDither = false;
            options.inInputShareable = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            bitmap = BitmapFactory.decodeFile(imgPath, options);
        } catch (OutOfMemoryError e) {// OOM异常的处理

            // 回收资源
            if (null != bitmap) {
                bitmap.recycle();
            }
            System.gc();
            bitmap = null;
        }

        return bitmap;
    }
    /**
     * 
     * Description: 解码图片,返回解码后的bitmap
     * 
     */

    public static Bitmap getBitmapTel(String imgPath) {
        // Same settings as getMatchBitmapTel; running out of memory returns null without calling
        // System.gc().
        if (null == imgPath || "".equals(imgPath)) {
            return null;
        }

        File imgFile = new File(imgPath);
        if (!imgFile.exists()) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            // 获取将要处理的图片的属性
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;// 加载图片宽高
            BitmapFactory.decodeFile(imgPath, options);// 获取图片的属 性

            options.inJustDecodeBounds = false;

            // 16bit、4byte、首选、淘汰策略、
            options.inTempStorage = new byte[BUFFER];
            options.inPurgeable = true;
            options.inDither = false;
            options.inInputShareable = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            bitmap = BitmapFactory.decodeFile(imgPath, options);
        } catch (OutOfMemoryError e) {// OOM异常的处理

            // 回收资源
            if (null != bitmap) {
                bitmap.recycle();
            }
            bitmap = null;
        }

        return bitmap;
    }
    /**
     * 
     * Description: 解码图片,返回解码后的bitmap
     * 
     */

    public static Bitmap getBitmap(String imgPath) {
        // Same decoding as getBitmapTel: full size, RGB_565, null on a blank path, a missing file
        // or an OutOfMemoryError, with no System.gc() call.
        if (null == imgPath || "".equals(imgPath)) {
            return null;
        }

        File imgFile = new File(imgPath);
        if (!imgFile.exists()) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            // 获取将要处理的图片的属性
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;// 加载图片宽高
            BitmapFactory.decodeFile(imgPath, options);// 获取图片的属 性

            options.inJustDecodeBounds = false;

            // 16bit、4byte、首选、淘汰策略、
            options.inTempStorage = new byte[BUFFER];
            options.inPurgeable = true;
            options.inDither = false;
            options.inInputShareable = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            bitmap = BitmapFactory.decodeFile(imgPath, options);
        } catch (OutOfMemoryError e) {// OOM异常的处理

            // 回收资源
            if (null != bitmap) {
                bitmap.recycle();
            }

            bitmap = null;
        }

        return bitmap;
    }

}
