/*
 * Gives zxing a rectangle of a camera frame's luminance bytes without copying the whole frame;
 * each row is read straight from the frame array by offset.
 */
package camera;

import com.google.zxing.LuminanceSource;

/** The luminance (Y plane) of a preview frame, cropped to the framing rectangle, for zxing. */
public final class PreviewLuminanceSource extends LuminanceSource {
    public final byte[] yuvData;
    public final int dataWidth;
    public final int dataHeight;
    public final int left;
    public final int top;
    public final int width;
    public final int height;

    public PreviewLuminanceSource(byte[] yuvData, int dataWidth, int dataHeight, int left, int top, int width, int height) {
        super(width, height);
        this.yuvData = yuvData;
        this.dataWidth = dataWidth;
        this.dataHeight = dataHeight;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        if (row == null || row.length < width) {
            row = new byte[width];
        }
        // Row y of the crop starts at frame row y + top, column left: with dataWidth 640, top 60,
        // left 80 and y 0 the offset is 60 * 640 + 80 = 38480. The caller's array is reused when
        // it holds at least width bytes.
        System.arraycopy(yuvData, (y + top) * dataWidth + left, row, 0, width);
        return row;
    }

    @Override
    public byte[] getMatrix() {
        byte[] matrix = new byte[width * height];
        // Each crop row is copied in turn; the source offset advances one full frame row
        // (dataWidth) while the destination advances width bytes.
        int inputOffset = top * dataWidth + left;
        for (int y = 0; y < height; y++) {
            System.arraycopy(yuvData, inputOffset, matrix, y * width, width);
            inputOffset += dataWidth;
        }
        return matrix;
    }
}
