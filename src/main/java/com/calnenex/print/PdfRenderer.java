/*
 * Renders the EcgPage and calibration held in its package-visible fields into a multi-page PDF.
 * renderPdf first takes page size, margins and resolution from A4 defaults or from Android
 * PrintAttributes. It then cuts the samples into chunks that fit one row width at the given paper
 * speed and groups those rows into pages by how many lead rows fit the plot height. Each page is
 * drawn with a ChartRenderer: frame, waves from buildPageContent, a timeline, a scale label and a
 * page counter. settings and data must be set before rendering; renderToStream does the same work
 * from explicit arguments instead.
 */
package com.calnenex.print;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;

import com.pelveno.export.AmplitudeCalibration;
import com.pelveno.export.ElementFactory;
import com.pelveno.export.OpList;
import com.pelveno.export.Paper;
import com.pelveno.export.elements.CurveElement;
import com.calnenex.config.PageSettings;
import com.calnenex.chart.render.ChartRenderer;
import com.calnenex.chart.render.EcgPage;
import com.calnenex.chart.render.Lead;
import com.calnenex.chart.render.LineStyle;
import com.calnenex.chart.render.PrintLayout;
import com.calnenex.chart.render.PrintRow;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public final class PdfRenderer {
	AmplitudeCalibration settings;
	EcgPage data;
	Context appContext;

	/**
	 * Horizontal inset in mm, subtracted from the plot width for both the wave area and the
	 * timeline, which both start 10 mm into the plot rect.
	 */
	static final int pageMargin = 10;

	/**
	 * Holds the application context rather than the passed one, so an Activity handed in is not
	 * retained.
	 */
	public PdfRenderer(Context context) {
		appContext = context.getApplicationContext();
	}

	private void setSource(AmplitudeCalibration settings, EcgPage data) {
		this.settings = settings;
		this.data = data;
	}

	/**
	 * Same as renderPdf with no PrintAttributes, so the A4 default page is used.
	 */
	@TargetApi(19)
	private void renderPdfDefaults(FileOutputStream stream, int outDpi,
			float gainScaleMm, float speedScaleMm, float ecgLeadSpaceMm)
			throws FileNotFoundException, IOException {
		renderPdf(stream, outDpi, gainScaleMm, speedScaleMm, ecgLeadSpaceMm,
				null);
	}

	@TargetApi(19)
	public final void renderPdf(FileOutputStream stream, int outDpi,
			float gainScaleMm, float speedScaleMm, float ecgLeadSpaceMm, PrintAttributes paper2)
			throws FileNotFoundException, IOException {
		Context context = appContext;

		PrintLayout innerLayout = new PrintLayout();
		// Without print attributes the page is A4 in its oriented dimensions with 5 mm margins.
		// With them, size and minimum margins come from the media, converted from mils to mm; for
		// example 8270 mils * 25.4 / 1000 ≈ 210.06, which the size cast truncates to 210.
		if (paper2 == null) {
			Paper paper = Paper.PaperSize.A4.paper;
			PageSettings defaultCfg = new PageSettings();
			defaultCfg.heightMm = paper.getOrientedHeight();// mm
			defaultCfg.widthMm = paper.getOrientedWidth();// mm
			defaultCfg.dpiX = outDpi;
			defaultCfg.dpiY = outDpi;
			defaultCfg.marginLeft = 5f;
			defaultCfg.marginTop = 5f;
			defaultCfg.marginRight = 5f;
			defaultCfg.marginBottom = 5f;
			innerLayout.setConfig(defaultCfg);
		}else {
			PageSettings defaultCfg = new PageSettings();
			
			if (paper2 != null) {
				PrintAttributes.MediaSize size = paper2.getMediaSize();
				defaultCfg.widthMm = (int) (size.getWidthMils() / 1000f*25.4f);
				defaultCfg.heightMm = (int) (size.getHeightMils() / 1000f*25.4f);
				PrintAttributes.Margins unprintableMargins = paper2.getMinMargins();

				float leftMargin = unprintableMargins.getLeftMils() / 1000f*25.4f;
				defaultCfg.marginLeft = leftMargin;
				float rightMargin = unprintableMargins.getRightMils() / 1000f*25.4f;
				defaultCfg.marginRight = rightMargin;
				float topMargin = unprintableMargins.getTopMils() / 1000f*25.4f;;
				defaultCfg.marginTop = topMargin;
				float bottomMargin = unprintableMargins.getBottomMils() / 1000f*25.4f;
				defaultCfg.marginBottom = bottomMargin;
			}
			
			PrintAttributes.Resolution res = paper2.getResolution();
			defaultCfg.dpiY = res.getVerticalDpi();
			defaultCfg.dpiX = res.getHorizontalDpi();
			
			innerLayout.setConfig(defaultCfg);
		}
		
		// outDpi replaces whatever resolution the branch above chose, so the PDF attributes and
		// the ChartRenderer below always use the caller's dpi.
		PageSettings printSettings = innerLayout.config;
		printSettings.dpiX = outDpi;
		printSettings.dpiY = outDpi;

		ChartRenderer renderer = new ChartRenderer();
		renderer.setData(settings, gainScaleMm, speedScaleMm, false);
		renderer.paper.setSize(printSettings.widthMm, printSettings.heightMm);
		renderer.paper.setDpi(printSettings.dpiX, printSettings.dpiY);

		// The PDF is declared monochrome with zero margins and a media size converted back from mm
		// to mils, e.g. 210 / 25.4 * 1000 ≈ 8267. The media id string embeds the mm size.
		PrintAttributes.Builder builder = new PrintAttributes.Builder();
		// Set all of the print attributes
		builder.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);

		builder.setResolution(new PrintAttributes.Resolution("PDF", "PDF",
				printSettings.dpiX, printSettings.dpiY));
		builder.setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0));

		builder.setMediaSize(new PrintAttributes.MediaSize("size:"
				+ printSettings.widthMm + "*" + printSettings.heightMm + "mm",
				"label",  (int) (printSettings.widthMm / 25.4f * 1000),
				 (int) (printSettings.heightMm / 25.4f * 1000)));// mils

		PrintAttributes printAttributes = builder.build();

		LineStyle lineTime = new LineStyle();
		// Waves start 10 mm into the plot rect, so the usable trace width is the plot width minus
		// pageMargin.
		float pageWMm = innerLayout.plotRect.width() - pageMargin;
		float paperPlotHMm = innerLayout.plotRect.height();
		// At least one lead row must fit the plot height, otherwise no page could hold a row.
		if (paperPlotHMm < ecgLeadSpaceMm) {
			throw new IllegalArgumentException(
					"rectHeightMm<ecgLeadSpaceMm :(" + paperPlotHMm
							+ "," + ecgLeadSpaceMm + ")");
		}
		// Rows per page are truncated: a 277 mm plot height with 20 mm rows gives 13.85, so 13
		// rows.
		int LineRowCount = (int) (paperPlotHMm / ecgLeadSpaceMm);

		// A 180 mm trace width at 25 mm/s gives 7.2, truncated to 7 s, so at 500 Hz each chunk is
		// 3500 samples. A width under one second of paper gives 0.
		int timePerPaper_s = (int) (pageWMm / speedScaleMm);// 每张能够容纳的秒
		EcgPage splitSamples = data.splitSamples((int) ((float) data.sampleRate
				* timePerPaper_s));
		ArrayList<PrintRow> pages = EcgPage.paginate(splitSamples,
				LineRowCount);

		PrintedPdfDocument document = new PrintedPdfDocument(context,
				printAttributes);
		// The finally block closes the document even when drawing or writeTo throws.
		try {
		int j = pages.size();
		for (int i = 0; i < j; i++) {
			PrintRow page = pages.get(i);
			// Document pages are numbered from 0. Each page is filled white before the frame so
			// the background is opaque, and the content is drawn after the frame so it lies on
			// top.
			PdfDocument.Page dpage = document.startPage(i);
			Canvas graphics = dpage.getCanvas();
			graphics.drawColor(Color.WHITE);
			// page frame first, then the page content on top of it
			renderer.draw(graphics, innerLayout.buildFrameDrawing());

			RectF rect = innerLayout.plotRect;
			OpList content = buildPageContent(page, innerLayout.plotRect.left, innerLayout.plotRect.top,
					ecgLeadSpaceMm);

			// add ecg timeline
			CurveElement time = new CurveElement();
			// The timeline starts at the same 10 mm offset as the waves, runs along the plot
			// bottom, and takes the trace width as its amplitude.
			time.color = Color.BLACK;
			time.strokeWidth = 3f;
			time.amplitudeScale = 1f;
			float left = rect.left + 10;
			float y = rect.bottom;
			time.originX = left;
			time.originY = y;
			time.timeScale = 1f;
			time.amplitude = rect.width() - pageMargin;
			time.type = 6;
			content.add(time);

			// The scale label is right-aligned in 3 mm text, 2 mm above the plot's top-right
			// corner.
			content.add(ElementFactory
					.createText(speedScaleMm + " mm/s" + "   " + gainScaleMm
							+ " mm/mV ", 3f, rect.right, rect.top - 2,
							Paint.Align.RIGHT));

			// The page counter reads page i+1 of j. It sits 6 mm below the border rect,
			// right-aligned to the plot edge.
			String timeinfo = "(第 " + (i + 1) + " 页 / 共 " + j + " 页)";
			content.add(ElementFactory.createText(timeinfo, 3f,
					rect.right,
					innerLayout.borderRect.bottom + 3 * 2, Paint.Align.RIGHT));// 3个mm的字符，

			renderer.draw(graphics, content);
			document.finishPage(dpage);
		}
		// All pages are finished before writeTo, as PdfDocument requires.
		document.writeTo(stream);
		} finally {
			document.close();
		}
	}

	/**
	 * Repeats renderPdf's layout and drawing but uses the context, calibration and data passed in
	 * rather than the fields. Here close runs only after writeTo returns normally.
	 */
	@TargetApi(19)
	private void renderToStream(Context context, FileOutputStream stream,
			AmplitudeCalibration settings, EcgPage data, int outDpi,
			float gainScaleMm, float speedScaleMm, float ecgLeadSpaceMm, PrintAttributes paper2)
			throws FileNotFoundException, IOException {
		PrintLayout innerLayout = new PrintLayout();
		if (paper2 == null) {
			Paper paper = Paper.PaperSize.A4.paper;
			PageSettings defaultCfg = new PageSettings();
			defaultCfg.heightMm = paper.getOrientedHeight();// mm
			defaultCfg.widthMm = paper.getOrientedWidth();// mm
			defaultCfg.dpiX = outDpi;
			defaultCfg.dpiY = outDpi;
			defaultCfg.marginLeft = 5f;
			defaultCfg.marginTop = 5f;
			defaultCfg.marginRight = 5f;
			defaultCfg.marginBottom = 5f;
			innerLayout.setConfig(defaultCfg);
		}else {
			PageSettings defaultCfg = new PageSettings();
			
			if (paper2 != null) {
				PrintAttributes.MediaSize size = paper2.getMediaSize();
				defaultCfg.widthMm = (int) (size.getWidthMils() / 1000f*25.4f);
				defaultCfg.heightMm = (int) (size.getHeightMils() / 1000f*25.4f);
				PrintAttributes.Margins unprintableMargins = paper2.getMinMargins();

				float leftMargin = unprintableMargins.getLeftMils() / 1000f*25.4f;
				defaultCfg.marginLeft = leftMargin;
				float rightMargin = unprintableMargins.getRightMils() / 1000f*25.4f;
				defaultCfg.marginRight = rightMargin;
				float topMargin = unprintableMargins.getTopMils() / 1000f*25.4f;;
				defaultCfg.marginTop = topMargin;
				float bottomMargin = unprintableMargins.getBottomMils() / 1000f*25.4f;
				defaultCfg.marginBottom = bottomMargin;
			}
			
			PrintAttributes.Resolution res = paper2.getResolution();
			defaultCfg.dpiY = res.getVerticalDpi();
			defaultCfg.dpiX = res.getHorizontalDpi();
			
			innerLayout.setConfig(defaultCfg);
		}
		
		PageSettings printSettings = innerLayout.config;
		printSettings.dpiX = outDpi;
		printSettings.dpiY = outDpi;

		ChartRenderer renderer = new ChartRenderer();
		// The settings argument, not the field, drives the ChartRenderer here.
		renderer.setData(settings, gainScaleMm, speedScaleMm, false);
		renderer.paper.setSize(printSettings.widthMm, printSettings.heightMm);
		renderer.paper.setDpi(printSettings.dpiX, printSettings.dpiY);

		PrintAttributes.Builder builder = new PrintAttributes.Builder();
		// Set all of the print attributes
		builder.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);

		builder.setResolution(new PrintAttributes.Resolution("PDF", "PDF",
				printSettings.dpiX, printSettings.dpiY));
		builder.setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0));

		builder.setMediaSize(new PrintAttributes.MediaSize("size:"
				+ printSettings.widthMm + "*" + printSettings.heightMm + "mm",
				"label",  (int) (printSettings.widthMm / 25.4f * 1000),
				 (int) (printSettings.heightMm / 25.4f * 1000)));// mils

		PrintAttributes printAttributes = builder.build();

		LineStyle lineTime = new LineStyle();
		float pageWMm = innerLayout.plotRect.width() - pageMargin;
		float paperPlotHMm = innerLayout.plotRect.height();
		if (paperPlotHMm < ecgLeadSpaceMm) {
			throw new IllegalArgumentException(
					"rectHeightMm<ecgLeadSpaceMm :(" + paperPlotHMm
							+ "," + ecgLeadSpaceMm + ")");
		}
		int LineRowCount = (int) (paperPlotHMm / ecgLeadSpaceMm);

		int timePerPaper_s = (int) (pageWMm / speedScaleMm);// 每张能够容纳的秒
		// data here is the parameter, which shadows the field, so the caller's page is what gets
		// split and drawn.
		EcgPage splitSamples = data.splitSamples((int) ((float) data.sampleRate
				* timePerPaper_s));
		ArrayList<PrintRow> pages = EcgPage.paginate(splitSamples,
				LineRowCount);

		PrintedPdfDocument document = new PrintedPdfDocument(context,
				printAttributes);
		int j = pages.size();
		for (int i = 0; i < j; i++) {
			PrintRow page = pages.get(i);
			PdfDocument.Page dpage = document.startPage(i);
			Canvas graphics = dpage.getCanvas();
			graphics.drawColor(Color.WHITE);
			// page frame first, then the page content on top of it
			renderer.draw(graphics, innerLayout.buildFrameDrawing());

			RectF rect = innerLayout.plotRect;
			OpList content = buildPageContent(page, innerLayout.plotRect.left, innerLayout.plotRect.top,
					ecgLeadSpaceMm);

			// add ecg timeline
			CurveElement time = new CurveElement();
			time.color = Color.BLACK;
			time.strokeWidth = 3f;
			time.amplitudeScale = 1f;
			float left = rect.left + 10;
			float y = rect.bottom;
			time.originX = left;
			time.originY = y;
			time.timeScale = 1f;
			time.amplitude = rect.width() - pageMargin;
			time.type = 6;
			content.add(time);

			content.add(ElementFactory
					.createText(speedScaleMm + " mm/s" + "   " + gainScaleMm
							+ " mm/mV ", 3f, rect.right, rect.top - 2,
							Paint.Align.RIGHT));

			String timeinfo = "(第 " + (i + 1) + " 页 / 共 " + j + " 页)";
			content.add(ElementFactory.createText(timeinfo, 3f,
					rect.right,
					innerLayout.borderRect.bottom + 3 * 2, Paint.Align.RIGHT));// 3个mm的字符，

			renderer.draw(graphics, content);
			document.finishPage(dpage);
		}
		document.writeTo(stream);
		document.close();
	}

	/**
	 * Lays out every block of a page as consecutive lead rows. i counts rows across all blocks,
	 * and each lead's wave is placed at rectY + (i+1) * lineHeight. With rectY 15 and 20 mm rows,
	 * the first block's leads sit at 35, 55 and so on, and the next block continues one row after
	 * its last lead.
	 */
	private OpList buildPageContent(PrintRow page, float rectX, float rectY, float rectHeightMm) {
		OpList out = new OpList() {
			
		};
		float lineHeight = rectHeightMm;
		float lineStartX = rectX + 10;
		int i = 0;
		ArrayList<EcgPage> pages = page.getPages();
		for (int x = 0; x < pages.size(); x++) {
			EcgPage xpage = pages.get(x);
			// Keeps the block's first row so its start time can be drawn 5 mm below that row's top
			// and 5 mm in from the plot's left edge.
			int pageheader = i;
			ArrayList<Lead> pageLeads = xpage.getLeads();
			for (int j = 0,l = pageLeads.size(); j < l; j++) {
				Lead lead = pageLeads.get(j);
				out.add(ElementFactory.createWave(lead.label,
						lead.samples, lineStartX, rectY + (i + 1) * lineHeight));
				++i;
			}
			// start time of this block, above its first lead
			out.add(ElementFactory.createText(new Date(xpage.startTime).toLocaleString(), 3f,
					rectX + 5,
					rectY + pageheader * lineHeight + 5, Paint.Align.LEFT));
		}
		return out;
	}
}
