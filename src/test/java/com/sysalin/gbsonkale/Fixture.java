package com.sysalin.gbsonkale;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Base of the Robolectric tests: one small fixture server for the whole run (server.url points the
 * app at it), replies set per test by resource name, every request recorded, and the host's part
 * that the phone would do (FirebaseInitProvider) done before each test; also the view helpers the
 * screen tests share.
 */
public abstract class Fixture {
    /** One request as the server saw it: path, query and form parameters together in params. */
    public static final class Req {
        public final String method, path;
        public final Map<String, String> params;
        Req(String method, String path, Map<String, String> params) { this.method = method; this.path = path; this.params = params; }
        public String get(String key) { return params.getOrDefault(key, ""); }
    }

    /** A reply: status and body. */
    public static final class Reply {
        final int status; final byte[] body;
        public Reply(int status, byte[] body) { this.status = status; this.body = body; }
    }

    private static HttpServer server;
    private static final Map<String, Function<Req, Reply>> ROUTES = new ConcurrentHashMap<>();
    protected static final List<Req> REQUESTS = new CopyOnWriteArrayList<>();

    @Before
    public void startFixture() throws Exception {
        synchronized (Fixture.class) {
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.createContext("/", ex -> {
                    byte[] in = readAll(ex.getRequestBody());
                    Map<String, String> params = new ConcurrentHashMap<>();
                    parse(ex.getRequestURI().getRawQuery(), params);
                    parse(new String(in, StandardCharsets.UTF_8), params);
                    Req req = new Req(ex.getRequestMethod(), ex.getRequestURI().getPath(), params);
                    REQUESTS.add(req);
                    Function<Req, Reply> route = ROUTES.get(key(req));
                    if (route == null) route = ROUTES.get(req.get("resource"));
                    if (route == null) route = ROUTES.get(req.path);
                    Reply r = route != null ? route.apply(req) : new Reply(404, "{\"ok\":false,\"message\":\"Bulunamadı\"}".getBytes(StandardCharsets.UTF_8));
                    ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
                    try (OutputStream out = ex.getResponseBody()) { out.write(r.body); }
                });
                server.start();
            }
        }
        ROUTES.clear();
        REQUESTS.clear();
        System.setProperty("server.url", "http://127.0.0.1:" + server.getAddress().getPort());
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.sysalin.gbsonkale.firebaseinitprovider");
    }

    /** Replies with this JSON text to a resource ("news"), a resource and action ("member_auth&action=login") or a path. */
    protected static void on(String key, String json) { on(key, r -> json); }

    protected static void on(String key, Function<Req, String> json) {
        ROUTES.put(key, r -> new Reply(200, json.apply(r).getBytes(StandardCharsets.UTF_8)));
    }

    protected static void onReply(String key, Function<Req, Reply> reply) { ROUTES.put(key, reply); }

    /** The requests made to one resource (or resource and action), oldest first. */
    protected static List<Req> requests(String key) {
        List<Req> out = new CopyOnWriteArrayList<>();
        for (Req r : REQUESTS) if (key.equals(key(r)) || key.equals(r.get("resource")) || key.equals(r.path)) out.add(r);
        return out;
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    protected static Application ctx() { return RuntimeEnvironment.getApplication(); }

    protected static void grantNotifications() { shadowOf(ctx()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); }

    /** The root and every view below it, each parent before its children. */
    protected static List<View> views(View root) {
        List<View> out = new ArrayList<>(List.of(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    /** The texts of the activity's TextViews in tree order, each followed by '|'. */
    protected static String texts(Activity a) {
        StringBuilder sb = new StringBuilder();
        for (View v : views(a.getWindow().getDecorView())) if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        return sb.toString();
    }

    /** The activity's views showing exactly this text (a TextView's text or hint, another view's content description), in tree order. */
    protected static List<View> all(Activity a, String text) {
        List<View> out = new ArrayList<>();
        for (View v : views(a.getWindow().getDecorView()))
            if (v instanceof TextView ? text.contentEquals(((TextView) v).getText()) || text.equals(String.valueOf(((TextView) v).getHint()))
                    : text.equals(String.valueOf(v.getContentDescription()))) out.add(v);
        return out;
    }

    /** The first of all(a, text), or null. */
    protected static View find(Activity a, String text) { List<View> l = all(a, text); return l.isEmpty() ? null : l.get(0); }

    /** The activity's first view of this type, or null. */
    protected static <T> T first(Activity a, Class<T> type) {
        for (View v : views(a.getWindow().getDecorView())) if (type.isInstance(v)) return type.cast(v);
        return null;
    }

    private static String key(Req r) {
        String action = r.get("action");
        return action.isEmpty() ? r.get("resource") : r.get("resource") + "&action=" + action;
    }

    private static void parse(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
