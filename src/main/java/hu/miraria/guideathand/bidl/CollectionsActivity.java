/*
 * Lists each downloaded collection as a row in the content panel, titled from that collection's
 * collection_name.txt. A row's list button opens the collection's index.html in BrowserActivity.
 * Its panorama button builds a POI, fills its pictures with addWallPictures and hands it to
 * PanoramaActivity. addWallPictures draws each "-view.jpg" image and the heading of its matching
 * page onto a shared wall background. It writes the result next to the source image and records a
 * picture whose description points at page_<name>.html.
 */
package hu.miraria.guideathand.bidl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.miraria.guideathand.BrowserActivity;
import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.panorama_module.PanoramaActivity;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.guideathand.poi_module.model.POIPicture;
import hu.miraria.infoathand_csit.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import app.settings.AppSettings;

import app.ui.BitmapUtil;
import app.ui.HeaderButtons;
import app.ui.ZipUtil;

public class CollectionsActivity extends GAHActivity {

    @Override
    protected void onCreatedDeferred() {
        setContentView(R.layout.collections);
        HeaderButtons.showBackHeader(this);
        final LinearLayout llContentPanel = (LinearLayout) this.findViewById(R.id.collections_content);

        // The content directory string is joined to "collections" with no separator, so it must
        // already end with one for this to name a child folder.
        final String collectionsDir = AppSettings.getContentDir() + "collections";

        final String[] collectionNames = new File(collectionsDir).list();
        // Before the first collection is downloaded there is no folder: the list stays empty.
        for (final String collectionName : collectionNames == null ? new String[0] : collectionNames) {

            // Each collection has its own try block, so a missing or unreadable
            // collection_name.txt skips only that collection. The read throws before addView, so
            // no half-filled row is ever added to the panel.
            try {

                final View listItem = getLayoutInflater().inflate(R.layout.collections_item, null);

                final InputStream is = new FileInputStream(collectionsDir + "/" + collectionName + "/collection_name.txt");
                final ByteArrayOutputStream os = new ByteArrayOutputStream();
                // The whole title file is buffered in memory, and the new String below decodes it
                // with the platform default charset.
                ZipUtil.copyStream(is, os);
                is.close();
                os.close();
                ((TextView) listItem.findViewById(R.id.collections_item_title)).setText(new String(os.toByteArray()));

                llContentPanel.addView(listItem);

                listItem.findViewById(R.id.collections_item_btn_list).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final Intent intent = new Intent(CollectionsActivity.this, BrowserActivity.class);
                        intent.putExtra("url", "file://" + collectionsDir + "/" + collectionName + "/index.html");
                        startActivity(intent);
                    }
                });

                listItem.findViewById(R.id.collections_item_btn_pano).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The indicator is shown and hidden inside this same click handler, with
                        // the wall images composed synchronously in between, before the panorama
                        // activity starts.
                        findViewById(R.id.collections_pi).setVisibility(View.VISIBLE);

                        final Intent intent = new Intent(CollectionsActivity.this, PanoramaActivity.class);
                        final POI poi = new POI();
                        // The wall pictures are added to the list returned by poi.getPictures();
                        // the POI is put into the intent only after they are added.
                        addWallPictures(poi.getPictures(), collectionsDir + "/" + collectionName + "/images");
                        intent.putExtra("poi", poi);

                        findViewById(R.id.collections_pi).setVisibility(View.GONE);

