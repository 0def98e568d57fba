/*
 * Holds one 256-pixel map tile: its top-left position in map pixels and an optional bitmap. draw
 * places it relative to a caller-given offset and uses AppSettings.noTileIcon when the bitmap is
 * null. recycle frees the bitmap; it is called by TileCache on eviction and clear, and by the
 * finalizer.
 */
package map.tiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import app.geo.TileMath;
import app.settings.AppSettings;
import app.ui.BitmapUtil;

public class Tile {
    private long pixelX;
    private long pixelY;
    private Paint paint;
    private Bitmap bitmap;
    private RectF bounds;
    
    public Tile(long x, long y, int zoom, Bitmap bitmap) {
        // Column and row become pixel positions: column 3 starts at x 768.
        pixelX = x * 256;
        pixelY = y * 256;
        paint = new Paint();
        paint.setColor(Color.BLACK);
        this.bitmap = bitmap;
        bounds = new RectF();
        bounds.left = TileMath.scaleCoordinate(pixelX, zoom);
        bounds.top = TileMath.scaleCoordinate(pixelY, zoom);
        bounds.right = TileMath.scaleCoordinate(pixelX + 256, zoom);
        bounds.bottom = TileMath.scaleCoordinate(pixelY + 256, zoom);
    }
    
    public void draw(Canvas canvas, long offsetX, long offsetY) {
        // The offset is the buffer's top-left in map pixels: a tile at 768 with offset 712 is
        // drawn at 56.
        long x = pixelX - offsetX;
        long y = pixelY - offsetY;
        if (bitmap == null) {
            AppSettings.noTileIcon.draw(canvas, x, y, paint);
        } else {
            canvas.drawBitmap(bitmap, x, y, paint);
        }
    }

    public void recycle() {
        // The checks plus nulling the field let recycle run more than once, for example on
        // eviction and again in finalize. After recycling, draw shows the no-tile icon.
        if (bitmap != null && !bitmap.isRecycled()) {
            BitmapUtil.recycleBitmap(bitmap);
        }
        bitmap = null;
    }
    
    @Override
    protected void finalize() throws Throwable {
        recycle();
        super.finalize();
    }
}
