package com.calnenex.chart.render;

/**
 * The stroke of a printed line.
 */
public final class LineStyle {
    public float width = 1f;
}