                        startActivity(intent);
                    }
                });

            } catch (final Exception e) {
                // The failure is printed and the loop goes on to the next collection.
                e.printStackTrace();
            }
        }
    }

    // Draws every "-view.jpg" image onto the wall background together with its page title,
    // saves the result as "wall_<name>" and adds it to the picture list.
    protected void addWallPictures(final List<POIPicture> pictures, final String collectionDir) {

        // collectionDir is the collection's images folder. The page paths further down are built
        // by stripping its trailing "/images".
        final String[] fileNames = new File(collectionDir).list();
        // A collection without an images folder has no wall pictures.
        for (final String fileName : fileNames == null ? new String[0] : fileNames) {
            // Composed outputs are named "wall_<x>-view.jpg" and also end with "-view.jpg".
            // Without the "wall_" check, a second visit would compose walls of earlier walls.
            if (fileName.endsWith("-view.jpg") && !fileName.startsWith("wall_")) {

                final String destFileName = "wall_" + fileName;

                try {
                    // The background is decoded again for each image and copied into a mutable
                    // ARGB_8888 bitmap, because a Canvas can only draw into a mutable bitmap. The
                    // decoded original is recycled right after the copy.
                    final Bitmap temp = BitmapFactory.decodeFile(AppSettings.resolveFile("festmenyfal.jpg"));
                    final Bitmap bitmap = temp.copy(Bitmap.Config.ARGB_8888, true);
                    BitmapUtil.recycleBitmap(temp);
                    final Canvas canvas = new Canvas(bitmap);

                    final Bitmap toPaint = BitmapFactory.decodeFile(collectionDir + "/" + fileName);
                    // The scale fits the image inside a 600×800 box and keeps its aspect ratio.
                    // For example, a 1200×1000 image gives min(0.5, 0.8) = 0.5 and is drawn at
                    // 600×500.
                    final float scale = Math.min(600f / toPaint.getWidth(), 800f / toPaint.getHeight());
                    final Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    // The translation is applied after the scale, so the offset is in background
                    // pixels: the image's top-left lands at (100, 25) whatever its size.
                    matrix.postTranslate(100f, 25f);
                    canvas.drawBitmap(toPaint, matrix, new Paint());

                    // For collectionDir ".../c1/images" and file "a12-view.jpg", name is "a12" and
                    // the page is ".../c1/page_a12.html".
                    final String name = fileName.substring(0, fileName.length() - "-view.jpg".length());
                    final String page = collectionDir.substring(0, collectionDir.length() - "/images".length()) + "/page_" + name + ".html";
                    final InputStream is = new FileInputStream(page);
                    final ByteArrayOutputStream os = new ByteArrayOutputStream();
                    ZipUtil.copyStream(is, os);
                    is.close();
                    os.close();
                    final String pageStr = new String(os.toByteArray());
                    // Only the text between the first "<h1>" and the first "</h1>" is used. If
                    // either tag is missing, the caption stays empty.
                    final int hb = pageStr.indexOf("<h1>");
                    final int he = pageStr.indexOf("</h1>");
                    String h = "";
                    if (hb > -1 && he > -1) {
                        h = pageStr.substring(hb + "<h1>".length(), he);
                    }

                    final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                    textPaint.setTextSize(25f);
                    final android.text.StaticLayout layout = new android.text.StaticLayout(h, textPaint, 200, Layout.Alignment.ALIGN_CENTER, 1.0f, 0, false);

                    // save/restore around the translate draws the caption with its top-left at
                    // (300, 930) and leaves the canvas transform as it was.
                    canvas.save();
                    canvas.translate(300, 930);
                    layout.draw(canvas);
                    canvas.restore();

                    // The composite is written as a JPEG at quality 80 beside the source image,
                    // under the "wall_" name.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, new FileOutputStream(collectionDir + "/" + destFileName));
                    BitmapUtil.recycleBitmap(toPaint);
                    BitmapUtil.recycleBitmap(bitmap);
                } catch (final Exception e) {
                    e.printStackTrace();
                }

                // The entry is created after the try block, so it is added with this path even
                // when composing failed and no file was written.
                final POIPicture pi = new POIPicture();
                pi.setPath(collectionDir + "/" + destFileName);

                final String n = fileName.substring(0, fileName.length() - "-view.jpg".length());
                // The description is "html#" followed by the file URL of the same page_<name>.html
                // read for the caption.
                pi.setDescription("html#file://" + collectionDir.substring(0, collectionDir.length() - "/images".length()) + "/page_" + n + ".html");

                pictures.add(pi);
            }
        }
    }
}
