/*
 * Opens links: a link on the site's own hosts shows inside the app in PageActivity, any other
 * link goes to the phone's browser. A blank address does nothing.
 */
package com.sysalin.gbsonkale.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.Locale;

public final class NativeRouter {
    private NativeRouter() {}

    public static void open(Activity activity, String url, String title) {
        if (url == null || url.trim().isEmpty()) return;
        if (!isSiteLink(url)) { external(activity, url); return; }
        Intent i = new Intent(activity, PageActivity.class);
        i.putExtra("url", url.trim());
        i.putExtra("title", title == null ? "" : title);
        activity.startActivity(i);
    }

    public static void external(Context context, String url) {
        if (url == null || url.trim().isEmpty()) return;
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
        if (!(context instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { context.startActivity(i); }
        catch (ActivityNotFoundException e) { Toast.makeText(context, "Bağlantıyı açacak uygulama bulunamadı", Toast.LENGTH_SHORT).show(); }
    }

    /** news-app.example, portal.example and service.example, with or without www. */
    static boolean isSiteLink(String url) {
        String host = Uri.parse(url.trim()).getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        if (host.startsWith("www.")) host = host.substring(4);
        return host.equals("news-app.example") || host.equals("portal.example") || host.equals("service.example");
    }
}
