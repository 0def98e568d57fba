/*
 * Scores a QR module matrix by four separate penalties, each of which grows with the pattern it
 * counts. runPenalty covers runs of the same value along rows and columns, and blockPenalty covers
 * 2x2 squares of one value. finderPatternPenalty covers dark-light-dark-dark-dark-light-dark
 * sequences next to four light modules, and balancePenalty covers how far the dark share is from
 * half. isMaskDark says whether one of the eight mask formulas marks a given row and column.
 */
package app.qr;

import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.QRCode;

final class MaskPenalty {
    static int totalPenalty(ByteMatrix matrix) {
        // Sums the row scan and the column scan. The same runPenalty code serves both, with the
        // loop bounds and array indices swapped.
        int h_runs = runPenalty(matrix, true);
        int v_runs = runPenalty(matrix, false);
        return h_runs + v_runs;
    }

    private static int runPenalty(ByteMatrix matrix, boolean horizontal) {
        int outer = (horizontal)?matrix.getHeight():matrix.getWidth();
        int inner = (horizontal)?matrix.getWidth():matrix.getHeight();

        byte[][] a = matrix.getArray();
        int penalty = 0;
        byte lastBit = -1;

        for (int i = 0; i < outer; ++i) {
            int n = 0;
            for (int j = 0; j < inner; ++j) {
                byte bit = (horizontal)?a[i][j]:a[j][i];
                // A run counts up while values repeat and restarts at 1 when the value changes.
                if (bit == lastBit) { n++; } else { lastBit = bit; n = 1; }
                // Reaching a run of five adds 3 and each further module adds 1. For example, a run
                // of seven scores 3 + 1 + 1 = 5.
                if (n == 5) { penalty += 3; }
                else if (n > 5) { penalty++; }
            }
        }
        return penalty;
    }

    static int blockPenalty(ByteMatrix matrix) {
        byte[][] a = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int penalty = 0;

        for (int i = 0; i < height-1; i++) {
            for (int j = 0; j < width -1 ; j++) {
                byte value = a[i][j];
                // Each uniform 2x2 window adds 3, and windows may overlap. For example, a 3x3
                // square of one value holds four windows and scores 12.
                if (value == a[i][j + 1] && value == a[i + 1][j] && value == a[i + 1][j + 1]) { penalty += 3; }
            }
        }
        return penalty;
    }

    static int finderPatternPenalty(ByteMatrix matrix) {
        byte[][] a = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int penalty = 0;

        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                // Each start position is checked once along its row and once along its column. A
                // match needs seven modules in bounds and four light modules on at least one side,
                // and each match adds 40.
                if (j + 6 < width
                        && a[i][j] == 1
                        && a[i][j + 1] == 0
                        && a[i][j + 2] == 1
                        && a[i][j + 3] == 1
                        && a[i][j + 4] == 1
                        && a[i][j + 5] == 0
                        && a[i][j + 6] == 1
                        && ((j + 10 < width && a[i][j + 7] == 0 && a[i][j + 8] == 0 && a[i][j + 9] == 0 && a[i][j + 10] == 0)
                        || (j - 4 >= 0 && a[i][j - 1] == 0 && a[i][j - 2] == 0 && a[i][j - 3] == 0 && a[i][j - 4] == 0))) {
                    penalty += 40;
                }
                if (i + 6 < height
                        && a[i][j] == 1
                        && a[i + 1][j] == 0
                        && a[i + 2][j] == 1
                        && a[i + 3][j] == 1
                        && a[i + 4][j] == 1
                        && a[i + 5][j] == 0
                        && a[i + 6][j] == 1
                        && ((i + 10 < height && a[i + 7][j] == 0 && a[i + 8][j] == 0 && a[i + 9][j] == 0 && a[i + 10][j] == 0)
                        || (i - 4 >= 0 && a[i - 1][j] == 0 && a[i - 2][j] == 0 && a[i - 3][j] == 0 && a[i - 4][j] == 0))) {
                    penalty += 40;
                }
            }
        }
        return penalty;
    }

    static int balancePenalty(ByteMatrix matrix) {
        byte[][] array = matrix.getArray();
        int width =matrix.getWidth();
        int height = matrix.getHeight();
        int pixels = 0;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                if (array[i][j] == 1) {
                    pixels++;
                }
            }
        }
        int num = matrix.getHeight() * matrix.getWidth();
        // For example, 60 dark out of 100 modules gives 60.0, then |10| / 5 = 2 and a penalty of
        // 20. The cast truncates toward zero before the absolute value, so 47.5 gives (int) -2.5 =
        // -2, then 2 / 5 = 0 and no penalty.
        double cent_d = (double)pixels / num * 100;
        int centN = Math.abs((int) (cent_d-50)) / 5;
        return centN * 10;
    }

    // j is the column, i the row
    static boolean isMaskDark(int maskPattern, int j, int i) {
        // Mask numbers outside the valid range throw before any formula runs.
        if (!QRCode.isValidMaskPattern(maskPattern)) {
            throw new IllegalArgumentException("Invalid mask pattern");
        }
        switch (maskPattern) {
            case 0:
                return (i + j) % 2 == 0;
            case 1:
                return (i & 1) == 0;
            case 2:
                return j % 3 == 0;
            case 3:
                return (i + j) % 3 == 0;
            case 4:
                // For example, row 3 and column 4 give (1 + 1) & 1 = 0, so that module is dark.
                return (((i >>> 1) + (j / 3)) & 1) == 0;
            case 5:
                // True only when i*j is divisible by both 2 and 3; for example, row 2 and column 3
                // give 0 + 0, so the module is dark.
                return ((i * j) & 1) + ((i * j) % 3) == 0;
            case 6:
                return ((((i * j) % 3) + ((i * j) & 1)) & 1) == 0;
            case 7:
                return ((((i * j) % 3) + ((i + j) & 1)) & 1) == 0;
            default:
                throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
        }
    }
}
