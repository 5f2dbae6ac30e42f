package com.calnenex.chart.render;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A time block of leads starting at startTime; split into rows of whole seconds, it holds those
 * rows as its children.
 */
public final class EcgPage {
    public long startTime;
    public int sampleRate;
    public int startIndex;
    public int baseline;
    private final ArrayList<Lead> leads = new ArrayList<Lead>();
    private final ArrayList<EcgPage> children = new ArrayList<EcgPage>();

    public void addLead(Lead lead) {
        leads.add(lead);
    }

    public ArrayList<Lead> getLeads() {
        return leads;
    }

    /**
     * Cuts every lead into blocks of samplesPerRow samples (the last may be shorter).
     */
    public EcgPage splitSamples(int samplesPerRow) {
        EcgPage split = new EcgPage();
        split.startTime = startTime;
        split.sampleRate = sampleRate;
        split.baseline = baseline;
        int length = leads.isEmpty() ? 0 : leads.get(0).samples.length;
        for (int from = 0; from < length; from += samplesPerRow) {
            EcgPage row = new EcgPage();
            row.startIndex = startIndex + from;
            row.startTime = startTime + (long) from * 1000 / sampleRate;
            row.sampleRate = sampleRate;
            row.baseline = baseline;
            for (Lead lead : leads) {
                Lead part = new Lead();
                part.setLabel(lead.label);
                part.setSamples(Arrays.copyOfRange(lead.samples, from, Math.min(length, from + samplesPerRow)));
                row.addLead(part);
            }
            split.children.add(row);
        }
        return split;
    }

    /**
     * Packs the blocks of a split page onto pages of at most rowsPerPage lead rows; a block is
     * never cut across pages.
     */
    public static ArrayList<PrintRow> paginate(EcgPage split, int rowsPerPage) {
        ArrayList<PrintRow> pages = new ArrayList<PrintRow>();
        PrintRow page = null;
        int rows = 0;
        for (EcgPage block : split.children) {
            int blockRows = block.leads.size();
            if (page == null || rows + blockRows > rowsPerPage) {
                page = new PrintRow();
                pages.add(page);
                rows = 0;
            }
            page.getPages().add(block);
            rows += blockRows;
        }
        return pages;
    }
}
