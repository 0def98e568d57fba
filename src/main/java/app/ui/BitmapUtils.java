/*
 * Resizes, crops, rounds and re-encodes bitmaps. cropToFill and scaleAndRotate push the source
 * through a Matrix. makeRoundedBitmap masks a copy with a rounded rectangle. compressToJpeg reads
 * the EXIF rotation, decodes a scaled bitmap and writes it as JPEG. Each method can recycle its
 * input on request, so a caller that passes true must not use the source afterwards.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * Scales uniformly so the source covers the whole target, then centers it so the overflow is
     * trimmed equally on both sides. Example: 400x200 into 100x100 gives wr 4 and hr 2, so height
     * drives the scale: newWidth is 200, both factors are 0.5, and the shift of -50 cuts 50 pixels
     * off each side.
     */
    public static Bitmap cropToFill(Bitmap src, float cropWidth, float cropHeight, boolean recycleSrc) {
        float wr = (float) src.getWidth() / cropWidth;
        float hr = (float) src.getHeight() / cropHeight;

        Bitmap croppedBm = Bitmap.createBitmap((int) cropWidth, (int) cropHeight, src.getConfig());
        Canvas targetCanvas = new Canvas(croppedBm);
        Matrix m = new Matrix();
        if (wr > hr) {
            float newWidth = (float) src.getWidth() * (cropHeight / (float) src.getHeight());
            m.postScale(newWidth / (float) src.getWidth(), cropHeight / (float) src.getHeight());
            m.postTranslate((cropWidth - newWidth) / 2.0f, 0);
        } else {
            float newHeight = (float) src.getHeight() * (cropWidth / (float) src.getWidth());
            m.postScale(cropWidth / (float) src.getWidth(), newHeight / (float) src.getHeight());
            m.postTranslate(0, (cropHeight - newHeight) / 2.0f);
        }
        targetCanvas.drawBitmap(src, m, new Paint());
        if (recycleSrc) {
            BitmapUtil.recycleBitmap(src);
        }
        return croppedBm;
    }

    /**
     * Returns an ARGB_8888 copy with 10-pixel rounded corners and a 3-pixel white outline; the
     * alpha channel keeps the cut corners transparent.
     */
    public static Bitmap makeRoundedBitmap(Bitmap bitmap, boolean recycleOriginal) {

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 10;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps bitmap pixels only where the round rectangle was drawn, so the fill color
        // itself never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        Paint roundedBorder = new Paint();
        roundedBorder.setStyle(Paint.Style.STROKE);
        roundedBorder.setColor(Color.WHITE);
        roundedBorder.setStrokeWidth(3f);
        roundedBorder.setAntiAlias(true);
        // Inset by one pixel with a smaller radius so the stroke follows the rounded edge instead
        // of being clipped at the border.
        RectF r1 = new RectF(1f, 1f, bitmap.getWidth() - 1, bitmap.getHeight() - 1);
        canvas.drawRoundRect(r1, 8f, 8f, roundedBorder);

        if (recycleOriginal) {
            BitmapUtil.recycleBitmap(bitmap);
            System.gc();
        }

        return output;

    }

    /**
     * Fits the longer side to maxDimension, keeps the aspect ratio, then rotates. Example: 800x600
     * with maxDimension 400 gives scaleH 300 and a factor of 0.5 on both axes.
     */
    public static Bitmap scaleAndRotate(Bitmap src, int maxDimension, boolean recycleSrc, float rotate) {
        float scaleW = (float) maxDimension;
        float scaleH = (float) maxDimension;
        if (src.getWidth() > src.getHeight()) {
            scaleH = scaleW / src.getWidth() * src.getHeight();
        } else {
            scaleW = scaleH / src.getHeight() * src.getWidth();
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scaleW / src.getWidth(), scaleH / src.getHeight());
        if (rotate != 0) {
            matrix.postRotate(rotate);
        }
        Bitmap dst;
        // The scale and rotation are applied in one filtered copy, so a 90-degree turn swaps the
        // output width and height.
        dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        if (recycleSrc) {
            BitmapUtil.recycleBitmap(src);
            System.gc();
        }
        return dst;
    }

    @SuppressLint("NewApi")
    public static boolean compressToJpeg(String inputFile, String outputFile, int maxDimension, boolean align, boolean honorExif) throws IOException {
        System.gc();
        float rot = 0;
        if (honorExif) {
            try {
                ExifInterface exif = new ExifInterface(inputFile);
                String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

                Log.i(BitmapUtils.class.getName(), "exif orientation: " + exifOrientation);

                // Only these three orientation values set a rotation; any other value, a missing
                // tag or a read failure leaves rot at 0.
                if ("6".equals(exifOrientation)) {
                    rot = 90;
                } else if ("8".equals(exifOrientation)) {
                    rot = -90;
                } else if ("3".equals(exifOrientation)) {
                    rot = 180;
                }
            } catch (Exception e) {
                Log.e(BitmapUtils.class.getName(), "Cannot load exif info!", e);
            }
        }
        Log.i(BitmapUtils.class.getName(), "rot: " + rot);
        Bitmap bitmap = BitmapUtil.decodeScaledFile(inputFile, 2, maxDimension, rot);
        boolean landscape = bitmap.getWidth() >= bitmap.getHeight();
        try {
            FileOutputStream out = new FileOutputStream(outputFile);
            try {
                // Quality is fixed at 75. The stream closes even if compression throws, and the
                // outer finally recycles the decoded bitmap in every case.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
            } finally {
                out.close();
            }
        } finally {
            BitmapUtil.recycleBitmap(bitmap);
            System.gc();
        }
        return landscape;
    }
}
