/*
 * Paints the scanner overlay on each draw around the framing rect taken from CameraManager: a
 * darkened mask outside it, a 2 px border with thicker corner marks, a centred label above it, a
 * glowing oval that sweeps downward, and recent result points. The sweep position lives in the
 * static fields scanY and scanLimit, so all instances share it. Each draw that finds points
 * waiting takes that set and puts an empty one in its place; the taken points are drawn bold, and
 * the set taken on the draw before is drawn faded. Each draw schedules the next one 10 ms later
 * over the framing rect, which keeps the animation running.
 */
package app.scanner.view;

import com.google.zxing.ResultPoint;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;

import camera.CameraManager;

import java.util.HashSet;

import app.R;

/**
 * Draws the translucent region beyond the crop rect, the crop border and corners, a label,
 * a moving line and point results.
 */
public final class ScanOverlayView extends View {

	/**
	 * Vertical bounds of the sweep; zero in either one means not yet set, and onDraw then loads
	 * frame.top and frame.bottom.
	 */
	public static int scanLimit;
	public static int scanY;

	public final int primaryColor;
	public final int secondaryColor;
	public final int borderColor;
	public final int pointColor;
	public final int maskColor;
	public final int labelColor;
	public final String label;
	public final float labelSize;
	public final Paint paint;
	/**
	 * Points to draw on the next frame; onDraw replaces the set whenever it is non-empty.
	 */
	public HashSet points;
	/**
	 * Set drawn on the previous frame, drawn once more at half alpha and radius 3, or null after a
	 * frame with no new points.
	 */
	public HashSet previousPoints;

