package ktx;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The header of a KTX 1 texture file: the 12-byte identifier, the endianness mark and the thirteen
 * 32-bit fields that follow it.
 */
public class KtxHeader {

    private static final byte[] IDENTIFIER = {
            (byte) 0xAB, 'K', 'T', 'X', ' ', '1', '1', (byte) 0xBB, '\r', '\n', 0x1A, '\n' };
    private static final int ENDIANNESS = 0x04030201;

    private int glInternalFormat;
    private int pixelWidth;
    private int pixelHeight;
    private int numberOfArrayElements;
    private int numberOfFaces;
    private int numberOfMipmapLevels;
    private int bytesOfKeyValueData;

    /** Reads the header from the start of the file, leaving the buffer in the file's byte order. */
    void read(ByteBuffer in) throws IOException {
        byte[] identifier = new byte[IDENTIFIER.length];
        in.get(identifier);
        for (int i = 0; i < IDENTIFIER.length; i++) {
            if (identifier[i] != IDENTIFIER[i]) {
                throw new IOException("Not a KTX 1 file");
            }
        }
        in.order(ByteOrder.LITTLE_ENDIAN);
        int endianness = in.getInt();
        if (endianness != ENDIANNESS) {
            in.order(ByteOrder.BIG_ENDIAN);
            in.position(in.position() - 4);
            if (in.getInt() != ENDIANNESS) {
                throw new IOException("Bad KTX endianness mark");
            }
        }
        // glType, glTypeSize and glFormat (0 for compressed data) are not needed to upload.
        in.position(in.position() + 12);
        glInternalFormat = in.getInt();
        in.getInt(); // glBaseInternalFormat
        pixelWidth = in.getInt();
        pixelHeight = in.getInt();
        in.getInt(); // pixelDepth
        numberOfArrayElements = in.getInt();
        numberOfFaces = in.getInt();
        numberOfMipmapLevels = in.getInt();
        bytesOfKeyValueData = in.getInt();
        if (pixelWidth <= 0 || (numberOfFaces != 1 && numberOfFaces != 6)
                || numberOfMipmapLevels < 0 || numberOfArrayElements < 0 || bytesOfKeyValueData < 0) {
            throw new IOException("Bad KTX header");
        }
    }

    public int getGlInternalFormat() {
        return glInternalFormat;
    }

    /** The width of a mipmap level: the base width halved per level, at least 1. */
    public int getPixelWidth(int level) {
        return Math.max(1, pixelWidth >> level);
    }

    /** The height of a mipmap level (1 for a one-dimensional texture). */
    public int getPixelHeight(int level) {
        return Math.max(1, pixelHeight >> level);
    }

    int getNumberOfArrayElements() {
        return numberOfArrayElements;
    }

    int getNumberOfFaces() {
        return numberOfFaces;
    }

    /** The mipmap levels stored in the file (a 0 in the header means one). */
    int getNumberOfMipmapLevels() {
        return Math.max(1, numberOfMipmapLevels);
    }

    int getBytesOfKeyValueData() {
        return bytesOfKeyValueData;
    }
}
