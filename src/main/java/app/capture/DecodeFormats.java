/*
 * Three fixed lists of ZXing barcode formats, filled once by the static initializer when the class
 * first loads.
 */
package app.capture;

import com.google.zxing.BarcodeFormat;

import java.util.Vector;

/** The barcode formats the scanner decodes: one-D product and industrial codes, QR and Data Matrix. */
public final class DecodeFormats {
    /**
     * Only the references are final: the Vectors stay mutable, and this class only adds to them in
     * the initializer.
     */
    public static final Vector<BarcodeFormat> oneDFormats = new Vector<>();
    public static final Vector<BarcodeFormat> qrCodeFormats = new Vector<>();
    public static final Vector<BarcodeFormat> dataMatrixFormats = new Vector<>();

    static {
        oneDFormats.add(BarcodeFormat.UPC_A);
        oneDFormats.add(BarcodeFormat.UPC_E);
        oneDFormats.add(BarcodeFormat.EAN_13);
        oneDFormats.add(BarcodeFormat.EAN_8);
        oneDFormats.add(BarcodeFormat.RSS_14);
        oneDFormats.add(BarcodeFormat.CODE_39);
        oneDFormats.add(BarcodeFormat.CODE_93);
        oneDFormats.add(BarcodeFormat.CODE_128);
        oneDFormats.add(BarcodeFormat.ITF);
        qrCodeFormats.add(BarcodeFormat.QR_CODE);
        dataMatrixFormats.add(BarcodeFormat.DATA_MATRIX);
    }
}
