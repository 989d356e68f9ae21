/*
 * Canlı Yayın: the site's videos from NewsRepository.fetchVideos as cards with thumbnail and
 * title. Tapping one opens its video address outside the app, or its page address when it has no
 * video; no videos show an empty note, a failed fetch an error note.
 */
package com.sysalin.gbsonkale.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sysalin.gbsonkale.R;
import com.sysalin.gbsonkale.model.VideoItem;
import com.sysalin.gbsonkale.net.NewsRepository;
import com.sysalin.gbsonkale.util.ImageLoader;
import com.sysalin.gbsonkale.util.ThemeHelper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lists videos from NewsRepository.fetchVideos as tappable cards in a scrolling column. onCreate
 * builds the bar, progress strip and the empty content column, then load fetches on a single
 * worker thread and posts the result to the UI thread. There the strip is hidden and each video
 * becomes a card, or a centred note is shown. The content field is shared between buildUi, which
 * creates it, and load and note, which fill it. The executor is shut down in onDestroy.
 */
public class LiveVideoActivity extends Activity {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ProgressBar progress;
    private LinearLayout content;

    /**
     * buildUi runs first because load's callbacks write to progress and content.
     */
    @Override protected void onCreate(Bundle b) { super.onCreate(b); ThemeHelper.applyWindow(this); buildUi(); load(); }

    private void buildUi() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(ThemeHelper.bg(this));
        root.addView(topBar(), new LinearLayout.LayoutParams(-1, dp(72)));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); root.addView(progress, new LinearLayout.LayoutParams(-1, dp(3)));
        // content is both the padded column inside the scroll view and the target for every card
        // and note.
        ScrollView sv = new ScrollView(this); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(14), dp(14), dp(14), dp(28)); sv.addView(content); root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root);
    }

    private View topBar() {
        FrameLayout bar = new FrameLayout(this); bar.setBackgroundColor(ThemeHelper.card(this)); bar.setElevation(dp(4));
        ImageButton back = new ImageButton(this); back.setImageResource(R.drawable.ic_back); back.setColorFilter(ThemeHelper.text(this)); back.setBackground(circleBg(ThemeHelper.border(this))); back.setPadding(dp(13), dp(13), dp(13), dp(13)); back.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER_VERTICAL | Gravity.START); bp.leftMargin = dp(12); bar.addView(back, bp);
        // The title is fixed, unlike the detail screen, and is not limited to one line.
        TextView title = text("CANLI YAYIN", 16, true, ThemeHelper.text(this)); title.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-1, -1); tp.setMargins(dp(70), 0, dp(70), 0); bar.addView(title, tp);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.logo_gb); logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE); FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER_VERTICAL | Gravity.END); lp.rightMargin = dp(12); bar.addView(logo, lp);
        return bar;
    }

    private void load() {
        executor.execute(() -> {
            // On the UI thread the strip is hidden first; an empty list adds only the note,
            // otherwise one card per video is added in the order returned.
            try { List<VideoItem> videos = NewsRepository.fetchVideos(); runOnUiThread(() -> { progress.setVisibility(View.GONE); if (videos.isEmpty()) note("Şu an yayında video yok"); for (VideoItem v : videos) content.addView(card(v)); }); }
            catch (Exception e) { runOnUiThread(() -> { progress.setVisibility(View.GONE); note("Videolar alınamadı"); }); }
        });
    }

    private View card(VideoItem v) {
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setBackground(roundBg(ThemeHelper.card(this), 12, ThemeHelper.border(this))); c.setElevation(dp(1));
        // The logo stays as a placeholder on a border-coloured 190dp area until ImageLoader
        // replaces it.
        ImageView im = new ImageView(this); im.setScaleType(ImageView.ScaleType.CENTER_CROP); im.setBackgroundColor(ThemeHelper.border(this)); im.setImageResource(R.drawable.logo_gb); ImageLoader.into(v.thumbnailUrl, im); c.addView(im, new LinearLayout.LayoutParams(-1, dp(190)));
        TextView t = text(v.title, 17, true, ThemeHelper.text(this)); t.setPadding(dp(14), dp(12), dp(14), dp(14)); c.addView(t);
        // Example: a video with an empty videoUrl and a pageUrl opens the pageUrl; any non-empty
        // videoUrl wins.
        c.setOnClickListener(x -> NativeRouter.external(this, v.videoUrl.isEmpty() ? v.pageUrl : v.videoUrl));
        // Params are set on the card itself because load adds it with addView(view) and no params;
        // the 12dp bottom margin spaces the cards.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.bottomMargin = dp(12); c.setLayoutParams(p); return c;
    }

    /**
     * The note is centred with 40dp vertical padding and is used for both the empty and the
     * failure case.
     */
    private void note(String s) { TextView t = text(s, 16, false, ThemeHelper.muted(this)); t.setGravity(Gravity.CENTER); t.setPadding(dp(16), dp(40), dp(16), dp(40)); content.addView(t); }
    private TextView text(String s, float sp, boolean bold, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t; }
    /**
     * A stroke of 0 means no border; any other value draws a 1dp border.
     */
    private GradientDrawable roundBg(int color, int dp, int stroke) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(dp)); if (stroke != 0) d.setStroke(dp(1), stroke); return d; }
    private GradientDrawable circleBg(int color) { GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.OVAL); d.setColor(color); return d; }
    /**
     * Rounds density-scaled values, e.g. dp(12) at density 1.5 gives 18 pixels.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Interrupts a running fetch and drops queued work before teardown.
     */
    @Override protected void onDestroy() { executor.shutdownNow(); super.onDestroy(); }
}
