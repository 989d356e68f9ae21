/*
 * Immutable member notification whose constructor fills nulls: type and title get fixed Turkish
 * words, the other strings become empty, while id and the read flag are kept as given.
 */
package com.sysalin.gbsonkale.model;

public final class MemberNotification {
    public final long id;
    public final String type;
    public final String title;
    public final String message;
    public final String url;
    public final boolean read;
    public final String createdAt;

    public MemberNotification(long id, String type, String title, String message, String url, boolean read, String createdAt) {
        this.id = id;
        this.type = type == null ? "bildirim" : type;
        this.title = title == null ? "Bildirim" : title;
        this.message = message == null ? "" : message;
        this.url = url == null ? "" : url;
        this.read = read;
        this.createdAt = createdAt == null ? "" : createdAt;
    }
}
