/*
 * Builds a millimetre page layout from a PageSettings and turns it into drawing operations.
 * layoutRects insets an outer border by whatever part of a fixed 10 mm margin (15 mm at the
 * bottom) the device margins do not already cover. It then places a plot rectangle below a 15 mm
 * band, sized to whole 5 mm cells and centred. setConfig stores the settings and recomputes both
 * rectangles, so it must run before buildFrameDrawing. The PrintAttributes conversions translate
 * between millimetres and mils, and fromPrintAttributes ends by calling setConfig.
 */
package com.calnenex.chart.render;

import android.annotation.TargetApi;
import android.graphics.RectF;
import android.os.Build;
import android.print.PrintAttributes;

import com.calnenex.config.PageSettings;
import com.pelveno.export.DrawElement;
import com.pelveno.export.ElementFactory;
import com.pelveno.export.elements.LineElement;
import com.pelveno.export.OpList;

import java.util.ArrayList;

/**
 * 
 * 打印排版算法类.
 * 		用于控制打印paper上矩形框的位置，以及对应的测试数据区。<br/>
 * 
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public final class PrintLayout {

    public PageSettings config = null; // 打印配置
    public RectF borderRect; // 最外层边框矩形
    public RectF plotRect; // 真正的画图区域
	
	private final RectF getBorderRect() {
		return borderRect;
	}
	private final RectF getPlotRect() {
		return plotRect;
	}
	

	public OpList buildFrameDrawing() {
		// Returns null until setConfig has run, since borderRect and plotRect are only computed
		// there.
		if (config == null) {
			return null;
		}

        OpList l = new OpList() {
        };

        // Copies of the rectangles are passed, so the elements never share the layout's own RectF
        // instances.
        addLinesTo(makeBorderLines(new RectF(borderRect)), l);
        l.add(ElementFactory.createClip(new RectF(plotRect)));
        return l;
	}
	

	/**
	 * 计算内框和数据区的物理矩形
	 */
    private void layoutRects() {

        // 确定打印mediaSize
		float mediaWidthMM = config.widthMm;
		float mediaHeightMM = config.heightMm;
		
		// 打印四周的区域
		float margin = 10; 
		// Only the shortfall against 10 mm is added, e.g. marginTop 4 gives 6, while marginTop 12
		// gives 0.
		float margin_top = margin <= config.marginTop ? 0 : margin - config.marginTop;
		float margin_left = margin <= config.marginLeft ? 0 : margin - config.marginLeft;
		float margin_right = margin <= config.marginRight ? 0 : margin - config.marginRight;
		float margin_bottom = 15 <= config.marginBottom ? 0 : 15 - config.marginBottom;

        // 计算边框矩形
		float dl = margin_left;
		float dt = margin_top;
		float bw = mediaWidthMM - margin_left - margin_right;
		float bh = mediaHeightMM - margin_top - margin_bottom;
        borderRect = new RectF(dl, dt, dl + bw, dt + bh);

        // 计算数据区矩形
		RectF dataRegion = new RectF();
		dataRegion.left = dl;
		// The data region starts 15 mm below the border top and shares the border's left, right
		// and bottom edges.
		dataRegion.top = dt + 15;
		dataRegion.right = dl + bw;
		dataRegion.bottom = dt + bh;
		float width = dataRegion.right - dataRegion.left;
		float height = dataRegion.bottom - dataRegion.top;
        
		// One cell is dropped after truncation, so some slack always remains, e.g. width 187 gives
		// 37 - 1 = 36 cells, i.e. 180 mm, with remX 7.
		int xLen = (int) (width / 5) - 1;
		int yLen = (int) (height / 5) - 1;

		float orgIntWidth = xLen * 5;
		float orgIntHeight = yLen * 5;

		float remX = width - orgIntWidth;
		float remY = height - orgIntHeight;

		// Half the leftover goes on each side, so with remX 7 the plot starts 3.5 mm right of the
		// border.
		float l = dl + (remX / 2.0f);
		float t = dt + 15 + (remY / 2.0f);

		float w = orgIntWidth;
		float h = orgIntHeight;
		plotRect = new RectF(l, t, l + w, t + h);
	}

	private void drawPlot(OpList l) {
		l.add(ElementFactory.createClip(new RectF(plotRect)));
	}

	private void drawBorder(OpList l) {
        addLinesTo(makeBorderLines(new RectF(borderRect)), l);
	}

    /**
     * Appends the elements to l in list order.
     */
    public static void addLinesTo(ArrayList<DrawElement> lines, OpList l) {
        for (DrawElement line : lines) {
            l.add(line);
        }
    }
	/**
	 * 生成矩形框的四条线段
	 */
	private static ArrayList<DrawElement> makeBorderLines(RectF r) {
		float borderWidth = 1;
		
		float l = r.left;
		float t = r.top;
		float r_ = r.right;
		float b = r.bottom;

		// Lines are produced in the order left, right, top, bottom, each with width 1.
		LineElement leftLine = ElementFactory.createLine(borderWidth, 0, l, t, l, b);
		LineElement rightLine = ElementFactory.createLine(borderWidth, 0, r_, t, r_, b);
		LineElement topLine = ElementFactory.createLine(borderWidth, 0, l, t, r_, t);
		LineElement bottomLine = ElementFactory.createLine(borderWidth, 0, l, b, r_, b);
		
		ArrayList<DrawElement> lines = new ArrayList<DrawElement>(); 
		lines.add(leftLine);
		lines.add(rightLine);
		lines.add(topLine);
		lines.add(bottomLine);
		
		return lines;
	}
	private PageSettings getConfig() {
		return config;
	}
	/**
	 * layoutRects reads config fields directly, so a null argument here fails instead of clearing
	 * the layout.
	 */
	public final void setConfig(PageSettings config) {
		this.config = config;
		layoutRects();
	}

    private PrintAttributes toPrintAttributes() {
        PrintAttributes.Builder builder = new PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);
		
		PrintAttributes.MediaSize mediaSize = null;
        PageSettings pageSettings = this.getConfig();
		int widthMm = pageSettings.widthMm;
		int heightMm = pageSettings.heightMm;
        mediaSize = new PrintAttributes.MediaSize("size:" + widthMm + "*" + heightMm + "mm",
                "label", (int) (widthMm / 25.4f * 1000), (int) (heightMm / 25.4f * 1000));
		builder.setMediaSize(mediaSize);

        PrintAttributes.Resolution dpi = new PrintAttributes.Resolution("PDF", "PDF",
                pageSettings.dpiX, pageSettings.dpiY);
		builder.setResolution(dpi);
		
		// Zero minimum margins are requested; layoutRects adds its own 10 and 15 mm margins.
		PrintAttributes.Margins m = new PrintAttributes.Margins(0, 0, 0, 0);
		builder.setMinMargins(m);
		
		PrintAttributes printAttrs = builder.build();
		return printAttrs;
	}

    private void fromPrintAttributes(PrintAttributes printAttrs) {
        PageSettings pageSettings = new PageSettings();
		// With null attributes, a default PageSettings is still applied through setConfig.
		if (printAttrs != null) {
			PrintAttributes.MediaSize mediaSizeProxy = printAttrs.getMediaSize();
            // The reverse conversion truncates again, so 8267 mils becomes 209 mm, not 210.
            float mediaWidthMM = (int) (mediaSizeProxy.getWidthMils() / 1000f * 25.4f);
            float mediaHeightMM = (int) ((mediaSizeProxy.getHeightMils() / 1000f * 25.4f));

            pageSettings.widthMm = (int) mediaWidthMM;
            pageSettings.heightMm = (int) mediaHeightMM;

			PrintAttributes.Margins m = printAttrs.getMinMargins();
			// Margins stay fractional millimetres, matching the float subtraction in layoutRects.
			pageSettings.marginLeft = m.getLeftMils() / 1000f * 25.4f;
			pageSettings.marginRight = m.getRightMils() / 1000f * 25.4f;
			pageSettings.marginTop = m.getTopMils() / 1000f * 25.4f;
			pageSettings.marginBottom = m.getBottomMils() / 1000f * 25.4f;
			
			PrintAttributes.Resolution pagRes = printAttrs.getResolution();
            pageSettings.dpiY = pagRes.getVerticalDpi();
            pageSettings.dpiX = pagRes.getHorizontalDpi();
		}
        setConfig(pageSettings);
	}
}
