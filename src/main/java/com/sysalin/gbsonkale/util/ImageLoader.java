/*
 * Loads remote images into ImageViews: the download and decode run on a small worker pool, the
 * bitmap is set on the main thread only if the view still asks for that url (list rows are
 * reused), decoded bitmaps stay in a small memory cache, and a failure leaves the view as it was.
 */
package com.sysalin.gbsonkale.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.sysalin.gbsonkale.Config;
import com.sysalin.gbsonkale.net.Http;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageLoader {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Up to 4 MiB of decoded bitmaps, counted by their byte size. */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /** The url each view asked for last; read and written on the main thread only. */
    private static final Map<ImageView, String> WANTED = new WeakHashMap<>();

    private ImageLoader() {}

    public static void into(String url, ImageView view) {
        if (view == null) return;
        // A blank url still replaces what the view asked for, so a reused row's earlier load can't land.
        if (url == null || url.trim().isEmpty()) { WANTED.remove(view); return; }
        WANTED.put(view, url);
        Bitmap cached = CACHE.get(url);
        if (cached != null) { view.setImageBitmap(cached); return; }
        EXECUTOR.execute(() -> {
            Bitmap bitmap = download(url);
            if (bitmap == null) return;
            CACHE.put(url, bitmap);
            MAIN.post(() -> { if (url.equals(WANTED.get(view))) view.setImageBitmap(bitmap); });
        });
    }

    private static Bitmap download(String url) {
        try {
            HttpURLConnection c = Http.open(new URL(url));
            try {
                c.setConnectTimeout(Config.CONNECT_TIMEOUT_MS);
                c.setReadTimeout(Config.READ_TIMEOUT_MS);
                c.setRequestProperty("User-Agent", Config.USER_AGENT);
                if (c.getResponseCode() != 200) return null;
                try (InputStream in = c.getInputStream()) { return BitmapFactory.decodeStream(in); }
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
