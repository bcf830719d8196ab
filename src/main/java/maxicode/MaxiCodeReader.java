package maxicode;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

import app.barcode.MatrixCodeDecoder;

import java.util.Map;

/**
 * This implementation can detect and decode MaxiCodes in an image.
 *
 */
public final class MaxiCodeReader implements Reader {

  private final MatrixCodeDecoder decoder = new MatrixCodeDecoder();

  /**
   * Shared empty array, since a MaxiCode result carries no located points.
   */
  private static final ResultPoint[] NO_POINTS = new ResultPoint[0];
  /**
   * Decodes without hints. PURE_BARCODE has to be given as a hint,
   * so this always throws NotFoundException.
   *
   * @throws NotFoundException always, as no hints are given
   */
  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints)
      throws NotFoundException, ChecksumException, FormatException {

    // Only the presence of PURE_BARCODE counts, not its value; a null hint map also ends here.
    if (hints == null || !hints.containsKey(DecodeHintType.PURE_BARCODE)) {
      throw NotFoundException.getNotFoundInstance();
    }

    // Note that MaxiCode reader effectively always assumes PURE_BARCODE mode
    // and can't detect it in an image
    BitMatrix bits = extractPureBits(image.getBlackMatrix());

    DecoderResult decoderResult = decoder.decode(bits, hints);
    Result result = new Result(decoderResult.getText(),
                        decoderResult.getRawBytes(),
                        NO_POINTS,
                        BarcodeFormat.MAXICODE);
    String ecLevel = decoderResult.getECLevel();
    // The error correction level is stored only when the decoder reports one.
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }

	return result;

  }

  @Override
  public void reset() {
    // do nothing
  }

  /**
   * This method detects a code in a "pure" image -- that is, pure monochrome image
   * which contains only an unrotated, unskewed, image of a code, with some white border
   * around it. This is a specialized method that works exceptionally fast in this special
   * case.
   */
  private static BitMatrix extractPureBits(BitMatrix image) throws NotFoundException {

    int[] enclosingRectangle = image.getEnclosingRectangle();
    // Null means the image holds no black pixel at all.
    if (enclosingRectangle == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    int left = enclosingRectangle[0];
    int top = enclosingRectangle[1];
    int width = enclosingRectangle[2];
    int height = enclosingRectangle[3];

    // The grid is fixed at 30 columns by 33 rows, whatever the image size.
    BitMatrix bits = new BitMatrix(30, 33); // Always this size
    for (int y = 0; y < 33; y++) {
      // Samples the centre of each row band; with height 66, row 0 reads top+1 and row 32 reads
      // top+65.
      int iy = top + (y * height + height / 2) / 33;
      for (int x = 0; x < 30; x++) {
        // Odd rows are shifted by half a module; with width 60 and x=0, even rows read left+1, odd
        // rows left+2.
        int ix = left + (x * width + width / 2 + (y & 0x01) * width / 2) / 30;
        if (image.get(ix, iy)) {
          bits.set(x, y);
        }
      }
    }
    return bits;
  }

}
