package com.sysalin.gbsonkale.ui;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sysalin.gbsonkale.Fixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest extends Fixture {
    @Test
    public void homeShowsHeadlines() throws Exception {
        on("categories", "[{\"name\":\"Gündem\",\"slug\":\"gundem\"}]");
        on("modules", "[]");
        on("news", r -> r.get("headlines").equals("1")
                ? "[{\"title\":\"Manşet bir\",\"url\":\"https://news-app.example/h1\"}]"
                : "[{\"title\":\"Haber bir\",\"url\":\"https://news-app.example/n1\",\"published_at\":\"2026-01-01 10:00:00\"}]");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> texts(a.getWindow().getDecorView()).contains("Manşet bir"));
        System.out.println(texts(a.getWindow().getDecorView()));
    }

    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
