/*
 * Immutable news article record with three constructors that all chain into the nine-argument one.
 * Only that one assigns fields, and it turns each null string into an empty one.
 */
package com.sysalin.gbsonkale.model;

public class NewsItem {
    public final String title;
    public final String summary;
    public final String category;
    public final String categorySlug;
    public final String imageUrl;
    public final String fallbackImageUrl;
    public final String url;
    public final String publishedAt;
    public final boolean breaking;

    /**
     * Short form for items with no category slug, fallback image or publish date: those fields
     * become empty, and breaking is false.
     */
    public NewsItem(String title, String summary, String category, String imageUrl, String url) {
        this(title, summary, category, "", imageUrl, "", url, "", false);
    }

    /**
     * Same as the full form, with fallbackImageUrl left empty.
     */
    public NewsItem(String title, String summary, String category, String categorySlug, String imageUrl, String url, String publishedAt, boolean breaking) {
        this(title, summary, category, categorySlug, imageUrl, "", url, publishedAt, breaking);
    }

    /**
     * fallbackImageUrl is a second image address kept next to imageUrl; like every other string
     * here, it is stored as empty rather than null, so an isEmpty() test tells whether one was
     * given.
     */
    public NewsItem(String title, String summary, String category, String categorySlug, String imageUrl, String fallbackImageUrl, String url, String publishedAt, boolean breaking) {
        this.title = title == null ? "" : title;
        this.summary = summary == null ? "" : summary;
        this.category = category == null ? "" : category;
        this.categorySlug = categorySlug == null ? "" : categorySlug;
        this.imageUrl = imageUrl == null ? "" : imageUrl;
        this.fallbackImageUrl = fallbackImageUrl == null ? "" : fallbackImageUrl;
        this.url = url == null ? "" : url;
        this.publishedAt = publishedAt == null ? "" : publishedAt;
        this.breaking = breaking;
    }
}
