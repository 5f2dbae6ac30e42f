package com.pelveno.export;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

import com.pelveno.export.elements.WaveElement;
import com.pelveno.export.layout.EcgLayout;
import com.dallatec.waveform.DeviceSession;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

/**
 * Renders documents either to a PDF file or to a PNG / JPEG bitmap.
 * 
 */
public final class PdfExport
{
	public static boolean verbose = false;
	/**
	 * Pixel size used by the overloads that take no pixelSize argument. PDF output always uses 72
	 * instead.
	 */
	public static int defaultDpi = 150;
	/**
	 * JPEG quality for bitmap output, from 0 to 100. PNG output ignores it.
	 */
	public static int jpegQuality = 60;

	public static final String YEAR = "2014";
	public static final String PNG_SUFFIX = ".png";
	public static final String JPG_SUFFIX = ".jpg";
	public static final String PDF_EXTENSION = "pdf";
	public static final String PDF_EXTENSION_UPPER = "PDF";

	/**
	 * Generate documents in a suitable format based on the tail of the
	 * outputPath {@link String}.
	 * 
	 * @param outputPath
	 *            the path where the generated file should be saved.
	 * @param pdfSpecItem
	 *            specification item passed along with the record.
	 * @param record
	 *            the data set on which the document is based.
	 * @param amplitudeCalibration
	 *            {@link AmplitudeCalibration} used for the layout.
	 * @param scaleX
	 *            horizontal scale.
	 * @param scaleY
	 *            vertical scale.
	 * @param elements
	 *            a {@link LinkedList} of {@link DrawElement}s added as
	 *            headers.
	 * @return <strong>true</strong> if saving to outputPath was successful.
	 */
	public static boolean savePages(String outputPath,
			DeviceSession.LeadMode pdfSpecItem,
			short[][] record, AmplitudeCalibration amplitudeCalibration,
			float scaleX, float scaleY, LinkedList<DrawElement> elements)
	{
		// Options are null for this overload, so only header elements are added to the page.
		return saveDocument(outputPath,
			pdfSpecItem,
			record,
			amplitudeCalibration,
			null,
			scaleX, scaleY,
			elements,
			defaultDpi,
			false);
	}
	
	/**
	 * Generate documents in a suitable format based on the tail of the
	 * outputPath {@link String}.
	 * 
	 * @param outputPath
	 *            the path where the generated file should be saved.
	 * @param pdfSpecItem
	 *            specification item passed along with the record.
	 * @param record
	 *            the data set on which the document is based.
	 * @param amplitudeCalibration
	 *            {@link AmplitudeCalibration} used for the layout.
	 * @param scaleX
	 *            horizontal scale.
	 * @param scaleY
	 *            vertical scale.
	 * @param elements
	 *            a {@link LinkedList} of {@link DrawElement}s added as
	 *            headers.
	 * @param pixelSize
	 *            square pixel size used for bitmap output.
	 * @param verboseOutput
	 *            passed on to the renderer.
	 * @return <strong>true</strong> if saving to outputPath was successful.
	 */
	public static boolean savePagesAt(String outputPath,
			DeviceSession.LeadMode pdfSpecItem,
			short[][] record, AmplitudeCalibration amplitudeCalibration,
			float scaleX, float scaleY, LinkedList<DrawElement> elements,
			int pixelSize, boolean verboseOutput)
	{
		return saveDocument(outputPath,
			pdfSpecItem,
			record,
			amplitudeCalibration,
			null,
			scaleX, scaleY,
			elements,
			pixelSize,
			verboseOutput);
	}
	
	/**
	 * Generate documents in a suitable format based on the tail of the
	 * outputPath {@link String}.
	 * 
	 * @param outputPath
	 *            the path where the generated file should be saved.
	 * @param pdfSpecItem
	 *            specification item passed along with the record.
	 * @param record
	 *            the data set on which the document is based.
	 * @param amplitudeCalibration
	 *            {@link AmplitudeCalibration} used for the layout.
	 * @param options
	 *            {@link PageOptions} additional page level options.
	 * @param scaleX
	 *            horizontal scale.
	 * @param scaleY
	 *            vertical scale.
	 * @return <strong>true</strong> if saving to outputPath was successful.
	 */
	public static boolean savePagesWithOptions(
			String outputPath,
			DeviceSession.LeadMode pdfSpecItem,
			short[][] record, AmplitudeCalibration amplitudeCalibration,
			PageOptions options, float scaleX, float scaleY)
	{
		// No header elements are passed, so only options shape the page.
		return saveDocument(outputPath,
			pdfSpecItem,
			record,
			amplitudeCalibration,
			options,
			scaleX, scaleY,
			null,
			defaultDpi,
			false);
	}
	
