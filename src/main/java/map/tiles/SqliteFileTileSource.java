/*
 * Serves tiles from a single SQLite file, opened read-only in the constructor, by querying its
 * tiles table on col, row and zoom. Raw blobs are kept in the inherited ByteTileCache, so repeat
 * requests skip the query. getTile copies the decoded image into a fresh 256x256 RGB_565 bitmap
 * and returns null when the row is missing or anything throws. close releases the database and is
 * also called from TileSource's finalizer.
 */
package map.tiles;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import app.ui.BitmapUtil;

public class SqliteFileTileSource extends TileSource {

    private SQLiteDatabase database;

    public SqliteFileTileSource(String path) {
        // The base path goes unused because getTile is overridden and never reads files.
        super(null);
        database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
    }

    private Bitmap loadTile(long x, long y, int z) {
        String key = x + "_" + y + "_" + z;
        byte[] bytes = cache.get(key);
        if (bytes != null) {
            // A cache hit decodes the stored bytes again on each call; decoded bitmaps are not
            // kept.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } else {
            Bitmap result = null;
            String[] whereArgs = {Long.toString(x), Long.toString(y), Long.toString(z)};
            Cursor cursor = database.rawQuery("SELECT data FROM tiles WHERE col=? AND row=? AND zoom=?", whereArgs);
            // With no matching row, moveToFirst is false: nothing is cached, result stays null,
            // and the next request queries again.
            if ( cursor.moveToFirst() ) {
                bytes = cursor.getBlob(0);
                cache.put(key, bytes);
                result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            // The cursor is closed whether or not a row was found.
            if ( !cursor.isClosed() ) {
                cursor.close();
            }
            return result;
        }
    }

    @Override
    public void close() {
        if (database != null) {
            database.close();
        }
    }

    @Override
    public Bitmap getTile(long x, long y, int z) {
        try {
            // The tile is drawn at 0,0 without scaling, so only the top-left 256x256 of a larger
            // image is kept.
            Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            Bitmap tileBitmap = loadTile(x, y, z);
            if (tileBitmap != null) {
                canvas.drawBitmap(tileBitmap, 0, 0, paint);
                // Once copied, the decoded bitmap is recycled; only the copy reaches the caller.
                BitmapUtil.recycleBitmap(tileBitmap);
            } else {
                return null;
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
