/*
 * Colours of every screen for the chosen theme: AppPrefs.themeMode is "light", "dark" or "system",
 * the last following the phone's night mode. The brand colours are the same in both themes.
 */
package com.sysalin.gbsonkale.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Window;

import com.sysalin.gbsonkale.R;
import com.sysalin.gbsonkale.prefs.AppPrefs;

public final class ThemeHelper {
    private ThemeHelper() {}

    public static boolean isDark(Context context) {
        String mode = AppPrefs.themeMode(context);
        if ("dark".equals(mode)) return true;
        if ("light".equals(mode)) return false;
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Colours the window background and the status and navigation bars for the current mode.
     */
    public static void applyWindow(Activity activity) {
        Window window = activity.getWindow();
        window.getDecorView().setBackgroundColor(bg(activity));
        window.setStatusBarColor(isDark(activity) ? primary() : activity.getColor(R.color.brand_red_dark));
        window.setNavigationBarColor(primary());
    }

    public static int bg(Context c) { return color(c, R.color.page_dark, R.color.page_light); }
    public static int card(Context c) { return color(c, R.color.card_dark, R.color.card_light); }
    public static int text(Context c) { return color(c, R.color.text_dark, R.color.text_light); }
    public static int muted(Context c) { return color(c, R.color.muted_dark, R.color.muted_light); }
    public static int border(Context c) { return isDark(c) ? Color.rgb(0x33, 0x33, 0x33) : Color.rgb(0xE2, 0xDD, 0xD5); }
    public static int primary() { return 0xFF111111; }
    public static int accent() { return 0xFFD50000; }

    private static int color(Context c, int dark, int light) { return c.getColor(isDark(c) ? dark : light); }
}
