/*
 * Immutable result of a beta update check, filled by BetaUpdateRepository.check from the server's
 * beta_update object, or made by none() when nothing is offered.
 */
package com.sysalin.gbsonkale.model;

public final class BetaUpdate {
    public final boolean available;
    public final long releaseId;
    public final int versionCode;
    public final String versionName;
    public final String title;
    public final String notes;
    public final String apkUrl;
    public final String sha256;
    public final long apkSize;

    public BetaUpdate(boolean available, long releaseId, int versionCode, String versionName,
                      String title, String notes, String apkUrl, String sha256, long apkSize) {
        this.available = available;
        this.releaseId = releaseId;
        this.versionCode = versionCode;
        this.versionName = versionName == null ? "" : versionName.trim();
        // A null or blank title becomes a fixed Turkish default; the other strings are trimmed,
        // and sha256 is lowercased so a hex digest compares equal whatever its case.
        this.title = (title == null || title.trim().isEmpty()) ? "Yeni beta sürüm hazır" : title.trim();
        this.notes = notes == null ? "" : notes.trim();
        this.apkUrl = apkUrl == null ? "" : apkUrl.trim();
        this.sha256 = sha256 == null ? "" : sha256.trim().toLowerCase();
        // Negative sizes clamp to zero.
        this.apkSize = Math.max(0L, apkSize);
    }

    /**
     * Has available false and every other field zero or empty, so callers test available before
     * reading the rest.
     */
    public static BetaUpdate none() {
        return new BetaUpdate(false, 0L, 0, "", "", "", "", "", 0L);
    }
}
