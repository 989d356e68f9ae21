/*
 * Immutable author entry holding name, title, image, link and date as strings; the constructor
 * turns each null argument into an empty string, so fields can be read without null checks.
 */
package com.sysalin.gbsonkale.model;

public class AuthorItem {
    public final String name;
    public final String title;
    public final String imageUrl;
    public final String url;
    public final String date;

    public AuthorItem(String name, String title, String imageUrl, String url, String date) {
        this.name = name == null ? "" : name;
        this.title = title == null ? "" : title;
        this.imageUrl = imageUrl == null ? "" : imageUrl;
        this.url = url == null ? "" : url;
        this.date = date == null ? "" : date;
    }
}
