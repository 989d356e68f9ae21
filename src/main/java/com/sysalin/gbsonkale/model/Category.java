/*
 * Immutable news category: the name shown in menus and the slug used in requests; null strings
 * become empty ones.
 */
package com.sysalin.gbsonkale.model;

public class Category {
    public final String name;
    public final String slug;

    public Category(String name, String slug) {
        this.name = name == null ? "" : name;
        this.slug = slug == null ? "" : slug;
    }
}
