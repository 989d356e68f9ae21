/*
 * Shows one article. The header (image, category, title, date, summary) comes from the extras at
 * once; the body is then fetched with NewsRepository.fetchPage and laid out in cards by the same
 * rules as PageActivity. A save button adds the article to Sonra Oku (AppPrefs) or removes it, and
 * a share button sends the title and address to other apps.
 */
package com.sysalin.gbsonkale.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sysalin.gbsonkale.R;
import com.sysalin.gbsonkale.model.NewsItem;
import com.sysalin.gbsonkale.model.PageBlock;
import com.sysalin.gbsonkale.net.NewsRepository;
import com.sysalin.gbsonkale.prefs.AppPrefs;
import com.sysalin.gbsonkale.util.ImageLoader;
import com.sysalin.gbsonkale.util.ThemeHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Builds a NewsItem from the launching intent, lays out the header and action row at once, then
 * fetches the body on a single background thread and posts the result back to the UI thread. The
 * fields progress, content and save are set in buildUi, and load, render and updateSave depend on
 * them. All body cards, including error and empty notes, go into the content column through
 * newCard. The executor is shut down in onDestroy, so a fetch still running when the screen closes
 * is interrupted.
 */
public class DetailActivity extends Activity {
    /**
     * One worker thread, so page fetches run one at a time and never on the UI thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ProgressBar progress;
    private LinearLayout content;
    private Button save;
    /** Built from the extras; a notification passes only url and title, so the rest may be empty. */
    private NewsItem item;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); ThemeHelper.applyWindow(this);
        Intent i = getIntent();
        item = new NewsItem(i.getStringExtra("title"), i.getStringExtra("summary"), i.getStringExtra("category"), i.getStringExtra("categorySlug"), i.getStringExtra("image"), i.getStringExtra("url"), i.getStringExtra("published"), false);
        // buildUi must run before load, because load hides progress and may add an info card to
        // content, and both are created in buildUi.
        buildUi(); load();
    }

    private void buildUi() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(ThemeHelper.bg(this));
        // -1 is MATCH_PARENT; the bar is a fixed 72dp tall.
        root.addView(topBar(), new LinearLayout.LayoutParams(-1, dp(72)));
        // A 3dp indeterminate strip under the bar that stays visible until load or render hides
        // it.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); root.addView(progress, new LinearLayout.LayoutParams(-1, dp(3)));
        // Height 0 with weight 1 makes the scroll area take all the height left below the bar and
        // the progress strip.
        ScrollView sv = new ScrollView(this); LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(dp(14), dp(14), dp(14), dp(28)); sv.addView(col); root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        // The image keeps the logo when the article has none or it cannot be loaded.
        ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackgroundColor(ThemeHelper.border(this)); image.setImageResource(R.drawable.logo_gb); ImageLoader.into(item.imageUrl, image); col.addView(image, new LinearLayout.LayoutParams(-1, dp(210)));
        // The category line is added only when it is non-empty, and it is shown upper-cased in the
        // accent colour.
        if (!item.category.isEmpty()) { TextView c = text(item.category.toUpperCase(), 12, true, ThemeHelper.accent()); c.setPadding(0, dp(12), 0, 0); col.addView(c); }
        TextView t = text(item.title, 24, true, ThemeHelper.text(this)); t.setPadding(0, dp(6), 0, dp(4)); col.addView(t);
        // The date is shown exactly as passed in the extras, without reformatting.
        if (!item.publishedAt.isEmpty()) col.addView(text(item.publishedAt, 12, false, ThemeHelper.muted(this)));
        if (!item.summary.isEmpty()) { TextView s = text(item.summary, 16, true, ThemeHelper.text(this)); s.setLineSpacing(0, 1.15f); s.setPadding(0, dp(10), 0, 0); col.addView(s); }
        LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.CENTER_VERTICAL); actions.setPadding(0, dp(12), 0, dp(12));
        // A click toggles the saved state and then re-reads it through updateSave, so the label
        // always shows the stored state; the extra updateSave call here sets the first label.
        // Width 0 with weight 1 lets the button fill the row beside the 46dp share button.
        save = new Button(this); save.setAllCaps(false); save.setTextColor(Color.WHITE); save.setBackground(roundBg(ThemeHelper.accent(), 9, 0)); save.setOnClickListener(v -> { AppPrefs.toggleSaved(this, item); updateSave(); }); updateSave(); actions.addView(save, new LinearLayout.LayoutParams(0, dp(46), 1));
        ImageButton share = new ImageButton(this); share.setImageResource(R.drawable.ic_share); share.setColorFilter(ThemeHelper.text(this)); share.setBackground(circleBg(ThemeHelper.border(this))); share.setPadding(dp(12), dp(12), dp(12), dp(12)); share.setOnClickListener(v -> share());
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(dp(46), dp(46)); sp.leftMargin = dp(10); actions.addView(share, sp); col.addView(actions);
        // content starts empty under the action row; the fetched body cards are appended to it
        // later.
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); col.addView(content); setContentView(root);
    }

    private View topBar() {
        FrameLayout bar = new FrameLayout(this); bar.setBackgroundColor(ThemeHelper.card(this)); bar.setElevation(dp(4));
        ImageButton back = new ImageButton(this); back.setImageResource(R.drawable.ic_back); back.setColorFilter(ThemeHelper.text(this)); back.setBackground(circleBg(ThemeHelper.border(this))); back.setPadding(dp(13), dp(13), dp(13), dp(13)); back.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER_VERTICAL | Gravity.START); bp.leftMargin = dp(12); bar.addView(back, bp);
        // Falls back to "HABER" when there is no category; single line keeps a long category from
        // growing the fixed-height bar.
        TextView title = text(item.category.isEmpty() ? "HABER" : item.category.toUpperCase(), 16, true, ThemeHelper.text(this)); title.setGravity(Gravity.CENTER); title.setSingleLine(true);
        // The 70dp side margins clear the back button and logo, each 12dp margin plus 48dp wide
        // (60dp), leaving a 10dp gap.
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-1, -1); tp.setMargins(dp(70), 0, dp(70), 0); bar.addView(title, tp);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.logo_gb); logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE); FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER_VERTICAL | Gravity.END); lp.rightMargin = dp(12); bar.addView(logo, lp);
        return bar;
    }

    /**
     * The saved state is looked up by the article's url alone.
     */
    private void updateSave() { save.setText(AppPrefs.isSaved(this, item.url) ? "Sonra Oku'dan Çıkar" : "Sonra Oku'ya Ekle"); }

    private void share() {
        // The shared text is the title, a newline, then the url; the subject carries the title
        // only.
        Intent i = new Intent(Intent.ACTION_SEND); i.setType("text/plain"); i.putExtra(Intent.EXTRA_SUBJECT, item.title); i.putExtra(Intent.EXTRA_TEXT, item.title + "\n" + item.url);
        // The chooser lets the user pick the receiving app each time.
        startActivity(Intent.createChooser(i, "Paylaş"));
    }

    private void load() {
        // With no url nothing is fetched: the strip is hidden and an info card is shown instead.
        if (item.url.isEmpty()) { progress.setVisibility(View.GONE); addInfoCard("İçerik bulunamadı", "İçerik adresi bulunamadı."); return; }
        executor.execute(() -> {
            // Any exception from the fetch is caught; both the success and the failure paths
            // return to the UI thread before touching views.
            try { NewsRepository.PageData page = NewsRepository.fetchPage(item.url); runOnUiThread(() -> render(page)); }
            catch (Exception ex) { runOnUiThread(() -> { progress.setVisibility(View.GONE); addInfoCard("İçerik alınamadı", "İnternet bağlantısını kontrol edip tekrar deneyin."); }); }
        });
    }

    /** PageActivity's card rules: a heading starts a card, at most three paragraphs a card, buttons join the current card. */
    private void render(NewsRepository.PageData page) {
        // Example: heading, p1, p2, p3, p4, button gives card A with the heading and p1–p3, then
        // card B with p4 and the button, since p4 arrives with three paragraphs already counted.
        progress.setVisibility(View.GONE);
        LinearLayout card = null; int inCard = 0;
        for (PageBlock block : page.blocks) {
            // Null blocks and blocks with blank text are skipped and affect no card or count.
            if (block == null || block.text == null || block.text.trim().isEmpty()) continue;
            // A heading always opens a fresh card and resets the count; the heading itself is not
            // counted.
            if (block.type == PageBlock.HEADING) { card = newCard(); inCard = 0; TextView h = text(block.text, 19, true, ThemeHelper.text(this)); h.setPadding(0, 0, 0, dp(8)); card.addView(h); continue; }
            // card is null when the body does not begin with a heading, so the first kept block
            // opens a card.
            if (card == null || inCard >= 3) { card = newCard(); inCard = 0; }
            if (block.type == PageBlock.BUTTON) {
                TextView btn = text(block.text, 14, true, Color.WHITE); btn.setGravity(Gravity.CENTER_VERTICAL); btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_right, 0); btn.setCompoundDrawablePadding(dp(8)); btn.setBackground(roundBg(ThemeHelper.accent(), 9, 0)); btn.setPadding(dp(13), dp(11), dp(13), dp(11));
                // Each button passes its own block's url and text to NativeRouter.open; buttons do
                // not raise inCard, so they never force a new card.
                btn.setOnClickListener(v -> NativeRouter.open(this, block.url, block.text)); LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2); bp.setMargins(0, dp(6), 0, dp(3)); card.addView(btn, bp);
            } else { TextView t = text(block.text, 15, false, ThemeHelper.text(this)); t.setLineSpacing(0, 1.22f); t.setPadding(0, dp(4), 0, dp(8)); card.addView(t); inCard++; }
        }
    }

    /** Makes a card and appends it to the body at once. */
    private LinearLayout newCard() { LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(15), dp(14), dp(15), dp(14)); c.setBackground(roundBg(ThemeHelper.card(this), 12, ThemeHelper.border(this))); c.setElevation(dp(1)); LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2); cp.bottomMargin = dp(10); content.addView(c, cp); return c; }
    /**
     * Built through newCard, so the note is appended to content like any body card.
     */
    private void addInfoCard(String title, String sub) { LinearLayout c = newCard(); c.addView(text(title, 18, true, ThemeHelper.text(this))); TextView t = text(sub, 14, false, ThemeHelper.muted(this)); t.setPadding(0, dp(6), 0, 0); c.addView(t); }
    private TextView text(String s, float sp, boolean bold, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t; }
    /**
     * The parameter dp shadows only the name; dp(dp) still calls the method. A stroke of 0 means
     * no border, otherwise a 1dp border in that colour.
     */
    private GradientDrawable roundBg(int color, int dp, int stroke) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(dp)); if (stroke != 0) d.setStroke(dp(1), stroke); return d; }
    private GradientDrawable circleBg(int color) { GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.OVAL); d.setColor(color); return d; }
    /**
     * Example: with density 2.75, dp(14) is 38.5 rounded to 39 pixels.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * shutdownNow drops queued work and interrupts a running fetch before the activity is torn
     * down.
     */
    @Override protected void onDestroy() { executor.shutdownNow(); super.onDestroy(); }
}
