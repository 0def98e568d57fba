package ktx;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The image data of a KTX 1 file: for each mipmap level, the bytes of each face (of the first
 * array element), each in a direct buffer ready for GL.
 */
public class KtxTextureData {

    private ByteBuffer[][] faces;

    /** Reads the levels that follow the header and its key/value data. */
    void read(ByteBuffer in, KtxHeader header) throws IOException {
        int levels = header.getNumberOfMipmapLevels();
        int faceCount = header.getNumberOfFaces();
        int elements = Math.max(1, header.getNumberOfArrayElements());
        // For a cube map that is not an array, imageSize is the size of one face; otherwise it
        // covers every face of every element of the level.
        boolean sizeIsOneFace = faceCount == 6 && header.getNumberOfArrayElements() == 0;
        faces = new ByteBuffer[levels][faceCount];
        for (int level = 0; level < levels; level++) {
            int imageSize = in.getInt();
            if (imageSize < 0) {
                throw new IOException("Bad KTX image size at level " + level);
            }
            int faceSize = sizeIsOneFace ? imageSize : imageSize / (faceCount * elements);
            int faceStep = sizeIsOneFace ? padded(faceSize) : faceSize;
            int levelStart = in.position();
            for (int element = 0; element < elements; element++) {
                for (int face = 0; face < faceCount; face++) {
                    in.position(levelStart + (element * faceCount + face) * faceStep);
                    byte[] bytes = new byte[faceSize];
                    in.get(bytes);
                    if (element == 0) {
                        ByteBuffer buffer = ByteBuffer.allocateDirect(faceSize).order(ByteOrder.nativeOrder());
                        buffer.put(bytes);
                        buffer.position(0);
                        faces[level][face] = buffer;
                    }
                }
            }
            in.position(levelStart + padded(sizeIsOneFace ? faceStep * faceCount : imageSize));
        }
    }

    private static int padded(int size) {
        return (size + 3) & ~3;
    }

    public int getMipmapLevelCount() {
        return faces.length;
    }

    /** The bytes of one face of a mipmap level, from position 0. */
    public Buffer getFaceData(int level, int face) {
        return faces[level][face].duplicate();
    }
}
