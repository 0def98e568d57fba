/*
 * Base tile source that reads PNG tiles from a directory tree laid out as basePath/z/x/y.png. It
 * keeps the raw file bytes in a ByteTileCache and returns each tile as a 256x256 RGB_565 copy.
 * Subclasses share the protected paint and cache and override getTile, close and the extent
 * methods. The extents default to 8388607 at every zoom and the zoom depth to 3, and finalize
 * calls close.
 */
package map.tiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.File;
import java.io.FileInputStream;

import app.ui.BitmapUtil;

public class TileSource {

    protected Paint paint;
    protected ByteTileCache cache;
    private String basePath;

    public TileSource(String basePath) {
        cache = new ByteTileCache();
        this.basePath = basePath;
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    private Bitmap loadFromFile(long x, long y, int z) {
        String key = x + "_" + y + "_" + z;
        byte[] bytes = cache.get(key);

        if (bytes != null) {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } else {
            Bitmap result = null;
            // For example, basePath "/tiles" with z 14, x 3, y 5 gives "/tiles/14/3/5.png".
            String path = basePath + "/" + z + "/" + x + "/" + y + ".png";
            File file = new File(path);
            if (file.exists()) {
                // The buffer is sized from the file length, filled by a single read call, and
                // cached before decoding.
                bytes = new byte[(int)file.length()];
                FileInputStream stream = null;
                try {
                    stream = new FileInputStream(file);
                    stream.read(bytes);
                    cache.put(key, bytes);
                    result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The stream is closed in finally whether reading succeeded or failed; an
                    // error on close is only printed.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return result;
        }
    }

    public void clear() {
        cache.clear();
    }

    /**
     * Does nothing here; the database-backed subclasses override it.
     */
    public void close() {
    }

    public int getMaxX(int z) {
        // The same extent is returned at every zoom. CompositeTileSource takes the largest value
        // across sources, and MapView uses it for its limits.
        return 8388607;
    }

    public int getMaxY(int z) {
        return 8388607;
    }

    public int getZoomDepth() {
        return 3;
    }

    public Bitmap getTile(long x, long y, int z) {

        // The target is created before loading; if no tile file exists, null is returned.
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        Bitmap fileBitmap = loadFromFile(x, y, z);

        if (fileBitmap != null) {
            canvas.drawBitmap(fileBitmap, 0, 0, paint);
            // Once copied, the decoded bitmap is recycled; only the copy reaches the caller.
            BitmapUtil.recycleBitmap(fileBitmap);
        } else {
            return null;
        }

        return bitmap;
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs close when the object is collected, which closes the database in the SQLite
        // subclasses.
        this.close();
        super.finalize();
    }
}
