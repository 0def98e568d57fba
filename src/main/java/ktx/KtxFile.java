package ktx;

import java.io.File;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/**
 * A KTX 1 texture file (the Khronos container of GL textures, e.g. the compressed cube faces of a
 * 3D panorama): its header and its image data.
 */
public class KtxFile {

    private final KtxHeader header = new KtxHeader();
    private final KtxTextureData textureData = new KtxTextureData();

    /** Reads the whole file; a file that is not KTX 1, or is cut short, gives an IOException. */
    public void read(File file) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        try {
            header.read(in);
            in.position(in.position() + header.getBytesOfKeyValueData());
            textureData.read(in, header);
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            throw new IOException("Truncated KTX file: " + file, e);
        }
    }

    public KtxHeader getHeader() {
        return header;
    }

    public KtxTextureData getTextureData() {
        return textureData;
    }
}
