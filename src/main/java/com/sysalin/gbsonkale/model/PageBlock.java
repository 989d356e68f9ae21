/*
 * One block of a page body, tagged by type as HEADING, TEXT or BUTTON; null text or url becomes an
 * empty string.
 */
package com.sysalin.gbsonkale.model;

public class PageBlock {
    public static final int HEADING = 1;
    public static final int TEXT = 2;
    public static final int BUTTON = 3;

    public final int type;
    public final String text;
    public final String url;

    public PageBlock(int type, String text, String url) {
        this.type = type;
        this.text = text == null ? "" : text;
        this.url = url == null ? "" : url;
    }
}