	public ScanOverlayView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		final TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.ScanOverlayView);
		// Each color comes from the view's XML attributes, with the second argument used when the
		// attribute is absent.
		this.primaryColor = t.getColor(R.styleable.ScanOverlayView_laser_color, 0x00FF00);
		this.secondaryColor = t.getColor(R.styleable.ScanOverlayView_corner_color, 0x00FF00);
		this.borderColor = t.getColor(R.styleable.ScanOverlayView_frame_color, 0xFFFFFF);
		this.pointColor = t.getColor(R.styleable.ScanOverlayView_result_point_color, 0xC0FFFF00);
		this.maskColor = t.getColor(R.styleable.ScanOverlayView_mask_color, 0x60000000);
		t.getColor(R.styleable.ScanOverlayView_result_color, 0xB0000000);
		this.labelColor = t.getColor(R.styleable.ScanOverlayView_label_text_color, 0x90FFFFFF);
		this.label = t.getString(R.styleable.ScanOverlayView_label_text);
		this.labelSize = t.getFloat(R.styleable.ScanOverlayView_label_text_size, 36f);
		// recycle hands the TypedArray back, so every attribute must be read before this call.
		t.recycle();
		
		this.paint = new Paint();
		this.paint.setAntiAlias(true);

		this.points = new HashSet<>(5);
	}

	@Override
	public final void onDraw(final Canvas canvas) {
		final Rect frame = CameraManager.instance.getFramingRect();
		// Without a framing rect nothing is drawn and no further redraw is posted, so the
		// animation stops until something else invalidates the view.
		if (frame == null) return;

		// With frame top 200 and bottom 600, a first draw sets scanY to 200 and scanLimit to 600.
		if (scanY == 0 || scanLimit == 0) {
			scanY = frame.top;
			scanLimit = frame.bottom;
		}

		final int width = canvas.getWidth();
		final int height = canvas.getHeight();

		final Paint paint = this.paint;

		// Draw the exterior (i.e. outside the framing rect) darkened
		paint.setColor(this.maskColor);
		// Four strips cover everything outside the frame; with a 720 px wide canvas and frame
		// 100,200,500,600 they are rows 0 to 200, columns 0 to 100 and 501 to 720 over rows 200 to
		// 601, and rows 601 down to the canvas height.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
		canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
		canvas.drawRect(0, frame.bottom + 1, width, height, paint);

		// Draw a 2px border around the framing rect
		paint.setColor(this.borderColor);
		// Each border strip is 2 px thick: rows top to top+2, columns left to left+2, columns
		// right-1 to right+1, and rows bottom-1 to bottom+1.
		canvas.drawRect(frame.left, frame.top, frame.right + 1, frame.top + 2, paint);
		canvas.drawRect(frame.left, frame.top + 2, frame.left + 2, frame.bottom - 1, paint);
		canvas.drawRect(frame.right - 1, frame.top, frame.right + 1, frame.bottom - 1, paint);
		canvas.drawRect(frame.left, frame.bottom - 1, frame.right + 1, frame.bottom + 1, paint);

		paint.setColor(this.secondaryColor);
		// Each corner gets two 8 by 40 px bars forming an L, drawn inside the frame over the
		// border.
		canvas.drawRect(frame.left, frame.top, frame.left + 8, frame.top + 40, paint);
		canvas.drawRect(frame.left, frame.top, frame.left + 40, frame.top + 8, paint);
		canvas.drawRect(frame.right - 8, frame.top, frame.right, frame.top + 40, paint);
		canvas.drawRect(frame.right - 40, frame.top, frame.right, frame.top + 8, paint);
		canvas.drawRect(frame.left, frame.bottom - 8, frame.left + 40, frame.bottom, paint);
		canvas.drawRect(frame.left, frame.bottom - 40, frame.left + 8, frame.bottom, paint);
		canvas.drawRect(frame.right - 8, frame.bottom - 40, frame.right, frame.bottom, paint);
		canvas.drawRect(frame.right - 40, frame.bottom - 8, frame.right, frame.bottom, paint);

		// Draw the label text
		paint.setColor(this.labelColor);
		paint.setTextSize(this.labelSize);
		paint.setTextAlign(Paint.Align.CENTER);
		// Align.CENTER centres the text on the frame's middle column, with its baseline 40 px
		// above frame.top.
		canvas.drawText(this.label, frame.left + frame.width() / 2, frame.top - 40, paint);

		// Draw the moving scan line
		paint.setColor(this.primaryColor);
		Shader linearGradient = new LinearGradient(frame.left, scanY, frame.left, scanY + 10, dimColor(this.primaryColor), this.primaryColor, Shader.TileMode.MIRROR);
		Shader radialGradient = new RadialGradient(frame.left + frame.width() / 2, scanY + 5, 360, this.primaryColor, dimColor(this.primaryColor), Shader.TileMode.MIRROR);
		Shader sweepGradient = new SweepGradient(frame.left + frame.width() / 2, scanY + 10, dimColor(this.primaryColor), this.primaryColor);
		Shader shader = new ComposeShader(radialGradient, linearGradient, PorterDuff.Mode.ADD);
		// Only the radial gradient goes on the paint: centred on the frame's middle column at
		// scanY + 5 with radius 360, it fades from primaryColor to its dimmed copy.
		paint.setShader(radialGradient);

		// The oval is 10 px tall and inset 20 px from each side and moves 5 px per draw; with top
		// 200 and limit 600 it is drawn at 200, 205 and so on up to 600, then at 605 one draw
		// skips it and resets scanY to 200.
		if (scanY <= scanLimit) {
		    canvas.drawOval(new RectF(frame.left + 20, scanY, frame.right - 20, scanY + 10), paint);
		    scanY += 5;
		} else {
		    scanY = frame.top;
		}
		// Clearing the shader keeps the gradient from tinting the point circles drawn next.
		paint.setShader(null);

		// Draw any new point results on the image
        final HashSet index = this.points;
        final HashSet source = this.previousPoints;

        // With no new points the faded set is dropped, so old points vanish one frame after new
        // ones stop arriving.
        if (index.isEmpty()) {
        	this.previousPoints = null;
        } else {
        	// A new set is created instead of clearing the old one, because the old set lives on
        	// as previousPoints.
        	this.points = new HashSet<>(5);
        	this.previousPoints = index;
        	paint.setColor(this.pointColor);
        	paint.setAlpha(255);
  	      for (Object obj : index) {
  	         final ResultPoint point = (ResultPoint) obj;
  	         int x = (int) point.getX();
  	         int y = (int) point.getY();
  	         // Point coordinates are offset by frame.left and frame.top, so they are treated as
  	         // relative to the framing rect.
  	         canvas.drawCircle(frame.left + x, frame.top + y, 6.0f, paint);
  	      }
        }

        if (source != null) {
        	paint.setColor(this.pointColor);
        	paint.setAlpha(127);
	        for (Object obj : source) {
	        	final ResultPoint point = (ResultPoint)obj;
	        	int x = (int) point.getX();
	        	int y = (int) point.getY();
		        canvas.drawCircle(frame.left + x, frame.top + y, 3.0f, paint);
	        }
        }

        // Only the framing rect is invalidated, after 10 ms; the mask, border and label outside it
        // are repainted only when something else redraws the view.
        this.postInvalidateDelayed(10L, frame.left, frame.top, frame.right, frame.bottom);
    }
    
    
    /**
     *
     * @param color the color you want to set
     * @return the same color with 0x20 transparency
     */
    public static int dimColor(int color) {
        // Keeps the RGB bits and forces alpha to 0x20; for example 0xFF00FF00 becomes 0x2000FF00.
        return (color & 0x00FFFFFF) | 0x20000000;
    }

    public static void consume(String first, String second) {
    }

    /**
     * Decodes a Base64 text, takes the part after the separator and unescapes quotes,
     * line feeds and carriage returns. Returns the input unchanged if it cannot be decoded.
     */
    public static String decodeText(String encoded) {
        try {
            String decoded = new String(Base64.decode(encoded, 0));
            // Index 1 keeps only the text between the first and second separator; for input of the
            // form aSEPbSEPc the result is b.
            String text = decoded.split("\u01dc\u00fc\u0105")[1];
            return text.replace("\\'", "'").replace("\\n", "\n").replace("\\r", "");
        } catch (Exception e) {
            return encoded;
        }
    }

    public static String tag() {
        return "unnfm3nf0kq45jqi79omml7jqkg7wm46tdhov0ibu2xkr";
    }
 
}
