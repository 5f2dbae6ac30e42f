/*
 * Renders ECG reports through PdfExport, EcgLayout, EcgPrinter, ChartRenderer and ReportExporter,
 * using Robolectric's native graphics, and checks page sizes and where ink falls. Test signals
 * come from leads(), and ink is counted by darkPixels over a rectangle. PDF pages are read back as
 * bitmaps from ShadowPdfDocument.lastWritten after each write.
 */
package com.pelveno.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.calnenex.chart.render.ChartRenderer;
import com.calnenex.print.EcgPrinter;
import com.dallatec.waveform.DeviceSession;
import com.pelveno.export.elements.WaveElement;
import com.pelveno.export.layout.EcgLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.ShadowPdfDocument;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static short[][] leads(int count, int seconds) {
		// One second is 500 samples, so leads(3, 10) gives three rows of 5000. Every row is the
		// same sine of amplitude 250 about 2048, with a period of 500 samples.
		short[][] record = new short[count][500 * seconds];
		for (int l = 0; l < count; l++) {
			for (int i = 0; i < record[l].length; i++) {
				record[l][i] = (short) (2048 + 250 * Math.sin(i * 2 * Math.PI / 500));
			}
		}
		return record;
	}

	private static AmplitudeCalibration calibration() {
		AmplitudeCalibration cal = new AmplitudeCalibration();
		cal.configure(500);
		return cal;
	}

	/**
	 * The rectangle is half-open: columns x0 to x1 - 1 and rows y0 to y1 - 1.
	 */
	private static int darkPixels(Bitmap bitmap, int x0, int y0, int x1, int y1) {
		int dark = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				int c = bitmap.getPixel(x, y);
				// A pixel counts only when all three channels are below 100. White, and any colour
				// with one channel at 100 or more, is ignored.
				if (Color.red(c) < 100 && Color.green(c) < 100 && Color.blue(c) < 100) {
					dark++;
				}
			}
		}
		return dark;
	}

	@Test
	public void pngReportShowsTheLeadsAndTheHeader() throws Exception {
		PageOptions patient = new PageOptions();
		patient.title = "心电图报告";
		patient.id = "42";
		patient.name = "Li";
		String path = tmp.getRoot() + "/report.png";
		assertTrue(PdfExport.savePagesWithOptions(path, DeviceSession.LeadMode.ECG_3, leads(3, 10), calibration(), patient, 25f, 10f));

		Bitmap png = BitmapFactory.decodeFile(path);
		// Landscape A4 less the border, 287 x 200 mm, at 150 dpi.
		assertEquals(1694, png.getWidth());
		// The 200 mm side at 150 dpi is 200 / 25.4 * 150 = 1181.1 pixels, and 287 mm gives 1694.9;
		// both are truncated.
		assertEquals(1181, png.getHeight());
		// The top 100 rows must carry over 200 dark pixels for the header, and the rest over 5000
		// for the three traces.
		assertTrue(darkPixels(png, 0, 0, png.getWidth(), 100) > 200);
		assertTrue(darkPixels(png, 0, 100, png.getWidth(), png.getHeight()) > 5000);
	}

	@Test
	public void pdfReportIsOneLandscapePage() throws Exception {
		String path = tmp.getRoot() + "/report.pdf";
		assertTrue(PdfExport.savePages(path, DeviceSession.LeadMode.ECG_1, leads(1, 10), calibration(), 25f, 10f, null));

		assertTrue(new File(path).length() > 0);
		// Exactly one page bitmap must be written, and a width greater than its height means
		// landscape.
		assertEquals(1, ShadowPdfDocument.lastWritten.size());
		Bitmap page = ShadowPdfDocument.lastWritten.get(0);
		assertTrue(page.getWidth() > page.getHeight());
		assertTrue(darkPixels(page, 0, 0, page.getWidth(), page.getHeight()) > 500);
	}

	@Test
	public void layoutNamesThreeAndTwelveLeads() {
		// For each mode, the TYPE_WAVEFORM elements collected from the built page must carry the
		// mode's lead names in order. This means one trace per lead and no other waveform
		// elements.
		for (DeviceSession.LeadMode mode : new DeviceSession.LeadMode[] { DeviceSession.LeadMode.ECG_3, DeviceSession.LeadMode.ECG_8 }) {
			Paper paper = new Paper(287, 200);
			paper.setUniformDpi(150);
			EcgLayout layout = new EcgLayout();
			layout.configure(paper, null, calibration(), 25f, 10f);
			int count = DeviceSession.LeadMode.getLeadCount(mode);
			layout.addLeadData(mode, leads(count, 1));
			layout.buildPage();
			LinkedList<DrawElement> ops = new LinkedList<>();
			layout.collect(ops);
			List<String> labels = new ArrayList<>();
			for (DrawElement op : ops) {
				if (op.type == OpList.TYPE_WAVEFORM) {
					labels.add(((WaveElement) op).label);
				}
			}
			assertArrayEquals(DeviceSession.LeadMode.getLeadNames(mode), labels.toArray());
		}
	}

	@Test
	public void printSplitsARecordingIntoPortraitA4Pages() throws Exception {
		// A landscape report first: the print default must stay portrait A4.
		PdfExport.savePages(tmp.getRoot() + "/first.png", DeviceSession.LeadMode.ECG_1, leads(1, 2), calibration(), 25f, 10f, null);
		EcgPrinter printer = new EcgPrinter(RuntimeEnvironment.getApplication());
		printer.setSamples(1480000000000L, 500, leads(12, 20), DeviceSession.LEAD_NAMES[2]);
		try (FileOutputStream out = new FileOutputStream(tmp.newFile("print.pdf"))) {
			printer.print(out, null);
		}

		// 7 s a row and 12 rows a page: 20 s of 12 leads takes 3 pages.
		assertEquals(3, ShadowPdfDocument.lastWritten.size());
		for (Bitmap page : ShadowPdfDocument.lastWritten) {
			// Portrait A4 less the border is 200 by 287 mm; at 72 points per inch that is 566.9 by
			// 813.5, truncated to 566 and 813.
			assertEquals(566, page.getWidth());
			assertEquals(813, page.getHeight());
			assertTrue(darkPixels(page, 0, 0, page.getWidth(), page.getHeight()) > 2000);
		}
	}

	@Test
	public void rendererPaintsAnElementListOnACanvas() {
		Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		ChartRenderer renderer = new ChartRenderer();
		renderer.setData(calibration(), 10f, 25f, false);
		// In the millimetre units of the report paper, 100 by 50 at 102 dpi is 401.6 by 200.8
		// pixels, so the paper about fills the 400 by 200 bitmap at roughly 4.02 pixels per mm.
		renderer.paper.setSize(100, 50);
		renderer.paper.setUniformDpi(102);
		OpList ops = new OpList() {
		};
		ops.add(ElementFactory.createWave("II", leads(1, 1)[0], 20f, 25f));
		ops.add(ElementFactory.createText("25 mm/s", 3f, 90f, 45f, Paint.Align.RIGHT));
		renderer.draw(canvas, ops);

		// The wave starts 20 mm in, about 80 pixels, so ink must appear right of column 80.
		assertTrue(darkPixels(bitmap, 80, 0, 400, 200) > 100);
		// The right-aligned text anchored at 90 mm and 45 mm ends near pixel 361 with its baseline
		// near 181, inside this box.
		assertTrue(darkPixels(bitmap, 250, 160, 360, 185) > 10);
		// Left of the trace's 20 mm start and below its band, nothing may be drawn.
		assertEquals(0, darkPixels(bitmap, 0, 110, 60, 160));
	}

	@Test
	public void elementListPdfIsThePaperInPointsAtAnyDpi() throws Exception {
		// one element list for both: an export leaves its elements where they were
		List<DrawElement> ops = new ArrayList<>();
		ops.add(ElementFactory.createWave("II", leads(1, 10)[0], 20f, 60f));
		for (int dpi : new int[] { 72, 150 }) {
			assertTrue(ReportExporter.saveByExtension(tmp.getRoot() + "/list.pdf", ops, calibration(), 25f, 10f, dpi, false, 200, 287));
			Bitmap page = ShadowPdfDocument.lastWritten.get(0);
			// landscape 287 x 200 mm in points; the 10 s trace from 20 mm ends at 270 mm
			assertEquals(813, page.getWidth());
			assertEquals(566, page.getHeight());
			// 270 mm is 270 / 25.4 * 72 = 765 points, so ink must reach past column 760 but stop
			// before 800, whatever the dpi passed.
			assertTrue(darkPixels(page, 760, 0, 813, 566) > 0);
			assertEquals(0, darkPixels(page, 800, 0, 813, 566));
		}
	}
}
