package com.pelveno.export;

/**
 * Holds four header label lines.
 */
public final class HeaderInfo {
    public String headerLine1;
    public String headerLine2;
    public String headerLine3;
    public String headerLine4;

    /**
     * Constructs a HeaderInfo with all four lines set to empty strings.
     */
    public HeaderInfo() {
        // Lines start as empty strings, not null; the public fields can still be set to null
        // later.
        this.headerLine1 = "";
        this.headerLine2 = "";
        this.headerLine3 = "";
        this.headerLine4 = "";
    }
}
