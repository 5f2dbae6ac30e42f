package com.pelveno.export;

/**
 * The patient block printed at the top of a report.
 */
public final class PageOptions {
    public String title;
    public String id;
    public String name;
    public String gender;
    public String age;
    public String heartRate;
}
