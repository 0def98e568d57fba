package ktx;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The KTX 1 reader of the 3D panorama's faces: header in either byte order, key/value data, levels, cube faces, bad files. */
public class KtxFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aBigEndianCubeMapGivesEachFaceOfEachLevelPastItsPadding() throws Exception {
		KtxFile ktx = new KtxFile();
		ktx.read(file(cube(ByteOrder.BIG_ENDIAN), 0));
		assertEquals(0x8D64, ktx.getHeader().getGlInternalFormat());
		assertEquals(8, ktx.getHeader().getPixelWidth(0));
		assertEquals(2, ktx.getHeader().getPixelHeight(1));
		assertEquals(2, ktx.getTextureData().getMipmapLevelCount());
		// Level 0: faces of 6 bytes, each padded to 8; level 1: faces of 3 bytes, padded to 4.
		assertArrayEquals(new byte[] { 50, 51, 52, 53, 54, 55 }, bytes(ktx, 0, 5));
		assertArrayEquals(new byte[] { 70, 71, 72 }, bytes(ktx, 1, 2));
	}

	@Test
	public void aFileThatIsNotKtxOrIsCutShortIsRefused() throws Exception {
		byte[] cube = cube(ByteOrder.LITTLE_ENDIAN);
		new KtxFile().read(file(cube, 0));
		byte[] other = cube.clone();
		other[1] = 'X';
		assertRefused(file(other, 0));
		assertRefused(file(cube, 10));
	}

	private static void assertRefused(File file) {
		try {
			new KtxFile().read(file);
			fail("read " + file);
		} catch (IOException expected) {
		}
	}

	/** An 8x4 cube map of two levels with 8 bytes of key/value data; face f of level l holds 10 * f + 50 * l + i. */
	private static byte[] cube(ByteOrder order) {
		ByteBuffer b = ByteBuffer.allocate(64 + 8 + 4 + 6 * 8 + 4 + 6 * 4).order(order);
		b.put(new byte[] { (byte) 0xAB, 'K', 'T', 'X', ' ', '1', '1', (byte) 0xBB, '\r', '\n', 0x1A, '\n' });
		for (int field : new int[] { 0x04030201, 0, 1, 0, 0x8D64, 0x1907, 8, 4, 0, 0, 6, 2, 8 }) {
			b.putInt(field);
		}
		b.put(new byte[8]);
		for (int level = 0; level < 2; level++) {
			int size = level == 0 ? 6 : 3;
			b.putInt(size);
			for (int face = 0; face < 6; face++) {
				for (int i = 0; i < size; i++) {
					b.put((byte) (10 * face + 50 * level + i));
				}
				b.position(b.position() + (4 - size % 4) % 4);
			}
		}
		return b.array();
	}

	private File file(byte[] content, int cut) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), Arrays.copyOf(content, content.length - cut));
		return file;
	}

	private static byte[] bytes(KtxFile ktx, int level, int face) {
		ByteBuffer data = (ByteBuffer) ktx.getTextureData().getFaceData(level, face);
		byte[] bytes = new byte[data.remaining()];
		data.get(bytes);
		return bytes;
	}
}
