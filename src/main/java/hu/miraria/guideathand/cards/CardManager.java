/*
 * Keeps the user and their card records in memory and mirrors them to PersistentStore under
 * "cards_user" and "cards". After every load it gives each record a QR bitmap and a position id.
 * loadSavedData restores from storage. sync signs in when no user is held, fetches cards over the
 * network when the host is reachable and the API check passes, and stores the result. ensureLoaded
 * runs the two in that order, and signOut clears both memory and storage. loaded becomes true once
 * records have been set from either source.
 */
package hu.miraria.guideathand.cards;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.cards.model.Record;
import hu.miraria.guideathand.cards.model.User;

import java.util.ArrayList;
import java.util.List;

import app.http.HttpUtil;

import app.galmelio.GalmeLioClient;
import localization.LocalizedStrings;
import session.CardProfile;
import session.UserSession;
import app.settings.CacheClearable;
import app.settings.PersistentStore;

public class CardManager implements CacheClearable {
    /**
     * records and user are package-visible; CardViewActivity reads records directly by position.
     */
    ArrayList<Record> records;
    User user;
    private boolean loaded = false;
    private final GuideAtHandApplication application;
    private final PersistentStore storage;

    public CardManager(GuideAtHandApplication application) {
        this.application = application;
        this.storage = application.getRegistrableSingleton(PersistentStore.class);
    }

    private Bitmap createQrBitmap(String s) {
        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix matrix = null;
        try {
            // The code is encoded into a 200×200 matrix. On WriterException the matrix stays null,
            // this returns null and the record keeps a null QR image.
            matrix = writer.encode(s, BarcodeFormat.QR_CODE, 200, 200);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        if (matrix == null) {
            return null;
        }

        int h = matrix.getHeight();
        int w = matrix.getWidth();
        // RGB_565 is enough for a bitmap that holds only black and white; each matrix module is
        // copied one pixel at a time.
        Bitmap bmpQrCode = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                bmpQrCode.setPixel(x, y,
                        matrix.get(x, y) ? (Color.BLACK) : Color.WHITE);
            }
        }

        return bmpQrCode;
    }

    private void attachQrCodes() {
        if (records == null)
            return;
        // Ids restart at 0 on every call and follow list order. Records without a QR code still
        // get an id, so ids match positions.
        long i = 0;
        for (Record record : records) {
            if (record.getQrCode() != null) {
                record.setQrCodeImage(createQrBitmap(record.getQrCode()));
            }
            record.setId(i++);
        }
    }

    @Override
    public void clear() {
    }


    public boolean hasSavedCards() {
        // Both keys are needed, because loadSavedData reads the user and the records together.
        return storage.contains("cards_user") && storage.contains("cards");
    }

    public List<Record> getRecords() {
        return records;
    }

    public void loadSavedData() {
        user = (User) storage.get("cards_user");
        // The stored object is cast back to the ArrayList that sync put under "cards".
        records = (ArrayList<Record>) storage.get("cards");
        attachQrCodes();
        loaded = true;
    }

    /**
     * The credentials are used only when no user is held. With a saved user, its e-mail is set on
     * the client instead and no sign-in happens.
     */
    public void sync(Activity activity, String userName, String password) {
        if (GuideAtHandApplication.getInstance()
                .getRegistrableSingleton(HttpUtil.class)
                .isReachable()) {
            GalmeLioClient client = new GalmeLioClient(application);

            if (client.checkApi()) {
                if (user == null) {
                    UserSession session = client.login(userName, password);
                    // A null session or a session without a user leaves user null, and nothing is
                    // stored, so the card fetch below is skipped.
                    user = session == null ? null : session.getUser();
                    if (user != null) {
                        storage.put("cards_user", user);
                    }
                } else {
                    client.setEmail(user.getEmail());
                }

                // Cards are fetched only when a user is set (saved or just signed in).
                if (user != null) {
                    CardProfile profile = client.fetchCards();
                    // If the fetch returns no profile, the earlier records and loaded flag are
                    // kept.
                    if (profile != null) {
                        records = (ArrayList<Record>) profile.getRecords();
                        attachQrCodes();

                        storage.put("cards", records);
                        loaded = true;
                    }
                }
            }
        } else if (!loaded) {
            LocalizedStrings strings = application.getRegistrableSingleton(LocalizedStrings.class);
            new AlertDialog.Builder(activity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(strings.getString("ConnectionError3"))
                    .setNeutralButton(strings.getString("Close"), null)
                    .show();
        }
    }

    /**
     * Saved cards are loaded first so the screen has data even if the network sync below fails.
     * sync then refreshes them with the saved user's e-mail.
     */
    public void ensureLoaded(Activity activity) {
        if (!loaded && hasSavedCards()) {
            loadSavedData();
        }
        sync(activity, null, null);
    }

    public User getUser() {
        return user;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Memory and storage are both cleared, so hasSavedCards becomes false and CardsActivity shows
     * the login form next time.
     */
    public void signOut() {
        loaded = false;
        user = null;
        records = null;
        storage.remove("cards_user");
        storage.remove("cards");
    }
}
