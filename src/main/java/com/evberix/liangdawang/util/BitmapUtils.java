/*
 * Encodes a Bitmap as PNG bytes in memory and, if asked, recycles the bitmap once it has been
 * compressed.
 */
package com.evberix.liangdawang.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    /**
     * 将图片转换成字节数组
     *
     * @param isRecycled 转换完成是否回收资源
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean isRecycled) {

        byte[] byteArray;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

        // Recycling comes after compress because the pixels are already written to the stream; the
        // caller must not draw or read the bitmap after passing true.
        if (isRecycled)//回收资源
            bmp.recycle();

        byteArray = byteArrayOutputStream.toByteArray();

        try {

            byteArrayOutputStream.close();

        } catch (Exception e) {

            e.printStackTrace();

        }

        return byteArray;

    }
}
