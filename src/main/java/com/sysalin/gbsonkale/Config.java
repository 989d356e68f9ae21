/*
 * Holds app-wide constants: the server base URL and user agent, each periodic job's interval
 * paired with its job ID, and the network connect and read timeouts in milliseconds.
 */
package com.sysalin.gbsonkale;

public final class Config {
    private Config() {}

    public static final String BASE_URL = "https://news-app.example";
    public static final String USER_AGENT = "GBSonKaleAndroid/1.3.6 (+https://news-app.example)";

    /**
     * 15 × 60 × 1000 = 900,000 ms, or fifteen minutes; the L suffixes keep the product in long
     * arithmetic.
     */
    public static final long JOB_INTERVAL_MS = 15L * 60L * 1000L;
    public static final int JOB_ID = 76351;

    public static final long CHAT_JOB_INTERVAL_MS = 60L * 1000L;
    public static final int CHAT_JOB_ID = 76371;

    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, six hours.
     */
    public static final long DEVICE_SYNC_INTERVAL_MS = 6L * 60L * 60L * 1000L;
    public static final int DEVICE_SYNC_JOB_ID = 76391;

    public static final long BETA_UPDATE_INTERVAL_MS = 6L * 60L * 60L * 1000L;
    public static final int BETA_UPDATE_JOB_ID = 76411;

    public static final int CONNECT_TIMEOUT_MS = 15000;
    public static final int READ_TIMEOUT_MS = 20000;
}
