/*
 * Rows of every news list, built in code like the screens: image, category, title, date and a
 * mark on breaking items. With hero set, the first row is a large card with a full-width image.
 * The image is the item's imageUrl, else its fallbackImageUrl, else the logo.
 */
package com.sysalin.gbsonkale.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysalin.gbsonkale.R;
import com.sysalin.gbsonkale.model.NewsItem;
import com.sysalin.gbsonkale.util.ImageLoader;
import com.sysalin.gbsonkale.util.ThemeHelper;

import java.util.List;

/**
 * List adapter whose rows are plain LinearLayout trees built by the inner Row class; getView
 * reuses the Row kept in a recycled view's tag and only rebinds texts, visibilities and the image,
 * so layout work happens once per row view.
 */
public class NewsAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The list is held, not copied, and read on every getCount and getView call, so changes to it
     * show once the list view is told to redraw.
     */
    private final List<NewsItem> items;
    /**
     * When true, position 0 gets view type 1 and with it the large vertical card.
     */
    private final boolean hero;

    public NewsAdapter(Context context, List<NewsItem> items, boolean hero) {
        this.context = context;
        this.items = items;
        this.hero = hero;
    }

    @Override public int getCount() { return items.size(); }
    @Override public NewsItem getItem(int position) { return items.get(position); }
    @Override public long getItemId(int position) { return position; }
    /**
     * Two view types make the ListView hand getView only a convertView built for the same type, so
     * a big Row is never rebound as a small one or the other way round.
     */
    @Override public int getViewTypeCount() { return 2; }
    @Override public int getItemViewType(int position) { return hero && position == 0 ? 1 : 0; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean big = getItemViewType(position) == 1;
        // The Row comes back from the tag that the Row constructor sets on its outer view.
        Row row = convertView != null ? (Row) convertView.getTag() : new Row(big);
        NewsItem n = items.get(position);
        // An empty imageUrl falls back to fallbackImageUrl; if that is blank too, ImageLoader.into
        // only drops this view's earlier request.
        String image = !n.imageUrl.isEmpty() ? n.imageUrl : n.fallbackImageUrl;
        // The logo goes in first so a reused row doesn't keep the previous item's picture while
        // the new one loads; it stays when the url is blank or the download fails, since
        // ImageLoader then leaves the view alone.
        row.image.setImageResource(R.drawable.logo_gb);
        ImageLoader.into(image, row.image);
        // toUpperCase() uses the device's default locale, so under a Turkish locale an "i" becomes
        // "İ".
        row.category.setText(n.category.toUpperCase());
        row.category.setVisibility(n.category.isEmpty() ? View.GONE : View.VISIBLE);
        row.breaking.setVisibility(n.breaking ? View.VISIBLE : View.GONE);
        row.title.setText(n.title);
        row.date.setText(n.publishedAt);
        return row.view;
    }

    /** The views of one row, kept in its tag for reuse. */
    private final class Row {
        final View view;
        /**
         * Field initializers run before the constructor body and use the adapter's context and
         * text helper; title is set in the constructor because its size depends on big.
         */
        final ImageView image = new ImageView(context);
        final TextView category = text(11, true, ThemeHelper.accent());
        final TextView breaking = text(10, true, Color.WHITE);
        final TextView title;
        final TextView date = text(11, false, ThemeHelper.muted(context));

        Row(boolean big) {
            // 20 sp and up to four lines on the hero card, 15 sp and up to three on a normal row.
            title = text(big ? 20 : 15, true, ThemeHelper.text(context));
            title.setMaxLines(big ? 4 : 3);
            breaking.setText("SON DAKİKA");
            breaking.setPadding(dp(6), dp(2), dp(6), dp(2));
            breaking.setBackground(round(ThemeHelper.accent(), 5, 0));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(ThemeHelper.border(context));
            LinearLayout card = new LinearLayout(context);
            card.setOrientation(big ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            card.setBackground(round(ThemeHelper.card(context), 12, ThemeHelper.border(context)));
            LinearLayout text = new LinearLayout(context);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setPadding(dp(12), dp(8), dp(12), dp(8));
            LinearLayout top = new LinearLayout(context);
            top.addView(breaking);
            // -2 is WRAP_CONTENT and -1 MATCH_PARENT here and below; the 6 dp left margin
            // separates the category from the breaking badge.
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
            cp.leftMargin = dp(6);
            top.addView(category, cp);
            text.addView(top);
            title.setPadding(0, dp(4), 0, dp(4));
            text.addView(title);
            text.addView(date);
            if (big) {
                // Hero card: the image spans the full width at 190 dp high, with the text block
                // under it.
                card.addView(image, new LinearLayout.LayoutParams(-1, dp(190)));
                card.addView(text, new LinearLayout.LayoutParams(-1, -2));
            } else {
                card.addView(image, new LinearLayout.LayoutParams(dp(104), dp(92)));
                // Width 0 with weight 1 gives the text column all the width left beside the fixed
                // 104 by 92 dp image.
                card.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            }
            LinearLayout outer = new LinearLayout(context);
            outer.setPadding(dp(12), dp(5), dp(12), dp(5));
            outer.addView(card, new LinearLayout.LayoutParams(-1, -2));
            outer.setTag(this);
            view = outer;
        }
    }

    private TextView text(float sp, boolean bold, int color) {
        TextView t = new TextView(context);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return t;
    }

    /**
     * Radius is in dp; stroke is a border colour, drawn 1 dp wide, and 0 means no border, as the
     * breaking badge passes.
     */
    private GradientDrawable round(int color, int radius, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radius));
        if (stroke != 0) d.setStroke(dp(1), stroke);
        return d;
    }

    /**
     * Converts dp to pixels rounded to the nearest whole pixel, e.g. 12 dp at density 2.625 is
     * 31.5, which becomes 32 px.
     */
    private int dp(int v) { return Math.round(v * context.getResources().getDisplayMetrics().density); }
}
