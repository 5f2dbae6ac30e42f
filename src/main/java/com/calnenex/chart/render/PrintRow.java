package com.calnenex.chart.render;

import java.util.ArrayList;

/**
 * One printed page: the time blocks on it, top to bottom.
 */
public final class PrintRow {
    private final ArrayList<EcgPage> pages = new ArrayList<EcgPage>();

    public ArrayList<EcgPage> getPages() {
        return pages;
    }
}
