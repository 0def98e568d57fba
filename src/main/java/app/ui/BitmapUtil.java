/*
 * Decodes image files from disk, with optional subsampling and a further pass through
 * BitmapUtils.scaleAndRotate. It also provides the bitmap recycling step that the caches in this
 * package call.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class BitmapUtil {

    /**
     * Loads the whole file into memory first. An inSampleSize above 0 shrinks the decode, for
     * example 2 gives half the width and height. The rotation is applied only when maxDimension is
     * above 0, since otherwise the decoded bitmap is returned unchanged.
     */
    public static Bitmap decodeScaledFile(String path, int inSampleSize, int maxDimension, float rotation) throws IOException {
        FileInputStream in = new FileInputStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];

        // Read bytes to the Buffer until there is nothing more to read(-1).
        int len;
        try {
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        byte[] imageBytes = out.toByteArray();
        Bitmap decoded;
        if (inSampleSize > 0) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = inSampleSize;
            decoded = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, opts);
        } else {
            decoded = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        }
        if (maxDimension > 0) {
            return BitmapUtils.scaleAndRotate(decoded, maxDimension, true, rotation);
        }
        else {
            return decoded;
        }
    }

    /**
     * Callers such as the caches may pass bitmaps still held elsewhere; on newer API levels they
     * remain usable.
     */
    @SuppressLint("NewApi")
	public static void recycleBitmap(Bitmap bitmap) {
		// Bitmaps are only recycled explicitly on API levels below 14
		if (Build.VERSION.SDK_INT < 14) {
			bitmap.recycle();
		}
	}
	
}
