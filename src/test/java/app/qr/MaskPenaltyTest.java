/*
 * Checks the QR mask penalty rules on tiny hand-drawn matrices, and the dark-module pattern of
 * each mask number.
 */
package app.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.zxing.qrcode.encoder.ByteMatrix;

import org.junit.Test;

public class MaskPenaltyTest {

	@Test
	public void scoresRunsBlocksFinderPatternsAndBalance() {
		assertEquals(5, MaskPenalty.totalPenalty(matrix("1111111")));
		// A 3×3 light square holds four overlapping 2×2 blocks, and each scores 3.
		assertEquals(12, MaskPenalty.blockPenalty(matrix("000", "000", "000")));
		assertEquals(40, MaskPenalty.finderPatternPenalty(matrix("10111010000")));
		// The final dark module leaves only three light modules after the pattern, and none
		// precede it at the edge, so it no longer counts.
		assertEquals(0, MaskPenalty.finderPatternPenalty(matrix("10111010001")));
		// 6 dark of 10 is 10% off balance: abs(12 − 10) × 10 / 10 = 2 steps of 10.
		assertEquals(20, MaskPenalty.balancePenalty(matrix("1111110000")));
		assertEquals(0, MaskPenalty.balancePenalty(matrix("1100")));
	}

	@Test
	public void masksFollowTheirPatternAndAnInvalidOneIsRefused() {
		assertTrue(MaskPenalty.isMaskDark(0, 1, 1));
		assertFalse(MaskPenalty.isMaskDark(0, 1, 0));
		assertTrue(MaskPenalty.isMaskDark(2, 3, 1));
		assertFalse(MaskPenalty.isMaskDark(2, 1, 0));
		// Masks are numbered 0 to 7, so 8 is refused.
		assertThrows(IllegalArgumentException.class, () -> MaskPenalty.isMaskDark(8, 0, 0));
	}

	/**
	 * Each string is a row, with '1' dark and '0' light; the width comes from the first row.
	 */
	private static ByteMatrix matrix(String... rows) {
		ByteMatrix matrix = new ByteMatrix(rows[0].length(), rows.length);
		for (int y = 0; y < rows.length; y++) {
			for (int x = 0; x < rows[y].length(); x++) {
				matrix.set(x, y, rows[y].charAt(x) - '0');
			}
		}
		return matrix;
	}
}
