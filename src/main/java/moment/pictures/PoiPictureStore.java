package moment.pictures;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.moments_module.camera.GHCameraActivity;

/**
 * Stores the pictures of a poi and opens the camera for taking more
 *
 */
public class PoiPictureStore
{

    /**
     * The database
     */
    private SQLiteDatabase database;

    /**
     * Id of the edited poi
     */
    private int poiId;

    /**
     * Numer of more photos can be taken
     */
    private int photosLeft;

    /**
     * Creates a store
     *
     * @param app The application
     * @param poiId The poi id
     * @param database The database
     * @param photosLeft The number of photos that can be taken
     */
    public PoiPictureStore(GuideAtHandApplication app, int poiId, SQLiteDatabase database, int photosLeft)
    {
        // The app argument is not kept; the store works only with the given database and poi id.
        this.poiId = poiId;
        this.database = database;
        this.photosLeft = photosLeft;
    }

    /**
     * Returns the number of more photo that can be taken and stored
     *
     * @return The number of more photo that can be taken and stored
     */
    public int getPhotosLeft()
    {
        // May go below zero, since savePicture decrements without a lower bound.
        return photosLeft;
    }

    /**
     * Saves pictures into the database
     *
     * @param fileName The file name
     * @param landscape Whether the picture is stored as landscape
     */
    public void savePicture(String fileName, boolean landscape)
    {
        // Insert the picture record
        ContentValues cv = new ContentValues();
        cv.put("poi_id", poiId);
        cv.put("filename", fileName);
        cv.put("caption", "");
        // SQLite has no boolean type, so the flag is stored as 1 or 0.
        cv.put("landscape", landscape == true ? 1 : 0);
        // The counter below drops even if insert reports failure by returning -1.
        database.insert("PoiPictures", null, cv);

        // Decrease available number of photos
        photosLeft--;
    }

    /**
     * Opens the camera
     *
     * @param activity The current activity
     */
    public void openCamera(Activity activity)
    {
        Intent cameraIntent = new Intent(activity, GHCameraActivity.class);
        // The camera gets the count as it is at launch; later saves do not update this extra.
        cameraIntent.putExtra("photosCanTake", photosLeft);
        // The result comes back to the activity's onActivityResult with request code 1.
        activity.startActivityForResult(cameraIntent, 1);
    }
}
