/*
 * Loads drawables by resource name and scales them, either to fit the screen with the aspect ratio
 * kept or by a given factor. getImageMagnification computes the fit factor from the raw image
 * size; a caller can pass that factor to resizeBitmapByMagnification. Decoding uses RGB_565. Every
 * decode and copy is retried once after System.gc() on OutOfMemoryError. The public methods return
 * null or 0 when the activity is null or the name is empty.
 */
package jp.melvoza.game.android.ahg.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.DisplayMetrics;

public class ImageUtil {

    /**
     * Resource type passed to getIdentifier, so names are looked up among this package's
     * drawables.
     */
    private static final String RES_DRAWABLE_FOLDER = "drawable";

    private static final float GESTURE_THRESHOLD_DIP = 16.0f;

    /**
     * Fits the drawable inside the screen by scaling both axes by the smaller of the two
     * screen-to-image ratios. A 1000x1000 image on a 1080x1920 screen gives widthScale 1.08 and
     * heightScale 1.92. So 1.08 is used, and the result is 1080x1080. resName must name an
     * existing drawable.
     */
    public static Bitmap resizeBitmap(final Activity activity, final String resName) {

        Bitmap dstBitmap = null;

        if ((activity != null) && !TextUtils.isEmpty(resName)) {

            final Resources resources = activity.getApplication().getResources();
            final int id = resources.getIdentifier(resName, RES_DRAWABLE_FOLDER, activity.getPackageName());

            // Decoded with density scaling, so srcWidth and srcHeight are device pixels after the
            // drawable folder's density has been applied.
            final Bitmap bitmapSrc = decodeResource(resources, id);
            final float srcPxWidth = (float) bitmapSrc.getWidth() / activity.getResources().getDisplayMetrics().density;
            final float srcPxHeight = (float) bitmapSrc.getHeight()
                / activity.getResources().getDisplayMetrics().density;
            final float srcWidth = bitmapSrc.getWidth();
            final float srcHeight = bitmapSrc.getHeight();

            final DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            final float screenWidth = metrics.widthPixels;
            final float screenHeight = metrics.heightPixels;

            final float widthScale = screenWidth / srcWidth;
            final float heightScale = screenHeight / srcHeight;
            final Matrix matrix = new Matrix();
            // When the ratios are equal the width ratio is used, which gives the same result.
            if (widthScale > heightScale) {
                // 比が小さい方を基準にリサイズ
                matrix.postScale(heightScale, heightScale);
            } else {
                matrix.postScale(widthScale, widthScale);
            }

            // The whole source is taken before scaling.
            dstBitmap = createBitmap(bitmapSrc, 0, 0, (int) srcWidth, (int) srcHeight, matrix, true);
            // The source is released once the scaled copy has been made, so it must not be used
            // after this point.
            bitmapSrc.recycle();

            // 確認ログ出力
            final int dstWidth = dstBitmap.getWidth();
            final int dstHeight = dstBitmap.getHeight();

            LogUtil.d("AHG@ debug ImageUtil : resizeBitmap() : density = "
                + String.valueOf(activity.getResources().getDisplayMetrics().density));

            LogUtil.d("AHG@ debug ImageUtil : resizeBitmap() : srcWidth = " + String.valueOf(srcWidth)
                + "px, srcHeight = " + String.valueOf(srcHeight) + "px");

            LogUtil.d("AHG@ debug ImageUtil : resizeBitmap() : screenWidth = " + String.valueOf(screenWidth)
                + "px, screenHeight = " + String.valueOf(screenHeight) + "px");

            LogUtil.d("AHG@ debug ImageUtil : resizeBitmap() : widthScale = " + String.valueOf(widthScale)
                + ", heightScale = " + String.valueOf(heightScale));

            LogUtil.d("AHG@ debug ImageUtil : resizeBitmap() : dstWidth = " + String.valueOf(dstWidth)
                + "px, dstHeight = " + String.valueOf(dstHeight) + "px");

        }

        return dstBitmap;
    }

