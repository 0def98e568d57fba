/*
 * Describes one card: its physical or virtual number, its type, its validity window and its QR
 * codes. Custom serialization writes and reads only the seven card fields, in a fixed order. The
 * id and the decoded QR bitmap are left out, so both must be set again after deserialization.
 * Getters prefer the physical card's data and fall back to the virtual card's when no physical
 * number exists. isValidNow parses the validity strings to decide whether the card applies at the
 * current moment.
 */
package hu.miraria.guideathand.cards.model;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.ui.BitmapUtils;

import images.CachedBitmap;

public class Record implements Serializable {

    private static final long serialVersionUID = -6640792631459430295L;

    private long id;
    private String cardNumber;
    private String virtualCardNumber;
    private CardType cardType;
    private String cardValidityStart;
    private String cardValidityEnd;
    private String qrCode;
    private String virtualQrCode;
    private transient Bitmap qrCodeImage;

    /**
     * Reads fields in exactly the order writeObject writes them, so changing either method alone
     * corrupts the stream. The id is not restored and stays 0 until setId is called.
     */
    private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException {
        cardNumber = (String) stream.readObject();
        virtualCardNumber = (String) stream.readObject();
        cardType = (CardType) stream.readObject();
        cardValidityStart = (String) stream.readObject();
        cardValidityEnd = (String) stream.readObject();
        qrCode = (String) stream.readObject();
        virtualQrCode = (String) stream.readObject();
    }

    /**
     * Writes the card fields without calling defaultWriteObject. The id and the transient bitmap
     * are therefore never stored.
     */
    private void writeObject(java.io.ObjectOutputStream stream) throws IOException {
        stream.writeObject(cardNumber);
        stream.writeObject(virtualCardNumber);
        stream.writeObject(cardType);
        stream.writeObject(cardValidityStart);
        stream.writeObject(cardValidityEnd);
        stream.writeObject(qrCode);
        stream.writeObject(virtualQrCode);
    }

    /**
     * Creates new, scaled to the desired size CachedBitmap from the origin qrCodeImage.
     *
     * @param width desired pixel width
     * @param height desired pixel height
     * @return CachedBitmap scaled to the desired size
     */
    public CachedBitmap createScaledQrCode(int width, int height) {
        // Uses the bitmap stored by setQrCodeImage, so it needs that call to have happened first,
        // including after deserialization.
        return new CachedBitmap(BitmapUtils.cropToFill(qrCodeImage, width, height, true));
    }

    public String getCardNumber() {
        // A record with no physical number reports the virtual one.
        return cardNumber == null ? virtualCardNumber : cardNumber;
    }

    public CardType getCardType() {
        return cardType;
    }

    public String getQrCode() {
        // The choice depends on cardNumber, not on qrCode. A physical card with a null qrCode
        // returns null rather than the virtual code.
        return cardNumber == null ? virtualQrCode : qrCode;
    }

    public Bitmap getQrCodeImage() {
        return qrCodeImage;
    }

    public String getCardValidity() {
        // Missing ends become empty text around the separator, so with both dates null the result
        // is " - ".
        String vs = "";
        if (cardValidityStart != null) vs += cardValidityStart;
        vs += " - ";
        if (cardValidityEnd != null) vs += cardValidityEnd;
        return vs;
    }

    /**
     * Compares start and end date (if exists) with now.
     * @return true unless a parsed start is after now or a parsed end is before now
     */
    public boolean isValidNow() {
        final Date now = new Date();
        Date start = null, end = null;
        // Both strings are read as Budapest wall-clock time in the pattern yyyy-MM-dd HH:mm:ss.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Budapest"));
        try {
            if (cardValidityStart != null) start = sdf.parse(cardValidityStart);
            if (cardValidityEnd != null) end = sdf.parse(cardValidityEnd);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // For example, with start null and end one hour ago, end.before(now) holds, so the result
        // is false.
        return !((start != null && start.after(now)) || (end != null && end.before(now)));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setQrCodeImage(Bitmap qrCodeImage) {
        this.qrCodeImage = qrCodeImage;
    }
}