	private static boolean saveDocument(String outputPath,
			DeviceSession.LeadMode pdfSpecItem,
			short[][] record, 
			AmplitudeCalibration amplitudeCalibration, PageOptions options,
			float scaleX, float scaleY, LinkedList<DrawElement> elements,
			int pixelSize, boolean verboseOutput)
	{
		boolean save = false;
		boolean writePdf = false;

		boolean png = false;
		boolean jpeg = false;

		// Suffix checks are case-sensitive and tried in this order. "a.png" and "a.PNG" give PNG,
		// and "a.jpg" and "a.JPEG" give JPEG, but "a.JPG" and "a.jpeg" match nothing. The PDF
		// checks need no dot, so "reportpdf" also counts as PDF.
		if (outputPath.endsWith(PNG_SUFFIX))
		{
			png = true;
			save = true;
		}
		else if (outputPath.endsWith(Bitmap.CompressFormat.PNG.name()))
		{
			png = true;
			save = true;
		}
		else if (outputPath.endsWith(JPG_SUFFIX))
		{
			jpeg = true;
			save = true;
		}
		else if (outputPath.endsWith(Bitmap.CompressFormat.JPEG.name()))
		{
			jpeg = true;
			save = true;
		}
		else if (outputPath.endsWith(PDF_EXTENSION))
		{
			save = true;
			writePdf = true;
		}
		else if (outputPath.endsWith(PDF_EXTENSION_UPPER))
		{
			save = true;
			writePdf = true;
		}

		// An unrecognised suffix returns false before any layout or file work happens.
		if (!save) return false;

		try
		{
			if (writePdf)
			{
				writePdf(
					pdfSpecItem,
					record,
					amplitudeCalibration,
					options,
					elements,
					scaleX, scaleY,
					verboseOutput,
					outputPath);
				// Success here only means writePdf threw no checked I/O exception. Runtime
				// exceptions from layout or rendering still reach the caller.
				return true;
			}
			else
			{
				// formatOut is always set in this branch, because save is true outside the PDF
				// branch only when png or jpeg is.
				Bitmap.CompressFormat formatOut = null;

				if (jpeg)
					formatOut = Bitmap.CompressFormat.JPEG;
				else if (png) formatOut = Bitmap.CompressFormat.PNG;

				Bitmap bitmap = renderBitmap(
					pdfSpecItem,
					record,
					amplitudeCalibration,
					options,
					elements,
					scaleX, scaleY,
					pixelSize,
					verboseOutput);

				return saveBitmap(formatOut, bitmap, outputPath);
			}
		}
		catch (FileNotFoundException e)
		{
			// Checked I/O failures are printed and reported as false rather than rethrown.
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return false;
	}
	
	private static Bitmap renderBitmap(DeviceSession.LeadMode pdfSpecItem,
			short[][] record, AmplitudeCalibration amplitudeCalibration,
			PageOptions options,
			LinkedList<DrawElement> elements,
			float scaleX, float scaleY, int pixelSize,
			boolean verboseOutput)
	{
		Bitmap bitmap;

		EcgLayout ecgLayout = new EcgLayout();
		// A landscape copy of A4, so that the shared A4 paper stays as other users expect it.
		Paper paper = new Paper(Paper.PaperSize.A4.paper.getOrientedWidth(), Paper.PaperSize.A4.paper.getOrientedHeight());
		paper.orientation = 1;
		paper.setUniformDpi(pixelSize);
		ecgLayout.configure(
			paper, 
			options, 
			amplitudeCalibration, 
			scaleX, scaleY
		);

		if (elements != null)
			for (DrawElement element : elements)
				ecgLayout.addHeader(element);

		// Headers are added before the lead data here. The WaveElement path places waves first and
		// adds headers after.
		ecgLayout.addLeadData(pdfSpecItem, record);

		// Kept after all content is added and before rendering.
		ecgLayout.buildPage();

		bitmap = ChartRenderer.renderBitmap(ecgLayout, verboseOutput);

		return bitmap;
	}
	
	private static void writePdf(DeviceSession.LeadMode pdfSpecItem,
			short[][] record, AmplitudeCalibration amplitudeCalibration,
			PageOptions options,
			LinkedList<DrawElement> elements,
			float scaleX, float scaleY, boolean verboseOutput, String path)
			throws FileNotFoundException, IOException
	{
		EcgLayout ecgLayout = new EcgLayout();
		Paper paper = new Paper(Paper.PaperSize.A4.paper.getOrientedWidth(), Paper.PaperSize.A4.paper.getOrientedHeight());
		paper.orientation = 1;
		// 72 units per inch matches PDF points, so PDF pages ignore pixelSize and defaultDpi.
		paper.setUniformDpi(72);
		ecgLayout.configure(
			paper, 
			options, 
			amplitudeCalibration, 
			scaleX, scaleY
		);

		if (elements != null)
			for (DrawElement element : elements)
				ecgLayout.addHeader(element);

		ecgLayout.addLeadData(pdfSpecItem, record);
		
		ecgLayout.buildPage();

		ChartRenderer.exportPdf(ecgLayout, verboseOutput, path);
	}
	
	private static boolean saveBitmap(Bitmap.CompressFormat formatOut,
			Bitmap bitmap, String path)
	{
		boolean png = false;
		// A null format falls back to PNG and appends ".png", so the written name then differs
		// from path, e.g. "out" becomes "out.png".
		if (formatOut == null)
		{
			formatOut = Bitmap.CompressFormat.PNG;
			path += PNG_SUFFIX;
		}

		if (formatOut == Bitmap.CompressFormat.PNG) png = true;

		File fileOut = new File(path);
		try
		{
			// The boolean result is not checked, so an existing file is not an error, and
			// FileOutputStream then truncates and overwrites it. A missing parent directory throws
			// here and returns false.
			fileOut.createNewFile();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			return false;
		}

		FileOutputStream outputStream = null;
		// savedOk turns false if the stream cannot be opened or compress fails. Any failure on
		// close leaves it true.
		boolean savedOk = true;

		try
		{

			outputStream = new FileOutputStream(fileOut);
			// The quality argument is ignored for lossless PNG. JPEG uses jpegQuality, which must
			// stay within 0 to 100.
			if (png)
				savedOk = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			else
				savedOk = bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, outputStream);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			savedOk = false;
		}
		finally
		{
			try
			{
				if (outputStream != null) outputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return savedOk;
	}
	
	/**
	 * Generate documents in a suitable format based on the tail of the
	 * outputPath {@link String}.
	 * 
	 * @param outputPath
	 *            the path where the generated file should be saved.
	 * @param record
	 *            the wave elements on which the document is based.
	 * @param channelPosition
	 *            positions passed along with the wave elements.
	 * @param amplitudeCalibration
	 *            {@link AmplitudeCalibration} used for the layout.
	 * @param scaleX
	 *            horizontal scale.
	 * @param scaleY
	 *            vertical scale.
	 * @param elements
	 *            a {@link LinkedList} of {@link DrawElement}s added as
	 *            headers.
	 * @return <strong>true</strong> if saving to outputPath was successful.
	 */
	public static boolean savePages(
			String outputPath, WaveElement[] record, 
			float[] channelPosition, AmplitudeCalibration amplitudeCalibration,
			float scaleX, float scaleY, LinkedList<DrawElement> elements)
	{
		return saveDocument(outputPath,
			record,
			channelPosition,
			amplitudeCalibration,
			null,
			elements,
			scaleX, scaleY,
			defaultDpi,
			false);
	}
	
	/**
	 * Generate documents in a suitable format based on the tail of the
	 * outputPath {@link String}.
	 * 
	 * @param outputPath
	 *            the path where the generated file should be saved.
	 * @param record
	 *            the wave elements on which the document is based.
	 * @param channelPosition
	 *            positions passed along with the wave elements.
	 * @param amplitudeCalibration
	 *            {@link AmplitudeCalibration} used for the layout.
	 * @param scaleX
	 *            horizontal scale.
	 * @param scaleY
	 *            vertical scale.
	 * @param elements
	 *            a {@link LinkedList} of {@link DrawElement}s added as
	 *            headers.
	 * @param pixelSize
	 *            square pixel size used for bitmap output.
	 * @param verboseOutput
	 *            passed on to the renderer.
	 * @return <strong>true</strong> if saving to outputPath was successful.
	 */
	public static boolean savePagesAt(
			String outputPath, WaveElement[] record, 
			float[] channelPosition, AmplitudeCalibration amplitudeCalibration,
			float scaleX, float scaleY, LinkedList<DrawElement> elements,
			int pixelSize, boolean verboseOutput)
	{
		return saveDocument(outputPath,
			record,
			channelPosition,
			amplitudeCalibration,
			null,
			elements,
			scaleX, scaleY,
			pixelSize,
			verboseOutput);

	}
	
	/**
	 * Generate documents in a suitable format based on the tail of the
	 * outputPath {@link String}.
	 * 
	 * @param outputPath
	 *            the path where the generated file should be saved.
	 * @param record
	 *            the wave elements on which the document is based.
	 * @param channelPosition
	 *            positions passed along with the wave elements.
	 * @param amplitudeCalibration
	 *            {@link AmplitudeCalibration} used for the layout.
	 * @param options
	 *            {@link PageOptions} additional page level options.
	 * @param scaleX
	 *            horizontal scale.
	 * @param scaleY
	 *            vertical scale.
	 * @return <strong>true</strong> if saving to outputPath was successful.
	 */
	public static boolean savePagesWithOptions(
			String outputPath, WaveElement[] record, 
			float[] channelPosition, AmplitudeCalibration amplitudeCalibration,
			PageOptions options, 
			float scaleX, float scaleY)
	{

		return saveDocument(outputPath,
			record,
			channelPosition,
			amplitudeCalibration,
			options,
			null,
			scaleX, scaleY,
			defaultDpi,
			false);
	}
	
	private static boolean saveDocument(String outputPath,
			WaveElement[] record, float[] channelPosition,
			AmplitudeCalibration amplitudeCalibration, PageOptions options,
			LinkedList<DrawElement> elements,
			float scaleX, float scaleY, int pixelSize, boolean verboseOutput)
	{
		boolean save = false;
		boolean writePdf = false;

		boolean png = false;
		boolean jpeg = false;

		// Same case-sensitive suffix rules and order as the record-based saveDocument.
		if (outputPath.endsWith(PNG_SUFFIX))
		{
			png = true;
			save = true;
		}
		else if (outputPath.endsWith(Bitmap.CompressFormat.PNG.name()))
		{
			png = true;
			save = true;
		}
		else if (outputPath.endsWith(JPG_SUFFIX))
		{
			jpeg = true;
			save = true;
		}
		else if (outputPath.endsWith(Bitmap.CompressFormat.JPEG.name()))
		{
			jpeg = true;
			save = true;
		}
		else if (outputPath.endsWith(PDF_EXTENSION))
		{
			save = true;
			writePdf = true;
		}
		else if (outputPath.endsWith(PDF_EXTENSION_UPPER))
		{
			save = true;
			writePdf = true;
		}

		if (!save) return false;

		try
		{
			if (writePdf)
			{
				writePdf(
					record,
					channelPosition,
					amplitudeCalibration,
					options,
					elements,
					scaleX, scaleY,
					verboseOutput,
					outputPath);
				return true;
			}
			else
			{
				Bitmap.CompressFormat formatOut = null;

				if (jpeg)
					formatOut = Bitmap.CompressFormat.JPEG;
				else if (png) formatOut = Bitmap.CompressFormat.PNG;

				Bitmap bitmap = renderBitmap(
					record,
					channelPosition,
					amplitudeCalibration,
					options,
					elements,
					scaleX, scaleY,
					pixelSize,
					verboseOutput);

				return saveBitmap(formatOut, bitmap, outputPath);
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// Reached only after a printed checked I/O failure.
		return false;
	}
	
	private static Bitmap renderBitmap(WaveElement[] record,
			float[] channelPosition, AmplitudeCalibration amplitudeCalibration,
			PageOptions options, LinkedList<DrawElement> elements,
			 float scaleX, float scaleY, int pixelSize,
			boolean verboseOutput)
	{
		Bitmap bitmap;

		EcgLayout ecgLayout = new EcgLayout();
		Paper paper = new Paper(Paper.PaperSize.A4.paper.getOrientedWidth(), Paper.PaperSize.A4.paper.getOrientedHeight());
		paper.orientation = 1;
		paper.setUniformDpi(pixelSize);
		ecgLayout.configure(
			paper,
			options,
			amplitudeCalibration,
			scaleX, scaleY);

		// Waves are placed before headers in this path, the reverse of the record-based path.
		ecgLayout.placeWaves(record, channelPosition);

		if (elements != null)
			for (DrawElement element : elements)
				ecgLayout.addHeader(element);

		// Kept after waves and headers are added and before rendering.
		ecgLayout.buildPage();

		bitmap = ChartRenderer.renderBitmap(ecgLayout, verboseOutput);

		return bitmap;
	}
	
	/**
	 * The annotation only silences lint for API 19 calls. It adds no runtime version check.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void writePdf(WaveElement[] record,
			float[] channelPosition, AmplitudeCalibration amplitudeCalibration,
			PageOptions options, LinkedList<DrawElement> elements,
			 float scaleX, float scaleY, boolean verboseOutput,
			String path) throws FileNotFoundException, IOException
	{
		EcgLayout ecgLayout = new EcgLayout();
		// The same landscape copy of A4 as the other paths, at 72 units per inch for PDF.
		Paper paper = new Paper(Paper.PaperSize.A4.paper.getOrientedWidth(), Paper.PaperSize.A4.paper.getOrientedHeight());
		paper.orientation = 1;
		paper.setUniformDpi(72);
		ecgLayout.configure(
			paper,
			options,
			amplitudeCalibration,
			scaleX, scaleY);

		ecgLayout.placeWaves(record, channelPosition);

		if (elements != null)
			for (DrawElement element : elements)
				ecgLayout.addHeader(element);
		
		ecgLayout.buildPage();

		ChartRenderer.exportPdf(ecgLayout, verboseOutput, path);
	}
}