    /**
     * Scales the drawable by magnification on both axes, so 2.0 turns a 300x200 image into
     * 600x400. The image is decoded with density scaling, so the factor applies to the
     * density-adjusted size.
     */
    public static Bitmap resizeBitmapByMagnification(final Activity activity, final String resName,
        final float magnification) {

        Bitmap dstBitmap = null;

        if ((activity != null) && !TextUtils.isEmpty(resName)) {

            final Resources resources = activity.getApplication().getResources();
            final int id = resources.getIdentifier(resName, RES_DRAWABLE_FOLDER, activity.getPackageName());

            final Bitmap bitmapSrc = decodeResource(resources, id);
            final float srcWidth = bitmapSrc.getWidth();
            final float srcHeight = bitmapSrc.getHeight();

            final Matrix matrix = new Matrix();
            matrix.postScale(magnification, magnification);

            dstBitmap = createBitmap(bitmapSrc, 0, 0, (int) srcWidth, (int) srcHeight, matrix, true);
            bitmapSrc.recycle();

            // 確認ログ出力
            final int dstWidth = dstBitmap.getWidth();
            final int dstHeight = dstBitmap.getHeight();

            LogUtil.d("AHG@ debug ImageUtil : resizeBitmapByMagnification() : resName : [" + resName + "]");

            LogUtil.d("AHG@ debug ImageUtil : resizeBitmapByMagnification() : srcWidth = " + String.valueOf(srcWidth)
                + "px, srcHeight = " + String.valueOf(srcHeight) + "px");

            LogUtil.d("AHG@ debug ImageUtil : resizeBitmapByMagnification() : dstWidth = " + String.valueOf(dstWidth)
                + "px, dstHeight = " + String.valueOf(dstHeight) + "px");

        }

        return dstBitmap;
    }

    /**
     * Returns the fit-to-screen factor for the named drawable, measured at its stored pixel size
     * because it is decoded with inScaled false. A 540x960 image on a 1080x1920 screen gives 2.0
     * on both axes. The result is 0 when the activity is null or the name is empty.
     */
    public static float getImageMagnification(final Activity activity, final String maxWidthResName) {

        float magnification = 0f;

        if ((activity != null) && !TextUtils.isEmpty(maxWidthResName)) {

            final Resources resources = activity.getApplication().getResources();
            final int id = resources.getIdentifier(maxWidthResName, RES_DRAWABLE_FOLDER, activity.getPackageName());

            final Bitmap bitmapSrc = decodeResource(resources, id, false);
            final float srcWidth = bitmapSrc.getWidth();
            final float srcHeight = bitmapSrc.getHeight();
            // Only the size is needed, so the bitmap is released as soon as its size has been
            // read.
            bitmapSrc.recycle();

            final DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            final float screenWidth = metrics.widthPixels;
            final float screenHeight = metrics.heightPixels;

            final float widthScale = screenWidth / srcWidth;
            final float heightScale = screenHeight / srcHeight;

            if (widthScale > heightScale) {
                // 比が小さい方を倍率とする
                magnification = heightScale;
            } else {
                magnification = widthScale;
            }

            // 確認ログ出力
            LogUtil.d("AHG@ debug ImageUtil : getImageMagnification() : density = "
                + String.valueOf(activity.getResources().getDisplayMetrics().density));

            LogUtil.d("AHG@ debug ImageUtil : getImageMagnification() : magnification = " + magnification);

            LogUtil.d("AHG@ debug ImageUtil : getImageMagnification() : screenWidth = " + String.valueOf(screenWidth)
                + "px, screenHeight = " + String.valueOf(screenHeight) + "px");
        }

        return magnification;
    }

    public static Bitmap decodeResource(final Resources resources, final int id) {
        return decodeResource(resources, id, true);
    }

    /**
     * RGB_565 stores 2 bytes per pixel and no alpha, so transparent areas are not kept. bScale
     * sets inScaled: true scales the image to the screen density, while false keeps the file's
     * pixel size.
     */
    public static Bitmap decodeResource(final Resources resources, final int id, final boolean bScale) {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;

        opts.inScaled = bScale;

        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeResource(resources, id, opts);
        } catch (final OutOfMemoryError e) {
            System.gc();
            bitmap = BitmapFactory.decodeResource(resources, id, opts);
        }
        return bitmap;
    }

    public static Bitmap createBitmap(final Bitmap src) {
        return createBitmap(src, 0, 0, src.getWidth(), src.getHeight());
    }

    public static Bitmap createBitmap(final Bitmap source, final int x, final int y, final int width, final int height) {
        return createBitmap(source, x, y, width, height, null, false);
    }

    /**
     * filter asks for bilinear filtering when the matrix scales. With a null matrix the region is
     * copied unscaled, which is what the two shorter overloads do.
     */
    public static Bitmap createBitmap(final Bitmap source, final int x, final int y, final int width, final int height,
        final Matrix m, final boolean filter) {
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(source, x, y, width, height, m, filter);
        } catch (final OutOfMemoryError e) {
            System.gc();
            bitmap = Bitmap.createBitmap(source, x, y, width, height, m, filter);
        }
        return bitmap;
    }

}
