/*
 * Blurs bitmaps, first shrinking any image with a side above 256 pixels. It uses the RenderScript
 * intrinsic blur on API 17 and above, and a pure Java pass on older devices or when RenderScript
 * fails. The RenderScript context and blur script are created on first use and kept in static
 * fields for all later calls. The Java pass works on an int pixel array, averaging neighbours at
 * halving distances, and crops a border of the radius from the result.
 */
package com.zalnelia.utils;

import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BlurBuilder {
    private static final String TAG = "BlurBuilder";

    private static RenderScript mRS;
    private static ScriptIntrinsicBlur mBlurScript;
    private static final Object mSyncObj = new Object();
    private static final int BLUR_MAX_SIZE = 256;

    private static Bitmap blurSoft(Bitmap bitmap, int radius) {
        Bitmap rtnBitmap = bitmap;
        int width = rtnBitmap.getWidth();
        int height = rtnBitmap.getHeight();

        // A zero-sized bitmap is returned unchanged, as the same object that was passed in.
        if (width != 0 && height != 0) {
            // Fit into BLUR_MAX_SIZE, also when the bitmap is too small for the radius.
            if (width > BLUR_MAX_SIZE || height > BLUR_MAX_SIZE || width < radius * 2 || height < radius * 2) {
                // Example: 40x30 with radius 25 has a height below 2*25, so scale is 256/40 = 6.4
                // and it becomes 256x192.
                float scale = (float) BLUR_MAX_SIZE / Math.max(width, height);
                width = Math.round(width * scale);
                height = Math.round(height * scale);
                bitmap = Bitmap.createScaledBitmap(rtnBitmap, width, height, false);
                rtnBitmap = bitmap;
            }

            // Pixels are packed ARGB ints in row-major order. Results are written back into this
            // same array, so later pixels in a pass read neighbours that are already averaged.
            int[] rgb = new int[width * height];
            rtnBitmap.getPixels(rgb, 0, width, 0, 0, width, height);

            int i, top, bottom;
            int topLeft, topRight, topCenter, bottomLeft, bottomRight, bottomCenter, left, right;
            int tmpR, tmpG, tmpB;

            // Each pixel becomes the average of its eight neighbours at distance radi.
            for (int radi = radius; radi >= 1; radi = radi / 2) {
                // Distances halve by integer division until zero; radius 25 runs passes at 25, 12,
                // 6, 3 and 1. The bounds keep every neighbour index inside the array and leave a
                // border of radi pixels untouched.
                for (int y = radi; y < height - radi; y++) {
                    for (int x = radi; x < width - radi; x++) {
                        top = (y - radi) * width + x;
                        topLeft = rgb[top - radi];
                        topRight = rgb[top + radi];
                        topCenter = rgb[top];

                        bottom = (y + radi) * width + x;
                        bottomLeft = rgb[bottom - radi];
                        bottomRight = rgb[bottom + radi];
                        bottomCenter = rgb[bottom];

                        i = y * width + x;
                        left = rgb[i - radi];
                        right = rgb[i + radi];

                        // Each channel is masked in place, eight values are summed, the sum is
                        // shifted right by 3 to divide by eight, and the mask drops bits carried
                        // in from the channel above. Eight reds sum to at most 0x7F80000, which
                        // fits an int.
                        tmpR = ((topLeft & 0x00FF0000) + (topRight & 0x00FF0000) + (topCenter & 0x00FF0000)
                                + (bottomLeft & 0x00FF0000) + (bottomRight & 0x00FF0000) + (bottomCenter & 0x00FF0000)
                                + (left & 0x00FF0000) + (right & 0x00FF0000)) >> 3 & 0x00FF0000;
                        tmpG = ((topLeft & 0x0000FF00) + (topRight & 0x0000FF00) + (topCenter & 0x0000FF00)
                                + (bottomLeft & 0x0000FF00) + (bottomRight & 0x0000FF00) + (bottomCenter & 0x0000FF00)
                                + (left & 0x0000FF00) + (right & 0x0000FF00)) >> 3 & 0x0000FF00;
                        tmpB = ((topLeft & 0x000000FF) + (topRight & 0x000000FF) + (topCenter & 0x000000FF)
                                + (bottomLeft & 0x000000FF) + (bottomRight & 0x000000FF) + (bottomCenter & 0x000000FF)
                                + (left & 0x000000FF) + (right & 0x000000FF)) >> 3 & 0x000000FF;

                        // Alpha is always set to fully opaque, whatever the source alpha was.
                        int a = 255 << 24;
                        rgb[i] = a | tmpR | tmpG | tmpB;
                    }
                }
            }

            bitmap = Bitmap.createBitmap(rgb, 0, width, width, height, rtnBitmap.getConfig());
            // Cuts off the border of radius pixels that the widest pass never reached; the 256x192
            // example becomes 206x142.
            rtnBitmap = Bitmap.createBitmap(bitmap, radius, radius, width - (radius * 2), height - (radius * 2));
        }
        return rtnBitmap;
    }

    private static Bitmap blurNative(Bitmap bitmap, int radius) {
        try {
            // The output has the input's size and config, and the blur writes into it through
            // allocation2.
            Bitmap rtnBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

            // Both RenderScript objects are built on the first call and reused afterwards.
            if (mRS == null) {
                synchronized (mSyncObj) {
                    mRS = RenderScript.create(PackageUtils.getAppContext());
                }
            }

            if (mBlurScript == null) {
                synchronized (mSyncObj) {
                    mBlurScript = ScriptIntrinsicBlur.create(mRS, Element.U8_4(mRS));
                }
            }

            Allocation allocation1 = Allocation.createFromBitmap(mRS, bitmap);
            Allocation allocation2 = Allocation.createFromBitmap(mRS, rtnBitmap);
            mBlurScript.setInput(allocation1);
            // The radius is doubled and capped at 25, the intrinsic's upper limit; 25 gives 25 and
            // 10 gives 20.
            mBlurScript.setRadius(Math.min(radius * 2, 25));
            mBlurScript.forEach(allocation2);
            allocation2.copyTo(rtnBitmap);

            return rtnBitmap;
        } catch (Throwable t) {
            Log.e(TAG, "blurNative fail", t);
            // Any failure, including RenderScript setup, falls back to the Java blur on the same
            // input.
            return blurSoft(bitmap, radius);
        }
    }

    public static Bitmap blur(Bitmap src, int radius) throws Throwable {
        return blur(src, radius, false);
    }

    public static Bitmap blur(Bitmap src, int radius, boolean isPortrait) throws Throwable {
        float w0 = src.getWidth();
        float h0 = src.getHeight();

        if (w0 > BLUR_MAX_SIZE || h0 > BLUR_MAX_SIZE) {
            // The smaller scale is chosen so the longest side becomes BLUR_MAX_SIZE and the
            // aspect ratio is kept; 512x300 becomes 256x150.
            float scale = Math.min(BLUR_MAX_SIZE / w0, BLUR_MAX_SIZE / h0);
            float size = w0 * scale;
            // Math.max(1, ...) keeps very thin images valid: 2000x3 scales by 0.128, and a height
            // of 0.384 would otherwise round to 0.
            src = Bitmap.createScaledBitmap(src, Math.max(1, Math.round(size)), Math.max(1, Math.round(h0 * scale)), false);
        }

        // ScriptIntrinsicBlur exists from API 17 (JELLY_BEAN_MR1), so older devices use the Java
        // blur.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return blurNative(src, radius);
        else
            return blurSoft(src, radius);
    }
}
