/*
 * Immutable alert record built by AppAlertRepository.parse; the constructor turns each null string
 * into an empty one, except priority, which falls back to "normal", so readers need no null
 * checks.
 */
package com.sysalin.gbsonkale.model;

public class AppAlert {
    public final long id;
    public final String title;
    public final String message;
    public final String targetUrl;
    public final String priority;
    public final String createdAt;

    public AppAlert(long id, String title, String message, String targetUrl, String priority, String createdAt) {
        this.id = id;
        this.title = title == null ? "" : title;
        this.message = message == null ? "" : message;
        this.targetUrl = targetUrl == null ? "" : targetUrl;
        this.priority = priority == null ? "normal" : priority;
        this.createdAt = createdAt == null ? "" : createdAt;
    }
}
