/*
 * Serves tiles spread over several SQLite files. For each uncached tile, MapManager's
 * findTileDbPath chooses the file, and only one database is open at a time. When the chosen path
 * differs from the last one, the old database is closed and the new one opened read-only, so
 * alternating between two files reopens a database on every switch. Raw blobs are cached in the
 * inherited ByteTileCache, which is checked before any path lookup. getTile copies into a 256x256
 * RGB_565 bitmap and returns null on a miss or an exception.
 */
package map.tiles;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import app.maps.MapManager;
import app.ui.BitmapUtil;
import hu.miraria.guideathand.application.GuideAtHandApplication;

public class SqliteTileSource extends TileSource {
    private MapManager pathResolver;
    private SQLiteDatabase database;
    private String currentPath = null;

    public SqliteTileSource() {
        super(null);
        // The path resolver is fetched once, at construction, from the application's singleton
        // registry.
        pathResolver = GuideAtHandApplication.getInstance().getRegistrableSingleton(MapManager.class);
    }

    private Bitmap loadTile(long x, long y, int z) {
        String key = x + "_" + y + "_" + z;
        byte[] bytes = cache.get(key);
        if (bytes != null) {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } else {
            Bitmap result = null;
            // A null path means no file covers the tile: the result is null and the open database
            // is left as it is.
            String dbPath = pathResolver.findTileDbPath(x, y, z);
            if (dbPath != null) {
                // currentPath starts null, so the first resolved path always opens a database.
                if (!dbPath.equals(currentPath)) {
                    if (database != null) {
                        database.close();
                    }
                    database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
                    // The path is recorded only after openDatabase returns, so the next tile from
                    // the same file reuses this connection.
                    currentPath = dbPath;
                }
                String[] whereArgs = {Long.toString(x), Long.toString(y), Long.toString(z)};
                Cursor cursor = database.rawQuery("SELECT data FROM tiles WHERE col=? AND row=? AND zoom=?", whereArgs);
                if ( cursor.moveToFirst() ) {
                    bytes = cursor.getBlob(0);
                    cache.put(key, bytes);
                    result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
                // The cursor is closed whether or not a row was found.
                if ( !cursor.isClosed() ) {
                    cursor.close();
                }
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
