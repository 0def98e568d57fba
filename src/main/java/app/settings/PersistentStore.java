/*
 * Keeps a String-to-Serializable map in memory and mirrors it to the single file at
 * AppSettings.persistentStorePath, so that path must already be set when a store is built. The
 * constructor loads the file; put reloads it, adds the entry and rewrites the whole map, while
 * remove rewrites without reloading. When reading fails with ClassNotFoundException, the raw bytes
 * go through rewritePackageNames and are read again. Read failures are logged and leave the
 * previous map in place.
 */
package app.settings;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import app.ui.AppLogger;

/**
 * Key-value store backed by an ObjectOutputStream file.
 */

public class PersistentStore implements CacheClearable {
    private AppLogger logger = new AppLogger(PersistentStore.class.getName());
    private HashMap<String, Serializable> data;

    public PersistentStore(Context context) {
        this.data = new HashMap<>();
        // If the file is missing or unreadable, the empty map created above stays as the store's
        // content.
        load();
    }

    @Override
    public void clear() {
    }

    /**
     * Replaces the package segment following the prefix with the current package name and
     * adjusts the length byte in front of each affected string, so that objects stored under
     * an old package name can be read again.
     */
    private byte[] rewritePackageNames(byte[] bytes, long length){
        // Each match runs from this prefix up to the next '.' and the package segment between them
        // is replaced by the end bytes.
        final byte[] start = "hu.miraria.".getBytes();
        final byte[] end = "guideathand".getBytes();

        int startIndex;
        int startOfThisRange = 0;
        Map<Integer, Integer> validRanges = new LinkedHashMap<>();
        int nDeletedBytes = 0;
        while (true){
            startIndex = indexOf(bytes, startOfThisRange, start);
            if (startIndex < 0){
                break;
            }
            int endIndex = indexOf(bytes, startIndex + start.length, ".".getBytes()) ;
            if (endIndex < 0){
                break;
            }
            // Size change per match: the old segment length minus the new one. Example: an old
            // segment "oldapp" (6 bytes) gives 6 - 11 = -5, so the length byte rises by 5 and the
            // output grows by 5 bytes.
            int delta = endIndex - startIndex - start.length - end.length;
            // Every match is rewritten, so the bytes before it are always copied.
            validRanges.put(startOfThisRange, startIndex + start.length - startOfThisRange);
            nDeletedBytes += delta;
            bytes[startIndex - 1] -= delta;
            startOfThisRange = endIndex;
            if (startIndex < 0){
                break;
            }
        }
        // Negative deltas make nDeletedBytes negative, so the output can be longer than the input.
        byte[] modified = new byte[bytes.length - nDeletedBytes];
        int offset = 0;
        // Each range holds the bytes up to and including the prefix; the new segment follows, and
        // the next range starts at the '.' that ended the old one. LinkedHashMap keeps ranges in
        // file order.
        for (Map.Entry<Integer, Integer> e: validRanges.entrySet()){
            System.arraycopy(bytes, e.getKey(), modified, offset, e.getValue());
            offset += e.getValue();
            System.arraycopy(end, 0, modified, offset, end.length);
            offset += end.length;
        }
        if (!validRanges.isEmpty()){
            System.arraycopy(bytes, startOfThisRange, modified, offset, bytes.length - startOfThisRange);
        }
        return modified;
    }

    /**
     * Return the index of the first occurrence of the sequence specified by "sub" in "bytes",
     * starting at "offset", or -1 if there is none.
     */
    private int indexOf(byte[] bytes, int offset, byte[] sub){
        // On a mismatch the partial count restarts at zero; a full match returns i - nSub + 1,
        // e.g. a one-byte "." found at i returns i.
        int matchCount = 0;
        int nBytes = bytes.length;
        int nSub = sub.length;
        for (int i = offset; i < nBytes; ++i) {
            if (bytes[i] == sub[matchCount]) {
                ++matchCount;
            } else {
                matchCount = 0;
            }

            if (matchCount == nSub) {
                return i - nSub + 1;
            }
        }
        return -1;
    }

    public Set<String> keys() {
        return data.keySet();
    }

    public Serializable get(String key) {
        return data.get(key);
    }

    /**
     * A key mapped to null counts as missing and returns def.
     */
    public Serializable getOrDefault(String key, Serializable def) {
        Serializable result = data.get(key);
        if (result == null) {
            return def;
        }
        return result;
    }

    /**
     * Returns null both for a missing key and for a value that is not a String.
     */
    public String getString(String key) {
        Serializable result = get(key);
        if (result instanceof String) {
            return (String) result;
        }
        return null;
    }

    public boolean contains(String key) {
        return data.containsKey(key);
    }

    /**
     * Loads the data from the store file.
     */
    public void load() {
        HashMap<String, Serializable> tmp;
        ObjectInputStream ois;
        try (FileInputStream fin = new FileInputStream(AppSettings.persistentStorePath)) {
            ois = new ObjectInputStream(fin);
            tmp = (HashMap<String, Serializable>) ois.readObject();
            ois.close();
            this.data = tmp;
        } catch (Exception e) {
            // Only exactly ClassNotFoundException triggers the package rewrite; other failures,
            // including a missing file, are just logged.
            if (ClassNotFoundException.class.equals(e.getClass())) {
                try (FileInputStream fis = new FileInputStream(AppSettings.persistentStorePath)) {
                    // The file length is cast to int and read in one call, so the whole file is
                    // expected to fit in one array.
                    int length = (int) new File(AppSettings.persistentStorePath).length();
                    byte[] bytes = new byte[length];
                    fis.read(bytes);
                    byte[] modifiedBytes = rewritePackageNames(bytes, length);
                    ois = new ObjectInputStream(new ByteArrayInputStream(modifiedBytes));
                    tmp = (HashMap<String, Serializable>) ois.readObject();
                    ois.close();
                    this.data = tmp;
                } catch (Exception ee) {
                    logger.error("Cannot open state!", ee);
                }
            } else {
                logger.error("Cannot open state!", e);
            }
        }
        Log.i("store", this.data.toString());
    }

    /**
     * Serializes the whole map to memory first and only then opens the file, so a serialization
     * failure leaves the file untouched.
     */
    public void remove(String key) {
        this.data.remove(key);
        ObjectOutputStream oos;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            oos.writeObject(data);
            oos.close();
            try (FileOutputStream fos = new FileOutputStream(AppSettings.persistentStorePath)) {
                fos.write(bos.toByteArray());
            }
        } catch (Exception e) {
            logger.error("Cannot save state!", e);
        }
    }

    public void put(String key, Serializable value) {
        // Reloads first so entries written to the file elsewhere are kept; unsaved in-memory
        // changes are replaced by the file's content before this key is added.
        load();
        logger.debug("data: " + this.data.toString());
        logger.debug("set: " + key + " - " + value);
        this.data.put(key, value);
        ObjectOutputStream oos;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            oos.writeObject(data);
            oos.close();
            try (FileOutputStream fos = new FileOutputStream(AppSettings.persistentStorePath)) {
                fos.write(bos.toByteArray());
            }
        } catch (Exception e) {
            logger.error("Cannot save state!", e);
        }
    }
}
