/*
 * Renders a laid-out report's drawing elements either into a white RGB_565 bitmap or onto a single
 * PDF page. For bitmaps, setReport derives the sample scale, baseline and per-sample step from the
 * report's calibration, then allocBitmap creates the canvas and dispatches every element through
 * opHandler, which switches on the element type. Coordinates stay in layout units until drawLine,
 * drawLabel or the grid code multiply them by the paper's scale into device pixels. The paints are
 * shared fields reset on each use, so each draw call sets its own style.
 */
package com.pelveno.export;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfDocument.Page;
import android.graphics.pdf.PdfDocument.PageInfo;

import com.pelveno.export.elements.ClipElement;
import com.pelveno.export.elements.CurveElement;
import com.pelveno.export.elements.LineElement;
import com.pelveno.export.elements.RectElement;
import com.pelveno.export.elements.TextElement;
import com.pelveno.export.elements.WaveElement;
import com.pelveno.export.layout.BaseLayout;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public class ChartRenderer {
	private Paper layout = null;
	private BaseLayout report = null;
	float valueScale = 0;
	short minValue = 2048;
	float stepWidth = 0;
	private Bitmap bitmap = null;
	private Canvas canvas = null;
	private boolean suppressDraw = false;

	public ChartRenderer() {
	}

	/**
	 * setReport must run before allocBitmap, which returns null when no report or paper was set,
	 * so a null report yields a null bitmap.
	 */
	public static Bitmap renderBitmap(BaseLayout report, boolean noText) {
		return new ChartRenderer().setReport(report).setSuppressed(noText)
				.allocBitmap();
	}

	@TargetApi(android.os.Build.VERSION_CODES.KITKAT)
	public static void exportPdf(BaseLayout report, boolean noText,
                                 String filename) throws FileNotFoundException, IOException {
		PdfDocument document = new PdfDocument();
		com.calnenex.chart.render.ChartRenderer mChartRenderer = new com.calnenex.chart.render.ChartRenderer();
		Paper paper = report.paper;
		// PdfDocument page sizes are in PostScript points (1/72 inch): the paper's millimetres at
		// 72 per inch, whatever dpi the report was laid out at, truncated to int here.
		PageInfo pageInfo = new PageInfo.Builder((int) (paper.getOrientedWidth() * 72 / Paper.MM_PER_INCH),
				(int) (paper.getOrientedHeight() * 72 / Paper.MM_PER_INCH), 1).create();
		Page page = document.startPage(pageInfo);
		Canvas canvas = page.getCanvas();
		canvas.drawColor(Color.WHITE);
		AmplitudeCalibration settings = report.calibration;
		LinkedList<DrawElement> ops = new LinkedList<DrawElement>();
		// collect copies references, so the shift below moves the report's own waveform elements.
		// They are moved back once the page has been drawn.
		report.collect(ops);
		// Shift waveform elements to the right on the PDF page
		for (DrawElement op : ops) {
			if (op.type == OpList.TYPE_WAVEFORM) {
				WaveElement location = (WaveElement) op;
				location.position.x += 12;
			}
		}

		// Drawing on the PDF page goes to a separate renderer configured from the same
		// calibration, gain and sweep speed, not through this class's bitmap path.
		mChartRenderer.setData(settings, report.gainMmPerMv, report.sweepSpeed,
				noText);

		int width = paper.getOrientedWidth();
		int height = paper.getOrientedHeight();
		// Sizing the renderer's paper in millimetres at 72 dpi makes its layout units map to the
		// same point scale used for the page size above.
		mChartRenderer.paper.setSize(width, height);
		mChartRenderer.paper.setUniformDpi(72);
		try {
			mChartRenderer.draw(canvas, report);
		} finally {
			for (DrawElement op : ops) {
				if (op.type == OpList.TYPE_WAVEFORM) {
					((WaveElement) op).position.x -= 12;
				}
			}
		}

		document.finishPage(page);
		// The document is closed even if opening or writing the file fails, and the stream is
		// closed before it.
		try {
			FileOutputStream fos = new FileOutputStream(filename);
			try {
				document.writeTo(fos);
			} finally {
				fos.close();
			}
		} finally {
			document.close();
		}
	}

	/**
	 * Bitmap size is the paper's pixel width and height truncated to int; RGB_565 has no alpha,
	 * which is why the canvas is filled white before any element is drawn.
	 */
	private Bitmap allocBitmap() {
		if (report == null || layout == null) {
			return null;
		}
		Bitmap bitmap = null;
		if (layout != null) {
			int w = (int) layout.widthPx;
			int h = (int) layout.heightPx;
			bitmap = Bitmap.createBitmap(w, h, Config.RGB_565);
		}
		this.bitmap = bitmap;
		this.canvas = new Canvas(this.bitmap);
		canvas.drawColor(Color.WHITE);
		report.dispatch(opHandler);
		return this.bitmap;
	}

	/**
	 * Example: with sweepSpeed 25 and rateHz 500, each sample advances 0.05 layout units along x.
	 */
	private ChartRenderer setReport(BaseLayout report) {
		if (report == null)
			return this;
		this.report = report;
		this.layout = report.paper;
		AmplitudeCalibration cal = report.calibration;
		this.valueScale = cal.convertRawToMv(report.gainMmPerMv);
		this.minValue = (short) cal.baselineBit;
		this.stepWidth = (float) (report.sweepSpeed / cal.rateHz);
		return this;
	}

	private ChartRenderer setSuppressed(boolean flag) {
		this.suppressDraw = flag;
		return this;
	}

	private static Bitmap createBitmapForLayout(Paper layout) {
		Bitmap bitmap = null;
		if (layout != null) {
			int w = (int) layout.widthPx;
			int h = (int) layout.heightPx;
			bitmap = Bitmap.createBitmap(w, h, Config.RGB_565);
		}
		return bitmap;

	}

	private void drawLineSegment(TextElement label) {
		if (label == null)
			return;
		drawLabel(label.position.x, label.position.y, label.text,
				label.fontSize, label.color, label.align);
	}

	/**
	 * The channel label sits 3 units above the baseline at baseOffset, the calibration pulse
	 * starts trackHeight to the right of it, and the samples start at the report's wave start.
	 */
	private void drawWaveformOp(WaveElement op) {
		if (op == null)
			return;
		String name = op.label;
		short[] buffer = op.samples;
		if (buffer == null)
			return;
		float y = op.position.y;
		float x1 = report.baseOffset;
		float x2 = x1 + report.trackHeight;
		float x3 = report.getWaveStart();

		drawLabel(x1, y - 3, name, 3, Color.BLACK, Align.LEFT);
		drawSamples(x3, y, buffer);
		drawMarker(x2, y, report.gainMmPerMv);
	}

	/**
	 * Each iteration advances x first, so the first segment begins one step after the given x; n
	 * samples give n - 1 segments, and a buffer of 0 or 1 samples draws nothing.
	 */
	private void drawSamples(float x, float y, short[] buffer) {
		float stepWidth = getStepWidth();
		for (int i = 0; i < buffer.length - 1; i++) {
			x = x + stepWidth;
			float value = scaleSample(buffer[i]);
			// Subtracting moves larger samples upward, since canvas y grows downward.
			float y1 = y - value;
			value = scaleSample(buffer[i + 1]);
			float x2 = x + stepWidth;
			float y2 = y - value;
			drawLine(x, y1, x2, y2, 1.f, Color.BLACK);
		}
	}

	private static void doNothing() {
	}

	/**
	 * Example: baseline 2048, sample 2148 and valueScale 0.01 give 1.0, one layout unit above the
	 * baseline; samples below the baseline give negative offsets.
	 */
	private float scaleSample(int value) {
		return (value - minValue) * valueScale;
	}

	private float getStepWidth() {
		return stepWidth;
	}

	// Draws a rectangular calibration pulse of the given height
	private void drawMarker(float x, float y, float duration) {
		float d = duration;
		float borderY1 = y;
		float borderY2 = y - d;
		// The pulse is 5 units wide: a 1.5 lead at the baseline, a rise to y - duration, a 2-unit
		// top, a drop and a 1.5 tail; with gain 10 it stands 10 units tall.
		float a = x;
		float b = x + 1.5f;
		float b1 = x + 2.0f + 1.5f;
		float b2 = b + 2.0f + 1.5f;
		drawLine(a, borderY1, b, borderY1, 1f, Color.BLACK);
		drawLine(b, borderY1, b, borderY2, 1f, Color.BLACK);
		drawLine(b, borderY2, b1, borderY2, 1f, Color.BLACK);
		drawLine(b1, borderY1, b1, borderY2, 1f, Color.BLACK);
		drawLine(b1, borderY1, b2, borderY1, 1f, Color.BLACK);
	}

	/**
	 * The bounds' corners are used as the two end points, so this draws one line from (left, top)
	 * to (right, bottom) rather than a rectangle outline.
	 */
	private void drawBorder(LineElement op) {
		if (op == null)
			return;
		drawLine(op.bounds.left, op.bounds.top, op.bounds.right,
				op.bounds.bottom, op.width, op.color);
	}

	/**
	 * The clip rect is converted to device pixels here and the paper's x scale becomes the grid
	 * pitch, so minor dots fall one layout unit apart in both directions.
	 */
	private void drawGrid(ClipElement op) {
		gridPaint.reset();
		RectF bound = op.clipRect;
		drawGridLines(canvas, (int) layout.toDeviceX(bound.left),
				(int) layout.toDeviceX(bound.right),
				(int) layout.toDeviceY(bound.top),
				(int) layout.toDeviceY(bound.bottom),
				report.paper.getXScale(), gridPaint);
	}

	Paint gridPaint = new Paint();
	Paint fillPaint = new Paint();
	Paint textPaint = new Paint();

	/**
	 * When suppressDraw is set, only line-segment text and grid elements are skipped; waveform
	 * labels and scale-row labels are still drawn. Unknown types are ignored, and each cast relies
	 * on the type constant matching the element's class.
	 */
	private final ElementVisitor opHandler = new ElementVisitor() {

		@Override
		public void visit(DrawElement op) {
			int type = op.type;
			switch (type) {
			case OpList.TYPE_LINE_SEGMENT:
				if (suppressDraw)
					break;
				drawLineSegment((TextElement) op);
				break;
			case OpList.TYPE_WAVEFORM:
				drawWaveformOp((WaveElement) op);
				break;
			case OpList.TYPE_FILL_RECT:
				drawFillRectOp((RectElement) op);
				break;
			case OpList.TYPE_GRID:
				if (suppressDraw)
					break;
				drawGrid((ClipElement) op);
				break;
			case OpList.TYPE_BORDER:
				drawBorder((LineElement) op);
				break;
			case OpList.TYPE_SCALE_ROW:
				drawScaleRow((CurveElement) op);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Takes layout units and converts both ends to device pixels; nothing is drawn while no canvas
	 * or paper is set.
	 */
	private void drawLine(float x1, float y1, float x2, float y2,
			float stroke, int color) {
		gridPaint.reset();
		gridPaint.setStyle(Style.FILL);
		gridPaint.setColor(color);
		gridPaint.setStrokeWidth(stroke);
		if (canvas != null && layout != null) {
			canvas.drawLine(layout.toDeviceX(x1), layout.toDeviceY(y1),
					layout.toDeviceX(x2), layout.toDeviceY(y2), gridPaint);
		}
	}

	/**
	 * Unlike drawLine, these coordinates are already in device pixels, so callers must convert
	 * first.
	 */
	private void fillRect(float left, float top, float right, float bottom,
			int color) {
		fillPaint.reset();
		fillPaint.setStyle(Style.FILL);
		fillPaint.setColor(color);
		if (canvas != null && layout != null) {
			canvas.drawRect(left, top, right, bottom, fillPaint);
		}
	}

	private void drawLabel(float x, float y, String text, float fontSize,
			int color, Align align) {
		textPaint.reset();
		textPaint.setColor(color);
		// Font size is given in layout units and scaled by the y scale, so text grows with dpi
		// like the rest of the drawing.
		textPaint.setTextSize(layout.toDeviceY(fontSize));
		textPaint.setTextAlign(align);
		if (canvas != null && layout != null) {
			canvas.drawText(text, layout.toDeviceX(x), layout.toDeviceY(y),
					textPaint);
		}
	}

	private void drawImage(Bitmap image, float x, float y) {
		if (canvas != null && layout != null) {
			canvas.drawBitmap(image, layout.toDeviceX(x), layout.toDeviceY(y),
					null);
		}
	}

	/**
	 * rows and cols truncate the rect size divided by the pitch. Example: a 600-by-300 pixel rect
	 * at pitch 6 gives 100 columns and 50 rows of black dots, then gray lines every 5 cells, 10
	 * horizontal and 20 vertical, one every 30 pixels.
	 */
	private static void drawGridLines(Canvas canvas, int rectLeft,
			int rectRight, int rectTop, int rectBottom, float widthRatio,
			Paint mPaint) {
		if (canvas == null) {
			return;
		}
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setStrokeWidth(0.f);
		final int W = rectRight - rectLeft;
		final int H = rectBottom - rectTop;
		int rows = (int) (H / widthRatio);
		int cols = (int) (W / widthRatio);
		int i;

		// 细小网格划线，即画点
		mPaint.setColor(0xfff9d3ca);
		mPaint.setColor(Color.BLACK);
		mPaint.setStrokeWidth(1f);
		int j;
		float y;
		for (i = 0; i < rows; i++) {
			y = i * widthRatio + rectTop;
			if (y >= rectTop && y <= rectBottom) {
				for (j = 0; j < cols; j++) {
					canvas.drawPoint(j * widthRatio + rectLeft, y, mPaint);
				}
			}
		}

		// 粗网格划线
		mPaint.setColor(0xfff7a8ab);
		mPaint.setColor(Color.GRAY);
		mPaint.setStrokeWidth(1f);
		for (i = 1; i <= rows / 5; i++) {
			y = i * 5f * widthRatio + rectTop;
			if (y >= rectTop && y <= rectBottom) {
				canvas.drawLine(rectLeft, y, rectRight, y, mPaint);
			}
		}
		float x;
		for (i = 1; i <= cols / 5; i++) {
			x = i * 5f * widthRatio + rectLeft;
			canvas.drawLine(x, rectTop, x, rectBottom, mPaint);
		}
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setStrokeWidth(0.f);
	}

	/**
	 * Draws one tick and a seconds label ("0s", "1s", ...) per sweepSpeed step from originX,
	 * amplitude / sweepSpeed + 1 of them, then a line at y - 3 + timeScale from originX to one
	 * step past the last tick. Example: amplitude 100 and sweepSpeed 25 give ticks 0s to 4s at
	 * originX + 0, 25, ..., 100 and a line ending at originX + 125.
	 */
	private void drawScaleRow(CurveElement item) {
		if (canvas == null || report == null)
			return;
		if (item == null)
			return;
		final int t = (int) item.originX;
		final float w = report.sweepSpeed;
		int sum = (int) (item.amplitude / w);
		sum += 1;
		final float ratio = w;
		int x = t, y = (int) item.originY;
		int i;
		float unit;
		for (i = 0; i < sum; i++) {
			unit = x;
			drawLineSegment(ElementFactory.createText(i + "s",
					(int) item.strokeWidth, (int) unit, y - 3, Align.CENTER));
			drawBorder(ElementFactory.createLine(item.amplitudeScale, 0,
					(int) unit, y - 3, (int) unit, y));
			// x is an int, so each compound add truncates: with sweepSpeed 12.5 and originX 0,
			// ticks fall at 0, 12, 24.
			x += ratio;
		}
		y -= 3;
		float h = y + item.timeScale;
		drawBorder(ElementFactory.createLine(item.amplitudeScale, 1, (int) t,
				h, (int) x, h));
	}

	/**
	 * w and h hold the right and bottom edges in device pixels, not a width and a height.
	 */
	private void drawFillRectOp(RectElement op) {
		if (op == null)
			return;
		int color = op.color;
		float x = layout.toDeviceX(op.rect.left);
		float y = layout.toDeviceY(op.rect.top);
		float w = layout.toDeviceX(op.rect.right);
		float h = layout.toDeviceY(op.rect.bottom);
		fillRect(x, y, w, h, color);
	}
}
