/*
 * One author: a header with the image, name and subtitle from the extras, then the author's
 * articles from NewsRepository.fetchAuthorNews in a NewsAdapter list. Tapping an article opens
 * DetailActivity; no articles show an empty note, a failed fetch an error note.
 */
package com.sysalin.gbsonkale.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sysalin.gbsonkale.R;
import com.sysalin.gbsonkale.model.NewsItem;
import com.sysalin.gbsonkale.net.NewsRepository;
import com.sysalin.gbsonkale.util.ImageLoader;
import com.sysalin.gbsonkale.util.ThemeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AuthorActivity extends Activity {
    /**
     * One worker thread for the single fetch; onDestroy shuts it down with shutdownNow.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The list NewsAdapter reads; load replaces its contents only on the UI thread and then
     * notifies the adapter.
     */
    private final List<NewsItem> items = new ArrayList<>();
    private ProgressBar progress;
    private ListView list;
    private NewsAdapter adapter;
    /** Shown below the header when the list has nothing to show. */
    private TextView note;

    /**
     * buildUi must run before load, because load's callback touches progress, items, adapter and
     * note.
     */
    @Override protected void onCreate(Bundle b) { super.onCreate(b); ThemeHelper.applyWindow(this); buildUi(); load(); }

    private void buildUi() {
        // Missing extras become empty strings, so the code below needs no null checks.
        Intent in = getIntent(); String name = safe(in.getStringExtra("name")), image = safe(in.getStringExtra("image")), subtitle = safe(in.getStringExtra("subtitle"));
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(ThemeHelper.bg(this));
        root.addView(topBar(name), new LinearLayout.LayoutParams(-1, dp(72)));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); root.addView(progress, new LinearLayout.LayoutParams(-1, dp(3)));
        // The header scrolls with the list as its header view, so list positions start after it.
        LinearLayout header = new LinearLayout(this); header.setOrientation(LinearLayout.VERTICAL); header.setPadding(dp(12), dp(14), dp(12), dp(6));
        LinearLayout card = new LinearLayout(this); card.setGravity(Gravity.CENTER_VERTICAL); card.setPadding(dp(12), dp(12), dp(12), dp(12)); card.setBackground(roundBg(ThemeHelper.card(this), 12, ThemeHelper.border(this)));
        // The logo is set first, so the view has an image before ImageLoader.into is handed the
        // author image URL.
        ImageView im = new ImageView(this); im.setScaleType(ImageView.ScaleType.CENTER_CROP); im.setImageResource(R.drawable.logo_gb); ImageLoader.into(image, im); card.addView(im, new LinearLayout.LayoutParams(dp(84), dp(84)));
        // toUpperCase() follows the device's default locale, so on a Turkish locale "i" becomes
        // "İ".
        LinearLayout tx = new LinearLayout(this); tx.setOrientation(LinearLayout.VERTICAL); tx.setPadding(dp(14), 0, 0, 0); tx.addView(text(name.toUpperCase(), 18, true, ThemeHelper.accent()));
        // The subtitle row is added only when the extra is not empty.
        if (!subtitle.isEmpty()) { TextView s = text(subtitle, 14, false, ThemeHelper.text(this)); s.setPadding(0, dp(5), 0, 0); tx.addView(s); }
        card.addView(tx, new LinearLayout.LayoutParams(0, -2, 1)); header.addView(card);
        // The note lives inside the header, so it scrolls with it and stands where list rows would
        // otherwise appear.
        note = text("", 16, false, ThemeHelper.muted(this)); note.setGravity(Gravity.CENTER); note.setPadding(dp(16), dp(40), dp(16), dp(40)); note.setVisibility(View.GONE); header.addView(note);
        // With isSelectable false the header ignores taps, so the item listener fires only for
        // article rows.
        list = new ListView(this); list.setDividerHeight(0); list.setBackgroundColor(ThemeHelper.bg(this)); list.addHeaderView(header, null, false);
        adapter = new NewsAdapter(this, items, false); list.setAdapter(adapter);
        // pos counts the header, and getItemAtPosition goes through the header-aware adapter: pos
        // 1 yields items.get(0), not items.get(1).
        list.setOnItemClickListener((p, v, pos, id) -> openDetail((NewsItem) p.getItemAtPosition(pos)));
        // Weight 1 with zero height gives the list all the height left below the top bar and the
        // progress line.
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root);
    }

    private View topBar(String name) {
        FrameLayout bar = new FrameLayout(this); bar.setBackgroundColor(ThemeHelper.card(this)); bar.setElevation(dp(4));
        ImageButton back = new ImageButton(this); back.setImageResource(R.drawable.ic_back); back.setColorFilter(ThemeHelper.text(this)); back.setBackground(circleBg(ThemeHelper.border(this))); back.setPadding(dp(13), dp(13), dp(13), dp(13)); back.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER_VERTICAL | Gravity.START); bp.leftMargin = dp(12); bar.addView(back, bp);
        // An empty name shows "YAZAR"; single-line keeps a long name from growing the 72dp bar.
        TextView title = text(name.isEmpty() ? "YAZAR" : name.toUpperCase(), 16, true, ThemeHelper.text(this)); title.setGravity(Gravity.CENTER); title.setSingleLine(true);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-1, -1); tp.setMargins(dp(70), 0, dp(70), 0); bar.addView(title, tp);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.logo_gb); logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE); FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER_VERTICAL | Gravity.END); lp.rightMargin = dp(12); bar.addView(logo, lp);
        return bar;
    }

    private void load() {
        // A missing url extra still sends a request, with an empty author parameter.
        String url = safe(getIntent().getStringExtra("url"));
        executor.execute(() -> {
            // Both outcomes hide the progress line; the list is cleared before it is refilled, and
            // an empty result shows the empty note.
            try { List<NewsItem> result = NewsRepository.fetchAuthorNews(url); runOnUiThread(() -> { progress.setVisibility(View.GONE); items.clear(); items.addAll(result); adapter.notifyDataSetChanged(); if (result.isEmpty()) showNote("Bu yazara ait yazı bulunamadı"); }); }
            catch (Exception e) { runOnUiThread(() -> { progress.setVisibility(View.GONE); showNote("Yazılar alınamadı"); }); }
        });
    }

    /**
     * Nothing in this class hides the note again; load runs only once, from onCreate.
     */
    private void showNote(String s) { note.setText(s); note.setVisibility(View.VISIBLE); }

    /** The same extras as MainActivity.openDetail. */
    private void openDetail(NewsItem n) { Intent i = new Intent(this, DetailActivity.class); i.putExtra("url", n.url); i.putExtra("title", n.title); i.putExtra("image", n.imageUrl); i.putExtra("category", n.category); i.putExtra("summary", n.summary); i.putExtra("categorySlug", n.categorySlug); i.putExtra("published", n.publishedAt); startActivity(i); }

    private TextView text(String s, float sp, boolean bold, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t; }
    private GradientDrawable roundBg(int color, int dp, int stroke) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(dp)); if (stroke != 0) d.setStroke(dp(1), stroke); return d; }
    private GradientDrawable circleBg(int color) { GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.OVAL); d.setColor(color); return d; }
    /**
     * Converts dp to pixels with rounding: 48 at density 2.75 gives 132.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Turns a null extra into an empty string.
     */
    private String safe(String s) { return s == null ? "" : s; }
    @Override protected void onDestroy() { executor.shutdownNow(); super.onDestroy(); }
}
