package com.calnenex.config;

/**
 * A print page: size and margins in millimetres, resolution in dots per inch.
 */
public final class PageSettings {
    public int widthMm;
    public int heightMm;
    public float marginLeft;
    public float marginTop;
    public float marginRight;
    public float marginBottom;
    public int dpiX;
    public int dpiY;
}
