/*
 * The one HTTP client of the app. Every call returns the reply body as text, the body of an error
 * status too, because the repositories read the server's {ok:false, message} replies. The system
 * property server.url (for example http://127.0.0.1:8080), when set, replaces the scheme, host and
 * port of every request made here; unset, the code's own addresses stand.
 */
package com.sysalin.gbsonkale.net;

import com.sysalin.gbsonkale.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class Http {
    private Http() {}

    public static String get(String url) throws IOException {
        return send(url, null, "*/*");
    }

    public static String getJson(String url) throws IOException {
        return send(url, null, "application/json");
    }

    /**
     * Sends the form URL-encoded as UTF-8, in the map's order.
     */
    public static String postFormJson(String url, Map<String, String> form) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        return send(url, body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    /**
     * Opens a connection to the address, moved onto server.url when that property is set.
     */
    public static HttpURLConnection open(URL url) throws IOException {
        String server = System.getProperty("server.url", "").trim();
        if (server.endsWith("/")) server = server.substring(0, server.length() - 1);
        URL target = server.isEmpty() ? url : new URL(server + url.getFile());
        return (HttpURLConnection) target.openConnection();
    }

    private static String send(String url, byte[] form, String accept) throws IOException {
        HttpURLConnection c = open(new URL(url));
        try {
            c.setConnectTimeout(Config.CONNECT_TIMEOUT_MS);
            c.setReadTimeout(Config.READ_TIMEOUT_MS);
            c.setRequestProperty("User-Agent", Config.USER_AGENT);
            c.setRequestProperty("Accept", accept);
            if (form != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = c.getOutputStream()) { out.write(form); }
            }
            InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in == null) throw new IOException("HTTP " + c.getResponseCode());
            try (InputStream body = in) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = body.read(chunk)) != -1) buf.write(chunk, 0, n);
                return new String(buf.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            c.disconnect();
        }
    }
}
