/*
 * Immutable video entry holding a title, a thumbnail, a video address and a page address, each
 * stored as an empty string when passed null.
 */
package com.sysalin.gbsonkale.model;

public class VideoItem {
    public final String title;
    public final String thumbnailUrl;
    public final String videoUrl;
    public final String pageUrl;

    public VideoItem(String title, String thumbnailUrl, String videoUrl, String pageUrl) {
        this.title = title == null ? "" : title;
        this.thumbnailUrl = thumbnailUrl == null ? "" : thumbnailUrl;
        this.videoUrl = videoUrl == null ? "" : videoUrl;
        this.pageUrl = pageUrl == null ? "" : pageUrl;
    }
}
