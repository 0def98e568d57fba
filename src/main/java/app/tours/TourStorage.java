/*
 * Keeps planned tours as Java-serialized Tour objects, one file per tour named "tour_" plus the
 * tour id, in the "planned" folder of the current content directory. saveTour overwrites any file
 * for the same id, deleteTour removes it, and loadTours reads back every such file. Errors are
 * printed and swallowed, so callers never see an exception, only missing data.
 */
package app.tours;

import hu.miraria.guideathand.tour_module.model.Tour;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.settings.AppSettings;

public class TourStorage {

    /** Read on use: the content folder changes with the region (AppSettings.setContentDir). */
    private static String plannedDirectory() {
        return AppSettings.getContentDir() + "planned/";
    }

    public static List<Tour> loadTours() {
        List<Tour> tours = new ArrayList<Tour>();
        try {
            File scanFile = new File(plannedDirectory());
            // File.list returns null when the folder does not exist; the loop then throws, the
            // catch prints it, and an empty list is returned.
            String[] files = scanFile.list();
            // One unreadable file ends the loop, and only the tours read before it are returned.
            for (String fileName : files) {
                if (fileName.startsWith("tour_")) {
                    // Only names starting with "tour_" are read, matching the names saveTour
                    // writes.
                    ObjectInputStream is = new ObjectInputStream(new FileInputStream(plannedDirectory() + fileName));
                    try {
                        tours.add((Tour) is.readObject());
                    } finally {
                        is.close();
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return tours;
    }

    public static void saveTour(Tour tour) {
        try {
            //ensure dir structure
            new File(plannedDirectory()).mkdirs();
            // The same tour id always maps to the same file, so saving again replaces the earlier
            // copy.
            String targetFile = plannedDirectory() + "tour_" + tour.getId();
            ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(targetFile));
            try {
                os.writeObject(tour);
            } finally {
                os.close();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    public static void deleteTour(Tour tour) {
        // The result of delete is ignored, so a missing file is passed over silently.
        new File(plannedDirectory() + "tour_" + tour.getId()).delete();
    }

}
