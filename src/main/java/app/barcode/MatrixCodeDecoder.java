/*
 * Decodes a symbol whose codewords use the MaxiCode 64-element Galois field. It reads codewords
 * from the bit matrix and runs Reed-Solomon correction on a 20-codeword primary block. It then
 * corrects the even and odd halves of the secondary block separately and passes the 10 primary
 * data codewords plus the secondary data codewords to DataBlockDecoder. The low four bits of the
 * first corrected codeword select the secondary layout.
 */
package app.barcode;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import java.util.Map;

import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;

public final class MatrixCodeDecoder {

    /**
     * Built once per decoder object and reused by every correctErrors call.
     */
    private final ReedSolomonDecoder decoder = new ReedSolomonDecoder(GenericGF.MAXICODE_FIELD_64);

    /**
     * Corrects dataBlocks + ecBlocks codewords starting at start, in place. offset 0 takes every
     * codeword, offset 1 takes the even positions and offset 2 the odd ones. For example, (20, 84,
     * 40, 1) collects the 62 codewords at 20, 22, …, 142 and corrects them using 20
     * error-correction codewords.
     */
    private void correctErrors(byte[] bytes,
                               int start,
                               int dataBlocks,
                               int ecBlocks,
                               int offset) throws ChecksumException {
        int length = dataBlocks + ecBlocks;
        int[] intData = new int[length / (offset == 0 ? 1 : 2)];
        for (int i = 0; i < length; ++i) {
            if (offset == 0 || i % 2 == offset - 1) {
                intData[i / (offset == 0 ? 1 : 2)] = bytes[i + start] & 0xFF;
            }
        }
        try {
            // The second argument is the number of error-correction codewords in this slice. The
            // decoder fixes intData in place, and an uncorrectable slice surfaces as
            // ChecksumException.
            decoder.decode(intData, ecBlocks / (offset == 0 ? 1 : 2));
        } catch (ReedSolomonException e) {
            throw ChecksumException.getChecksumInstance();
        }
        // Only data positions are copied back. The error-correction codewords in bytes stay
        // uncorrected, and decode never copies them out.
        for (int i = 0; i < dataBlocks; ++i) {
            if (offset == 0 || i % 2 == offset - 1) {
                bytes[i + start] = (byte) intData[i / (offset == 0 ? 1 : 2)];
            }
        }
    }

    public DecoderResult decode(BitMatrix cwClipper, Map<DecodeHintType, ?> hints) throws ChecksumException, FormatException {
        BitStreamReader reader = new BitStreamReader(cwClipper);
        byte[] readByte = reader.readBytes();

        // The primary block is corrected first because its first codeword gives the mode.
        // Codewords 0–9 are data and 10–19 are error correction.
        correctErrors(readByte, 0, 10, 10, 0);
        int versionNumber = readByte[0] & 0x0F;

        byte[] correctedData;
        // Modes 2–4 use 84 data plus 40 error-correction codewords, and mode 5 uses 68 plus 56.
        // Both layouts reach index 143, so readBytes must return at least 144 bytes. Any other
        // mode is a FormatException.
        switch (versionNumber) {
            case 2:
            case 3:
            case 4:
                // Even and odd positions form two interleaved blocks, so each is corrected on its
                // own with half the error-correction codewords.
                correctErrors(readByte, 20, 84, 40, 1);
                correctErrors(readByte, 20, 84, 40, 2);
                correctedData = new byte[94];
                break;
            case 5:
                correctErrors(readByte, 20, 68, 56, 1);
                correctErrors(readByte, 20, 68, 56, 2);
                correctedData = new byte[78];
                break;
            default:
                throw FormatException.getFormatInstance();
        }

        // The primary error-correction codewords 10–19 are skipped. In mode 5, this yields 10 + 68
        // = 78 bytes.
        System.arraycopy(readByte, 0, correctedData, 0, 10);
        System.arraycopy(readByte, 20, correctedData, 10, correctedData.length - 10);

        return DataBlockDecoder.decodeData(correctedData, versionNumber);
    }
}
