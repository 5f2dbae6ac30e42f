/*
 * Picks an output format from the path's suffix and exports annotation elements either as a PDF
 * page or as a PNG or JPEG image. Both paths build the same page: a Paper of the given size with
 * orientation 1 and a uniform dpi, a BaseLayout configured from calibration, speed and gain, every
 * annotation added, then buildPage. Failures are printed and reported as false.
 */
package com.pelveno.export;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;

import com.pelveno.export.layout.BaseLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public final class ReportExporter {
	public static final String BUILD_DATE = "20150210";
	public static int jpegQuality = 60;
	public static int defaultDpi = 150;
	public static final String JPG_EXTENSION = ".jpg";
	public static final String PNG_EXTENSION = ".png";
	public static boolean debugMode = false;

	/**
	 * Suffixes are matched case-sensitively: ".png" or "PNG", ".jpg" or "JPEG", "pdf" or "PDF";
	 * for example "scan.JPG" matches none and returns false without writing anything.
	 */
	public static boolean saveByExtension(String path, List annotations,
			AmplitudeCalibration calibration, float boneSpeed,
			float gain, int dpi, boolean disableText, int width, int height) {
		boolean done = false;
		boolean usePdf = false;
		CompressFormat imageFormat = null;
		String file = path;
		if (file.endsWith(PNG_EXTENSION)) {
			imageFormat = CompressFormat.PNG;
		} else if (file.endsWith(CompressFormat.PNG.name())) {
			imageFormat = CompressFormat.PNG;
		} else if (file.endsWith(JPG_EXTENSION)) {
			imageFormat = CompressFormat.JPEG;
		} else if (file.endsWith(CompressFormat.JPEG.name())) {
			imageFormat = CompressFormat.JPEG;
		} else if (file.endsWith("pdf")) {
			usePdf = true;
		} else if (file.endsWith("PDF")) {
			usePdf = true;
		} else {
			return false;
		}
		if (usePdf) {
			try {
				exportToPdfFile(annotations, calibration, boneSpeed, gain, dpi,
						disableText, width, height, path);
				done = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Bitmap bitmap = renderToBitmap(annotations, calibration, boneSpeed,
					gain, dpi, disableText, width, height);
			// Success for images is the result of compress, so a failed encode also returns false.
			done = writeBitmap(imageFormat, bitmap, path);
		}
		return done;
	}

	private static Bitmap renderToBitmap(List annotations,
			AmplitudeCalibration calibration, float boneSpeed,
			float gain, int dpi, boolean disableText, int width, int height) {
		BaseLayout report = new BaseLayout();
		Paper layout = new Paper(width, height);
		layout.orientation = 1;
		layout.setUniformDpi(dpi);
		report.configure(layout, null, calibration, boneSpeed, gain);
		for (Object raw : annotations) {
			report.addAnnotation((DrawElement) raw);
		}
		report.buildPage();
		return ChartRenderer.renderBitmap(report, disableText);
	}

	@TargetApi(android.os.Build.VERSION_CODES.KITKAT)
	private static void exportToPdfFile(List annotations,
			AmplitudeCalibration calibration, float boneSpeed,
			float gain, int dpi, boolean disableText, int width, int height,
			String filename) throws FileNotFoundException, IOException {
		BaseLayout report = new BaseLayout();
		Paper layout = new Paper(width, height);
		layout.orientation = 1;
		layout.setUniformDpi(dpi);
		report.configure(layout, null, calibration, boneSpeed, gain);
		for (Object raw : annotations) {
			report.addAnnotation((DrawElement) raw);
		}
		report.buildPage();
		ChartRenderer.exportPdf(report, disableText, filename);
	}

	/**
	 * A null format falls back to PNG and appends ".png" to the name. PNG is written at quality
	 * 100 and JPEG at the static jpegQuality, 60 unless changed.
	 */
	private static boolean writeBitmap(CompressFormat bitmapFormat,
			Bitmap bitmap, String filename) {
		CompressFormat imageFormat = bitmapFormat;
		boolean addExt = false;
		boolean result = false;
		if (imageFormat == null) {
			imageFormat = CompressFormat.PNG;
			filename += PNG_EXTENSION;
		}
		if (imageFormat == CompressFormat.PNG) {
			addExt = true;
		}
		File file = new File(filename);
		try {
			// If the file can't be created, the method returns false before any stream is opened.
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			if (addExt) {
				result = bitmap.compress(CompressFormat.PNG, 100, fos);
			} else {
				result = bitmap.compress(CompressFormat.JPEG, jpegQuality, fos);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
