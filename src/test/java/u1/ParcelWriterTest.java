/*
 * Writes one object with four fields through ParcelWriter, then reads the parcel back int by int
 * to check its layout.
 */
package u1;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelWriterTest {

	@Test
	public void fixedFieldsCarryTheirSizeInTheHeaderAndOthersAMarkerAndASizeAfterIt() {
		Parcel parcel = Parcel.obtain();
		int token = ParcelWriter.beginObjectHeader(parcel);
		ParcelWriter.writeInt(parcel, 1, 7);
		ParcelWriter.writeBoolean(parcel, 2, true);
		ParcelWriter.writeString(parcel, 3, "ab", false);
		ParcelWriter.writeString(parcel, 4, null, true);
		ParcelWriter.finishObjectHeader(parcel, token);

		parcel.setDataPosition(0);
		// 0xffff in the upper half of a header means its size comes in the next int.
		assertEquals(20293 | 0xffff0000, parcel.readInt());
		// The size leaves out the 8 bytes of this header and the size int.
		assertEquals(parcel.dataSize() - 8, parcel.readInt());
		// Field 1, with its size of 4 in the upper 16 bits.
		assertEquals(1 | 4 << 16, parcel.readInt());
		assertEquals(7, parcel.readInt());
		assertEquals(2 | 4 << 16, parcel.readInt());
		// The boolean goes out as the int 1.
		assertEquals(1, parcel.readInt());
		assertEquals(3 | 0xffff0000, parcel.readInt());
		int size = parcel.readInt();
		int start = parcel.dataPosition();
		assertEquals("ab", parcel.readString());
		assertEquals(parcel.dataPosition() - start, size);
		// A null written "as null" is a header of size 0 with nothing after it.
		assertEquals(4, parcel.readInt());
		assertEquals(parcel.dataSize(), parcel.dataPosition());
		parcel.recycle();
	}
}
