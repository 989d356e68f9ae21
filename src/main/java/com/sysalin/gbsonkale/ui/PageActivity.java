/*
 * Shows one content page. onCreate reads the "url" and "title" extras and builds a fixed shell: a
 * top bar, an indeterminate progress strip and a scrolling column. load then fetches the page on a
 * background thread and passes the result back to the UI thread for render. render replaces the
 * column's contents with a coloured hero header and cards built from the page blocks; a missing
 * address or a failed fetch shows a single info card instead. Button blocks open their target
 * through NativeRouter, and the worker thread is shut down when the activity is destroyed.
 */
package com.sysalin.gbsonkale.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sysalin.gbsonkale.R;
import com.sysalin.gbsonkale.model.PageBlock;
import com.sysalin.gbsonkale.net.NewsRepository;
import com.sysalin.gbsonkale.util.ThemeHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PageActivity extends Activity {
    /**
     * A single worker, so fetches run one at a time; it is owned by this activity and shut down in
     * onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ProgressBar progress;
    private TextView barTitle;
    private LinearLayout content;
    /**
     * Never null, because safe() turns a missing extra into an empty string; load treats an empty
     * address as "nothing to show".
     */
    private String url = "";
    private String requestedTitle = "";

    /**
     * The order matters: the extras must be read before buildUi, because topBar uses
     * requestedTitle, and buildUi must run before load, because load touches progress and content.
     */
    @Override protected void onCreate(Bundle b) { super.onCreate(b); ThemeHelper.applyWindow(this); url = safe(getIntent().getStringExtra("url")); requestedTitle = safe(getIntent().getStringExtra("title")); buildUi(); load(); }

    private void buildUi() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(ThemeHelper.bg(this));
        root.addView(topBar(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(72)));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); root.addView(progress, new LinearLayout.LayoutParams(-1, dp(3)));
        // A height of 0 with weight 1 makes the scroll view take whatever height is left below the
        // 72dp bar and the 3dp strip; -1 is MATCH_PARENT.
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(14), dp(14), dp(14), dp(28)); sv.addView(content); root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root);
    }

    private View topBar() {
        FrameLayout bar = new FrameLayout(this); bar.setBackgroundColor(ThemeHelper.card(this)); bar.setElevation(dp(4));
        ImageButton back = new ImageButton(this); back.setImageResource(R.drawable.ic_back); back.setColorFilter(ThemeHelper.text(this)); back.setBackground(circleBg(ThemeHelper.border(this))); back.setPadding(dp(13), dp(13), dp(13), dp(13)); back.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER_VERTICAL | Gravity.START); bp.leftMargin = dp(12); bar.addView(back, bp);
        // This is only the first title; render overwrites it once the page arrives.
        barTitle = text(requestedTitle.isEmpty() ? "GB SON KALE" : requestedTitle.toUpperCase(), 16, true, ThemeHelper.text(this)); barTitle.setGravity(Gravity.CENTER);
        // The 70dp side margins keep the centred title clear of the 48dp button and the 48dp logo,
        // each of which sits 12dp from its edge (60dp in total).
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-1, -1); tp.setMargins(dp(70), 0, dp(70), 0); bar.addView(barTitle, tp);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.logo_gb); logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE); FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER_VERTICAL | Gravity.END); lp.rightMargin = dp(12); bar.addView(logo, lp);
        return bar;
    }

    private void load() {
        // With no address nothing is queued, so the progress strip is hidden here directly.
        if (url.isEmpty()) { progress.setVisibility(View.GONE); addInfoCard("İçerik bulunamadı", "İçerik adresi bulunamadı."); return; }
        executor.execute(() -> {
            // Views are touched only on the UI thread. Any exception from fetchPage, such as a
            // network failure, clears partial content and shows the retry message instead.
            try { NewsRepository.PageData page = NewsRepository.fetchPage(url); runOnUiThread(() -> render(page)); }
            catch (Exception ex) { runOnUiThread(() -> { progress.setVisibility(View.GONE); content.removeAllViews(); addInfoCard("İçerik alınamadı", "İnternet bağlantısını kontrol edip tekrar deneyin."); }); }
        });
    }

    private void render(NewsRepository.PageData page) {
        progress.setVisibility(View.GONE); content.removeAllViews();
        // The page's own title wins, then the title passed by the caller, then the fixed app name.
        // For example, an empty page title with a requested title of "Fikstür" gives "Fikstür",
        // shown in upper case in the bar.
        String title = page.title.isEmpty() ? requestedTitle : page.title; if (title.isEmpty()) title = "GB Son Kale";
        barTitle.setText(title.toUpperCase());
        LinearLayout hero = new LinearLayout(this); hero.setOrientation(LinearLayout.VERTICAL); hero.setPadding(dp(16), dp(15), dp(16), dp(15)); hero.setBackground(roundBg(ThemeHelper.primary(), 13, 0));
        TextView k = text("GB SON KALE", 11, true, 0xFFFFA5A5); hero.addView(k);
        TextView h = text(title, 25, true, Color.WHITE); h.setPadding(0, dp(5), 0, 0); hero.addView(h);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2); hp.bottomMargin = dp(12); content.addView(hero, hp);

        // Text blocks are grouped into cards of at most three paragraphs; headings always start a new card.
        LinearLayout card = null; int inCard = 0;
        // Any block type other than HEADING or BUTTON is shown as a paragraph.
        for (PageBlock block : page.blocks) {
            // Null or whitespace-only blocks are skipped entirely, so they neither open a card nor
            // count toward the limit.
            if (block == null || block.text == null || block.text.trim().isEmpty()) continue;
            // The heading card is added at once with the count reset to 0, so the next paragraphs
            // fill the same card. For example, a heading followed by p1 to p4 gives card A
            // (heading, p1, p2, p3) and card B (p4).
            if (block.type == PageBlock.HEADING) { card = newCard(); inCard = 0; TextView hh = text(block.text, 19, true, ThemeHelper.text(this)); hh.setPadding(0,0,0,dp(8)); card.addView(hh); addCard(card); }
            else if (block.type == PageBlock.BUTTON) {
                // Buttons join the current card but never increment inCard, so they do not count
                // toward the three-paragraph limit.
                if (card == null || inCard >= 3) { card = newCard(); inCard = 0; addCard(card); }
                TextView btn = text(block.text, 14, true, Color.WHITE); btn.setGravity(Gravity.CENTER_VERTICAL); btn.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_chevron_right,0); btn.setCompoundDrawablePadding(dp(8)); btn.setBackground(roundBg(ThemeHelper.accent(), 9, 0)); btn.setPadding(dp(13), dp(11), dp(13), dp(11));
                // The listener captures this block, so each button opens its own url and title.
                btn.setOnClickListener(v -> NativeRouter.open(this, block.url, block.text)); LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2); bp.setMargins(0, dp(6), 0, dp(3)); card.addView(btn, bp);
            } else {
                if (card == null || inCard >= 3) { card = newCard(); inCard = 0; addCard(card); }
                TextView t = text(block.text, 15, false, ThemeHelper.text(this)); t.setLineSpacing(0, 1.22f); t.setPadding(0,dp(4),0,dp(8)); card.addView(t); inCard++;
            }
        }
        // This runs only when the list itself is empty; if every block is blank, only the hero is
        // shown.
        if (page.blocks.isEmpty()) addInfoCard("İçerik yok", "Bu modül için gösterilecek içerik bulunamadı.");
    }

    private LinearLayout newCard() { LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(15), dp(14), dp(15), dp(14)); c.setBackground(roundBg(ThemeHelper.card(this), 12, ThemeHelper.border(this))); c.setElevation(dp(1)); return c; }
    private void addCard(LinearLayout card) { LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2); cp.bottomMargin = dp(10); content.addView(card, cp); }
    private void addInfoCard(String title, String sub) { LinearLayout c = newCard(); c.addView(text(title, 18, true, ThemeHelper.text(this))); TextView t = text(sub, 14, false, ThemeHelper.muted(this)); t.setPadding(0, dp(6), 0, 0); t.setLineSpacing(0, 1.15f); c.addView(t); addCard(c); }
    private TextView text(String s, float sp, boolean bold, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t; }
    /**
     * A stroke of 0 means no border; the radius and the 1dp border width are converted to pixels
     * through dp().
     */
    private GradientDrawable roundBg(int color, int dp, int stroke) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(dp)); if (stroke != 0) d.setStroke(dp(1), stroke); return d; }
    private GradientDrawable circleBg(int color) { GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.OVAL); d.setColor(color); return d; }
    /**
     * Converts dp to pixels and rounds to the nearest pixel; at density 2.75, dp(14) is 38.5,
     * which rounds to 39.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private String safe(String s) { return s == null ? "" : s; }
    @Override protected void onDestroy() { executor.shutdownNow(); super.onDestroy(); }
}
