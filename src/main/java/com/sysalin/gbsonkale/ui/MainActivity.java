/*
 * Builds the app's main screen entirely in code: a top bar with logo and unread badge, a swappable
 * `body` area, a four-tab bottom bar, and a slide-in drawer over a dimming layer. Each screen
 * method clears `body` and shows the progress bar. It then runs its network fetch on the shared
 * four-thread executor and returns to the UI thread with `runOnUiThread` to fill `currentNews` and
 * bind a list. Startup order matters: the views are built before any fetch starts. Categories and
 * active modules load first, and only then does `openRequestedScreen` choose the first screen from
 * the intent extras. `currentNews` backs whichever list is on screen, so each screen replaces its
 * contents before it binds an adapter.
 */
package com.sysalin.gbsonkale.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;
import com.sysalin.gbsonkale.R;
import com.sysalin.gbsonkale.model.AuthorItem;
import com.sysalin.gbsonkale.model.Category;
import com.sysalin.gbsonkale.model.NewsItem;
import com.sysalin.gbsonkale.net.AuthRepository;
import com.sysalin.gbsonkale.net.DeviceRepository;
import com.sysalin.gbsonkale.net.MemberNotificationRepository;
import com.sysalin.gbsonkale.net.NewsRepository;
import com.sysalin.gbsonkale.notify.BetaUpdateScheduler;
import com.sysalin.gbsonkale.notify.ChatSyncScheduler;
import com.sysalin.gbsonkale.notify.DeviceSyncScheduler;
import com.sysalin.gbsonkale.notify.NewsSyncScheduler;
import com.sysalin.gbsonkale.notify.NotificationHelper;
import com.sysalin.gbsonkale.prefs.AppPrefs;
import com.sysalin.gbsonkale.update.BetaUpdateManager;
import com.sysalin.gbsonkale.util.ImageLoader;
import com.sysalin.gbsonkale.util.ThemeHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {
    /**
     * Fixed id given to the drawer's category container so `rebuildDrawerCategories` can find it
     * with `findViewById` after the categories arrive.
     */
    private static final int MENU_CATEGORY_CONTAINER_ID = 0x7654321;
    /**
     * Id given to the search hint text so `runSearch` can find and remove it on the first search.
     */
    private static final int VIEW_SEARCH_HINT_ID = 0x10203;
    /**
     * Request code that `onRequestPermissionsResult` checks to recognise the notification
     * permission reply.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 501;

    /**
     * All background fetches share these four threads, so up to four requests run at once.
     * `onDestroy` calls `shutdownNow`, which interrupts the running tasks and drops the queued
     * ones.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Filled only on the UI thread by `loadCategoriesThenHome`, and empty until that first load
     * completes. The drawer category rows and the settings checkboxes are both built from this
     * list.
     */
    private final List<Category> categories = new ArrayList<>();
    /**
     * Adapters and item-click listeners index into this list by position. A screen must therefore
     * clear and refill it before it sets a new adapter, or clicks would open the wrong item.
     */
    private final List<NewsItem> currentNews = new ArrayList<>();
    /**
     * Bottom-bar tabs in the order they were created (indexes 0 to 3); `updateBottomSelection`
     * walks this list to restyle every tab.
     */
    private final List<LinearLayout> navItems = new ArrayList<>();
    /**
     * Server-supplied modules; `hasActiveModule` checks their keys to decide which drawer
     * shortcuts exist.
     */
    private final List<NewsRepository.SiteModule> activeModules = new ArrayList<>();

    private FrameLayout root;
    private FrameLayout body;
    private FrameLayout drawer;
    private View dim;
    private TextView headerTitle;
    private TextView headerUnreadBadge;
    private LinearLayout drawerShortcutContainer;
    private LinearLayout drawerModuleContainer;
    private TextView drawerModuleLabel;
    private ProgressBar progress;
    /**
     * Index of the highlighted bottom tab, from 0 to 3. The back button treats 0 (home) as the
     * root screen.
     */
    private int selectedNav = 0;
    /**
     * Guards `openDrawer` and `closeDrawer`, so a repeated call returns at once instead of
     * restarting the animations.
     */
    private boolean drawerOpen = false;

    /**
     * Builds the UI first, so that fields such as `body`, `progress` and `headerUnreadBadge` exist
     * before any callback touches them. It then sets up the notification channel and the periodic
     * sync jobs, starts the device and push-token sync, and finally loads categories, which in
     * turn opens the first screen.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyWindow(this);
        buildUi();
        NotificationHelper.ensureChannel(this);
        NewsSyncScheduler.schedule(this);
        ChatSyncScheduler.update(this);
        AppPrefs.purgeLegacyUpdaterState(this);
        DeviceSyncScheduler.schedule(this);
        DeviceSyncScheduler.runSoon(this);
        // Runs a device sync right away as well as through the scheduler. A failure here is
        // ignored because the scheduled job will try again.
        executor.execute(() -> { try { DeviceRepository.sync(getApplicationContext()); } catch (Exception ignored) {} });
        syncFirebaseToken();
        BetaUpdateScheduler.update(this);
        // When the launch intent carries `check_beta_update`, the automatic launch check is
        // skipped. In that case `openRequestedScreen` runs the interactive check instead, but only
        // if beta updates are enabled.
        if (!getIntent().getBooleanExtra("check_beta_update", false)) BetaUpdateManager.checkOnLaunch(this);
        requestNotificationPermission();
        NewsSyncScheduler.runSoon(this);
        restoreMemberSession();
        loadCategoriesThenHome();
    }

    /**
     * Recomputes the unread badge on every resume, because counts may change while other
     * activities are in front.
     */
    @Override protected void onResume() { super.onResume(); refreshUnreadBadge(); ChatSyncScheduler.update(this); BetaUpdateManager.resumePendingInstall(this); }

    /**
     * Revalidates the stored member token in the background by calling `AuthRepository.me`, and
     * saves the refreshed session. A network failure keeps the stored session; any other
     * exception, such as a rejected token, clears the session and cancels chat sync.
     */
    private void restoreMemberSession() {
        if (!AppPrefs.isLoggedIn(this)) return;
        String token = AppPrefs.memberToken(this);
        executor.execute(() -> {
            try { AuthRepository.Session s = AuthRepository.me(token); AppPrefs.saveSession(this, s); }
            catch (IOException offline) {}
            catch (Exception ignored) { AppPrefs.clearSession(this); ChatSyncScheduler.cancel(this); }
        });
    }

    /**
     * Stacks three layers in `root`: the page, then the dim overlay, then the drawer, so later
     * views draw above earlier ones. The page is a vertical column of a 76dp top bar, a 3dp
     * progress strip, the body and a 78dp bottom bar. The body has height 0 and weight 1, so it
     * fills whatever the fixed rows leave. A value of -1 in layout params means match parent and
     * -2 means wrap content.
     */
    private void buildUi() {
        root = new FrameLayout(this);
        root.setBackgroundColor(ThemeHelper.bg(this));

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(ThemeHelper.bg(this));
        root.addView(page, new FrameLayout.LayoutParams(-1, -1));

        page.addView(topBar(), new LinearLayout.LayoutParams(-1, dp(76)));
        // An indeterminate horizontal bar that `busy(true)` shows and `busy(false)` hides, so only
        // its visibility ever changes.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true); progress.setVisibility(View.GONE);
        page.addView(progress, new LinearLayout.LayoutParams(-1, dp(3)));
        body = new FrameLayout(this); body.setBackgroundColor(ThemeHelper.bg(this));
        page.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        page.addView(bottomBar(), new LinearLayout.LayoutParams(-1, dp(78)));

        // Black at alpha 130 of 255 darkens the page behind the open drawer, and a tap on it
        // closes the drawer.
        dim = new View(this); dim.setBackgroundColor(Color.argb(130,0,0,0)); dim.setVisibility(View.GONE);
        dim.setOnClickListener(v -> closeDrawer());
        root.addView(dim, new FrameLayout.LayoutParams(-1,-1));
        // The drawer is added after `dim` so that it draws above the overlay.
        buildDrawer();
        setContentView(root);
    }

    /**
     * Centres the logo in a 66dp box and overlays the unread badge on that box's top-right corner.
     * The section title sits at the left and the menu button at the right. The returned bar is
     * given its 76dp height by `buildUi`.
     */
    private View topBar() {
        FrameLayout bar = new FrameLayout(this);
        bar.setBackgroundColor(ThemeHelper.card(this));
        bar.setElevation(dp(4));

        FrameLayout logoBox = new FrameLayout(this);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo_gb); logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        logoBox.addView(logo, new FrameLayout.LayoutParams(dp(58), dp(58), Gravity.CENTER));

        // The badge starts hidden and only `applyUnreadBadge` shows it, when the count is
        // positive.
        headerUnreadBadge = new TextView(this);
        headerUnreadBadge.setTextColor(Color.WHITE);
        headerUnreadBadge.setTextSize(10);
        headerUnreadBadge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        headerUnreadBadge.setGravity(Gravity.CENTER);
        headerUnreadBadge.setMinWidth(dp(20));
        headerUnreadBadge.setPadding(dp(5), 0, dp(5), 0);
        headerUnreadBadge.setBackground(roundBg(ThemeHelper.accent(), 10, 0));
        headerUnreadBadge.setVisibility(View.GONE);
        FrameLayout.LayoutParams ubp = new FrameLayout.LayoutParams(-2, dp(20), Gravity.END | Gravity.TOP);
        ubp.topMargin = dp(2); ubp.rightMargin = dp(1);
        logoBox.addView(headerUnreadBadge, ubp);
        bar.addView(logoBox, new FrameLayout.LayoutParams(dp(66), dp(66), Gravity.CENTER));

        headerTitle = new TextView(this);
        headerTitle.setText("GB SON KALE");
        headerTitle.setTextSize(11);
        headerTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        headerTitle.setTextColor(ThemeHelper.muted(this));
        headerTitle.setGravity(Gravity.CENTER_VERTICAL);
        // A fixed 126dp width keeps the title text clear of the centred logo.
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(dp(126), -1, Gravity.START);
        tp.leftMargin = dp(16);
        bar.addView(headerTitle, tp);

        ImageButton menu = new ImageButton(this);
        menu.setImageResource(R.drawable.ic_menu);
        menu.setColorFilter(ThemeHelper.text(this));
        menu.setBackground(circleBg(ThemeHelper.border(this)));
        menu.setPadding(dp(13),dp(13),dp(13),dp(13));
        menu.setContentDescription("Menü");
        menu.setOnClickListener(v -> openDrawer());
        FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.END | Gravity.CENTER_VERTICAL);
        mp.rightMargin = dp(12);
        bar.addView(menu, mp);
        return bar;
    }

    /**
     * Builds four tabs of equal width (each has width 0 and weight 1). Clipping is turned off on
     * the bar so the selected bubble, which is scaled and lifted above its slot, can draw past the
     * bar's edges. The final `updateBottomSelection(false)` applies the starting highlight with no
     * animation.
     */
    private LinearLayout bottomBar() {
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER);
        bar.setPadding(dp(4), 0, dp(4), 0);
        bar.setBackgroundColor(ThemeHelper.primary());
        bar.setElevation(dp(12));
        bar.setClipChildren(false); bar.setClipToPadding(false);
        bar.addView(navItem(R.drawable.ic_nav_home, "Anasayfa", 0), new LinearLayout.LayoutParams(0,-1,1));
        bar.addView(navItem(R.drawable.ic_nav_search, "Haber Ara", 1), new LinearLayout.LayoutParams(0,-1,1));
        bar.addView(navItem(R.drawable.ic_nav_columns, "Köşe Yazıları", 2), new LinearLayout.LayoutParams(0,-1,1));
        bar.addView(navItem(R.drawable.ic_nav_bookmark, "Sonra Oku", 3), new LinearLayout.LayoutParams(0,-1,1));
        updateBottomSelection(false);
        return bar;
    }

    /**
     * Builds one tab. It stores a `NavHolder` in the tag so `updateBottomSelection` can reach the
     * bubble, icon and label. A click first updates the highlight and then opens the screen for
     * its index. Any index other than 0, 1 or 2 opens the saved list.
     */
    private LinearLayout navItem(int iconRes, String label, int index) {
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER); box.setPadding(dp(2),0,dp(2),dp(3));
        box.setClipChildren(false); box.setClipToPadding(false);
        FrameLayout bubble=new FrameLayout(this);
        ImageView icon=new ImageView(this); icon.setImageResource(iconRes); icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE); icon.setColorFilter(Color.WHITE);
        FrameLayout.LayoutParams ip=new FrameLayout.LayoutParams(dp(29),dp(29),Gravity.CENTER); bubble.addView(icon, ip);
        box.addView(bubble, new LinearLayout.LayoutParams(dp(54),dp(54)));
        TextView text=new TextView(this); text.setText(label); text.setTextSize(10.5f); text.setGravity(Gravity.CENTER); text.setSingleLine(true); text.setTextColor(Color.rgb(224,224,224));
        box.addView(text, new LinearLayout.LayoutParams(-1,dp(20)));
        box.setTag(new NavHolder(bubble, icon, text, index));
        box.setOnClickListener(v -> { selectedNav=index; updateBottomSelection(true);
            if(index==0) showHome(); else if(index==1) showSearch(); else if(index==2) showColumns(); else showSaved(); });
        navItems.add(box); return box;
    }

    /**
     * Restyles every tab against `selectedNav`. For example, with `selectedNav` at 2 the third tab
     * gets a white bubble, an accent-coloured icon, a bold white label, a scale of 1.18 (a 54dp
     * bubble shows at about 64dp) and a 9dp upward shift. The other tabs go back to a transparent
     * bubble, scale 1 and label alpha 0.82. With `animate` false the values are set directly, as
     * when the bar is first built.
     */
    private void updateBottomSelection(boolean animate) {
        for(LinearLayout box:navItems){NavHolder h=(NavHolder)box.getTag(); boolean on=h.index==selectedNav;
            h.bubble.setBackground(on?circleBg(Color.WHITE):circleBg(Color.TRANSPARENT));
            h.icon.setColorFilter(on?ThemeHelper.accent():Color.WHITE); h.label.setTextColor(on?Color.WHITE:Color.rgb(210,210,210)); h.label.setTypeface(Typeface.DEFAULT,on?Typeface.BOLD:Typeface.NORMAL);
            float s=on?1.18f:1f; float y=on?-dp(9):0f;
            if(animate){h.bubble.animate().scaleX(s).scaleY(s).translationY(y).setDuration(190).start(); h.label.animate().alpha(on?1f:.82f).setDuration(160).start();}
            else{h.bubble.setScaleX(s); h.bubble.setScaleY(s); h.bubble.setTranslationY(y); h.label.setAlpha(on?1f:.82f);}
        }
    }

    /**
     * The drawer width is the smaller of 340dp and 90% of the screen width. For example, a screen
     * 1080px wide at density 3 gives 1020 against 972, so 972px is used. The drawer starts shifted
     * left by its full width, which hides it off screen until `openDrawer` slides it to 0. The
     * category container is empty here and is filled later by `rebuildDrawerCategories`.
     */
    private void buildDrawer() {
        int width=Math.min(dp(340), (int)(getResources().getDisplayMetrics().widthPixels*0.90f));
        drawer=new FrameLayout(this); drawer.setBackgroundColor(ThemeHelper.card(this)); drawer.setTranslationX(-width); drawer.setElevation(dp(18));
        ScrollView scroll=new ScrollView(this); LinearLayout col=new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(dp(14),dp(16),dp(14),dp(24));
        scroll.addView(col); drawer.addView(scroll, new FrameLayout.LayoutParams(-1,-1));

        LinearLayout brand=new LinearLayout(this); brand.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.logo_gb); logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        brand.addView(logo,new LinearLayout.LayoutParams(dp(74),dp(74)));
        TextView name=new TextView(this); name.setText("GB SON KALE\nHABER"); name.setTextSize(18); name.setTypeface(Typeface.DEFAULT,Typeface.BOLD); name.setTextColor(ThemeHelper.text(this)); name.setPadding(dp(10),0,0,0); brand.addView(name);
        col.addView(brand,new LinearLayout.LayoutParams(-1,dp(86)));

        drawerShortcutContainer=new LinearLayout(this);
        drawerShortcutContainer.setGravity(Gravity.CENTER);
        col.addView(drawerShortcutContainer);
        // At this point `activeModules` is still empty, so only the home shortcut appears.
        // `loadCategoriesThenHome` rebuilds the shortcuts once the modules arrive.
        rebuildDrawerShortcuts();
        drawerModuleLabel=sectionLabel("MODÜLLER"); drawerModuleLabel.setVisibility(View.GONE); col.addView(drawerModuleLabel);
        drawerModuleContainer=new LinearLayout(this); drawerModuleContainer.setOrientation(LinearLayout.VERTICAL); col.addView(drawerModuleContainer);

        col.addView(sectionLabel("KATEGORİLER"));
        LinearLayout catBox=new LinearLayout(this); catBox.setId(MENU_CATEGORY_CONTAINER_ID); catBox.setOrientation(LinearLayout.VERTICAL); col.addView(catBox);
        // This row is fixed. `rebuildDrawerCategories` drops any server category whose name
        // matches it, so the entry appears only once.
        col.addView(drawerRow("Köşe Yazıları", () -> { closeDrawer(); selectNav(2); showColumns(); }));
        col.addView(sectionLabel("SOHBET & HESAP"));
        col.addView(drawerRow("Sohbet", () -> { closeDrawer(); startActivity(new Intent(this, ChatActivity.class)); }));
        col.addView(drawerRow("Bildirimler", () -> { closeDrawer(); startActivity(new Intent(this, AlertsActivity.class)); }));
        col.addView(drawerRow("Üye Girişi / Hesabım", () -> { closeDrawer(); startActivity(new Intent(this, AccountActivity.class)); }));
        col.addView(sectionLabel("DİĞER"));
        col.addView(drawerRow("Künye", () -> { closeDrawer(); showStaticPage("Künye", "https://portal.example/kunye"); }));
        col.addView(drawerRow("İletişim", () -> { closeDrawer(); showStaticPage("İletişim", "https://portal.example/iletisim"); }));
        col.addView(drawerRow("Ayarlar", () -> { closeDrawer(); showSettings(); }));
        root.addView(drawer,new FrameLayout.LayoutParams(width,-1,Gravity.START));
    }

    /**
     * Builds an icon-over-label column that runs `run` when tapped. The caller supplies the width
     * weight through the layout params it passes to `addView`.
     */
    private View drawerShortcut(int iconRes, String label, Runnable run) {
        LinearLayout box=new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        ImageView icon=new ImageView(this);
        icon.setImageResource(iconRes);
        icon.setColorFilter(ThemeHelper.text(this));
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        box.addView(icon, new LinearLayout.LayoutParams(dp(30), dp(42)));
        TextView text=new TextView(this);
        text.setText(label);
        text.setTextSize(10);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(ThemeHelper.text(this));
        box.addView(text, new LinearLayout.LayoutParams(-1, dp(26)));
        box.setOnClickListener(v -> run.run());
        return box;
    }

    /**
     * Accent-coloured bold heading for drawer sections; `showHome` and `showAuthors` reuse it and
     * adjust its padding and size.
     */
    private TextView sectionLabel(String text){TextView t=new TextView(this); t.setText(text); t.setTextSize(12); t.setTypeface(Typeface.DEFAULT,Typeface.BOLD); t.setTextColor(ThemeHelper.accent()); t.setPadding(dp(10),dp(18),dp(10),dp(8)); return t;}
    /**
     * A full-width drawer entry 54dp tall that runs the given action when tapped.
     */
    private View drawerRow(String text, Runnable run){TextView t=new TextView(this); t.setText(text); t.setTextSize(17); t.setGravity(Gravity.CENTER_VERTICAL); t.setTextColor(ThemeHelper.text(this)); t.setPadding(dp(10),0,dp(10),0); t.setBackground(bottomBorder()); t.setOnClickListener(v -> run.run()); t.setLayoutParams(new LinearLayout.LayoutParams(-1,dp(54))); return t;}
    /**
     * Draws a 1dp stroke in the border colour on all four sides over a card-coloured fill, so
     * neighbouring rows share a visible divider.
     */
    private GradientDrawable bottomBorder(){GradientDrawable d=new GradientDrawable(); d.setColor(ThemeHelper.card(this)); d.setStroke(dp(1),ThemeHelper.border(this)); return d;}

    /**
     * Does nothing if the drawer or its category container does not exist yet. It clears the
     * container before adding rows, so repeated calls do not duplicate entries. For example, a
     * category named "Köşe Yazıları" normalises to "kose yazilari", which contains both "kose" and
     * "yazi", so it is skipped in favour of the fixed row.
     */
    private void rebuildDrawerCategories(){
        if(drawer==null) return;
        LinearLayout box=drawer.findViewById(MENU_CATEGORY_CONTAINER_ID); if(box==null)return; box.removeAllViews();
        for(Category c:categories){ String n=normalizeMenuText(c.name); if(n.contains("kose") && n.contains("yazi")) continue; box.addView(drawerRow(c.name,()->{closeDrawer(); showCategory(c);})); }
    }

    /**
     * Rebuilds the shortcuts ("authors" and "live"), then lists every other module as a row under
     * its own label that opens the module through `openModule`; with none, the label stays hidden.
     */
    private void rebuildDrawerModules(){ rebuildDrawerShortcuts(); if(drawerModuleContainer==null) return; drawerModuleContainer.removeAllViews(); for(NewsRepository.SiteModule m:activeModules) if(!"authors".equals(m.key) && !"live".equals(m.key)) drawerModuleContainer.addView(drawerRow(m.key,()->{closeDrawer(); openModule(m);})); drawerModuleLabel.setVisibility(drawerModuleContainer.getChildCount()>0?View.VISIBLE:View.GONE); }

    /**
     * The home shortcut is always first. The authors and live shortcuts are added only when the
     * server listed those module keys. Each shortcut has weight 1, so one to three of them share
     * the width evenly.
     */
    private void rebuildDrawerShortcuts(){
        if(drawerShortcutContainer==null) return;
        drawerShortcutContainer.removeAllViews();
        drawerShortcutContainer.addView(drawerShortcut(R.drawable.ic_nav_home, "Anasayfa", () -> { closeDrawer(); selectNav(0); showHome(); }), new LinearLayout.LayoutParams(0, dp(78), 1));
        if(hasActiveModule("authors")) drawerShortcutContainer.addView(drawerShortcut(R.drawable.ic_nav_authors, "Yazarlar", () -> { closeDrawer(); showAuthors(); }), new LinearLayout.LayoutParams(0, dp(78), 1));
        if(hasActiveModule("live")) drawerShortcutContainer.addView(drawerShortcut(R.drawable.ic_nav_video, "Canlı Yayın", () -> { closeDrawer(); openLiveVideo(); }), new LinearLayout.LayoutParams(0, dp(78), 1));
    }

    /**
     * Exact, case-sensitive key match over a linear scan. An empty module list always gives false.
     */
    private boolean hasActiveModule(String key){ for(NewsRepository.SiteModule m:activeModules) if(key.equals(m.key)) return true; return false; }

    /**
     * A null module is ignored. The "authors" and "live" modules open built-in screens, and any
     * other module's `url` is handed to `NativeRouter.external`.
     */
    private void openModule(NewsRepository.SiteModule m){
        if(m==null) return;
        if("authors".equals(m.key)) { showAuthors(); return; }
        if("live".equals(m.key)) { openLiveVideo(); return; }
        NativeRouter.external(this, m.url);
    }

    /**
     * Works in two steps. First it shows the cached total at once: the app's unread alerts plus
     * the member count, which counts only when logged in. Then, for a logged-in member, it fetches
     * a fresh count in the background, stores it, and re-adds the current app count. For example,
     * 3 app alerts and 5 cached member alerts show 8. If the server then returns 2, the badge
     * becomes 5. A failed fetch leaves the cached value on screen.
     */
    private void refreshUnreadBadge() {
        if (headerUnreadBadge == null) return;
        int appUnread = AppPrefs.unreadAlertCount(this);
        int memberUnread = AppPrefs.isLoggedIn(this) ? AppPrefs.memberUnreadCount(this) : 0;
        int cached = appUnread + memberUnread;
        applyUnreadBadge(cached);
        NotificationHelper.updateMemberBadge(this, cached);

        if (!AppPrefs.isLoggedIn(this)) return;
        String token = AppPrefs.memberToken(this);
        executor.execute(() -> {
            try {
                int count = MemberNotificationRepository.count(token);
                AppPrefs.setMemberUnreadCount(this, count);
                int total = AppPrefs.unreadAlertCount(this) + count;
                NotificationHelper.updateMemberBadge(this, total);
                runOnUiThread(() -> applyUnreadBadge(total));
            } catch (Exception ignored) {}
        });
    }

    /**
     * A count of zero or less hides the badge. Counts above 99 are capped, so 150 shows as "99+".
     */
    private void applyUnreadBadge(int count) {
        if (headerUnreadBadge == null) return;
        if (count <= 0) {
            headerUnreadBadge.setVisibility(View.GONE);
            return;
        }
        String value = count > 99 ? "99+" : String.valueOf(count);
        headerUnreadBadge.setText(value);
        headerUnreadBadge.setVisibility(View.VISIBLE);
    }

    /**
     * Lowercases with the Turkish locale, where "I" becomes dotless "ı", and then folds the
     * Turkish letters to plain ASCII. So "KÖŞE YAZILARI" becomes "kose yazilari". A null value
     * gives an empty string, which matches nothing.
     */
    private String normalizeMenuText(String value){
        if(value==null) return "";
        return value.toLowerCase(new Locale("tr","TR"))
                .replace('ç','c').replace('ğ','g').replace('ı','i').replace('ö','o').replace('ş','s').replace('ü','u');
    }

    /**
     * The overlay is made visible at alpha 0 first, so that it fades in rather than popping up.
     * The drawer then slides from its off-screen offset to 0.
     */
    private void openDrawer(){ if(drawerOpen)return; drawerOpen=true; dim.setAlpha(0f); dim.setVisibility(View.VISIBLE); dim.animate().alpha(1f).setDuration(160).start(); drawer.animate().translationX(0).setDuration(220).start(); }
    /**
     * Slides the drawer back by its current measured width. The overlay is set to GONE only in the
     * fade's end action, so it stays visible and keeps catching taps while it fades out.
     */
    private void closeDrawer(){ if(!drawerOpen)return; drawerOpen=false; drawer.animate().translationX(-drawer.getWidth()).setDuration(200).start(); dim.animate().alpha(0f).setDuration(160).withEndAction(()->dim.setVisibility(View.GONE)).start(); }

    /**
     * Fetches categories and active modules one after the other on a worker thread. A category
     * failure is recorded, while a module failure just leaves the module list empty. On the UI
     * thread both lists are replaced, the drawer is rebuilt, and the requested screen opens. A
     * failed category fetch always leaves the list empty, so the "no access" toast shows in
     * exactly that case.
     */
    private void loadCategoriesThenHome(){
        busy(true);
        executor.execute(() -> {
            List<Category> fetched = new ArrayList<>();
            List<NewsRepository.SiteModule> mods = new ArrayList<>();
            Exception categoryError = null;
            try { fetched = NewsRepository.fetchCategories(); } catch(Exception e) { categoryError = e; }
            try { mods = NewsRepository.fetchActiveModules(); } catch(Exception ignored) {}
            // Lambdas can only capture effectively final variables, so the reassigned locals are
            // copied into final ones here.
            List<Category> finalFetched = fetched; List<NewsRepository.SiteModule> finalMods = mods; Exception finalCategoryError = categoryError;
            runOnUiThread(() -> {
                categories.clear(); categories.addAll(finalFetched);
                activeModules.clear(); activeModules.addAll(finalMods);
                rebuildDrawerCategories(); rebuildDrawerModules(); busy(false);
                openRequestedScreen();
                if(finalCategoryError!=null && categories.isEmpty()) toast("Siteye erişim kurulamadı. Yenilemek için Anasayfa'ya dokunun.");
            });
        });
    }

    /**
     * Checks in priority order. A push target URL wins: its extras are consumed and the page opens
     * with nothing else run. Next comes the beta-check flag, and then the `screen` extra, with a
     * missing or unknown value falling back to home. Each extra is removed once used, so a later
     * call from `onNewIntent` does not replay an old request.
     */
    private void openRequestedScreen(){
        String pushUrl = getIntent().getStringExtra("fcm_target_url");
        if (pushUrl != null && !pushUrl.trim().isEmpty()) {
            String pushTitle = getIntent().getStringExtra("fcm_title");
            getIntent().removeExtra("fcm_target_url");
            getIntent().removeExtra("fcm_title");
            // A push without a title falls back to the app name as the page title.
            NativeRouter.open(this, pushUrl, pushTitle == null ? "GB Son Kale" : pushTitle);
            return;
        }
        if (getIntent().getBooleanExtra("check_beta_update", false)) {
            getIntent().removeExtra("check_beta_update");
            if (AppPrefs.betaUpdatesEnabled(this)) BetaUpdateManager.checkInteractive(this);
        }
        String screen=getIntent().getStringExtra("screen");
        if("search".equals(screen)) { selectNav(1); showSearch(); }
        else if("columns".equals(screen)) { selectNav(2); showColumns(); }
        else if("authors".equals(screen)) showAuthors();
        else if("saved".equals(screen)) { selectNav(3); showSaved(); }
        else if("video".equals(screen) || "live".equals(screen)) openLiveVideo();
        else if("settings".equals(screen)) showSettings();
        else if("alerts".equals(screen) || "notifications".equals(screen)) startActivity(new Intent(this, AlertsActivity.class));
        else if("chat".equals(screen)) startActivity(new Intent(this, ChatActivity.class));
        else if("account".equals(screen)) startActivity(new Intent(this, AccountActivity.class));
        else showHome();
        // Runs on every path after the push check, including the fallback to home.
        getIntent().removeExtra("screen");
    }

    /**
     * Builds the headline strip and the full list right away, then fills both in the background. A
     * headline failure is tolerated by using an empty list. With no categories selected, the
     * general home feed is used. Otherwise each selected category is fetched and the results are
     * merged. An exception from `fetchHome` reaches the outer catch, which clears the list and
     * shows the error message.
     */
    private void showHome(){
        headerTitle.setText("GB SON KALE"); body.removeAllViews(); busy(true);
        LinearLayout page=new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setBackgroundColor(ThemeHelper.bg(this)); body.addView(page,new FrameLayout.LayoutParams(-1,-1));

        TextView headlineTitle=sectionLabel("MANŞETLER"); headlineTitle.setPadding(dp(14),dp(10),dp(14),dp(6)); page.addView(headlineTitle,new LinearLayout.LayoutParams(-1,dp(38)));
        HorizontalScrollView headlineScroll=new HorizontalScrollView(this); headlineScroll.setHorizontalScrollBarEnabled(false); LinearLayout headlineRow=new LinearLayout(this); headlineRow.setOrientation(LinearLayout.HORIZONTAL); headlineRow.setPadding(dp(10),0,dp(10),dp(8)); headlineScroll.addView(headlineRow,new FrameLayout.LayoutParams(-2,-1)); page.addView(headlineScroll,new LinearLayout.LayoutParams(-1,dp(222)));

        TextView allTitle=sectionLabel("TÜM HABERLER"); allTitle.setPadding(dp(14),dp(8),dp(14),dp(5)); page.addView(allTitle,new LinearLayout.LayoutParams(-1,dp(34)));
        ListView list=createNewsList(); page.addView(list,new LinearLayout.LayoutParams(-1,0,1));

        executor.execute(()->{
            try {
                List<NewsItem> headlines;
                try { headlines=NewsRepository.fetchHeadlines(); } catch(Exception ignored){ headlines=new ArrayList<>(); }
                Set<String> selected=AppPrefs.selectedSlugs(this); List<NewsItem> result;
                // The merge keys items by URL in a `LinkedHashMap` and uses `putIfAbsent`. If two
                // selected categories both return the same article, only the first copy is kept. A
                // category whose fetch throws is skipped, and the others still count.
                if(selected.isEmpty()) result=NewsRepository.fetchHome();
                else { Map<String,NewsItem> merged=new LinkedHashMap<>(); for(String slug:selected){ try{for(NewsItem n:NewsRepository.fetchCategory(slug)) merged.putIfAbsent(n.url,n);}catch(Exception ignored){} } result=new ArrayList<>(merged.values()); }
                sortNewestFirst(result); List<NewsItem> finalHeadlines=headlines; List<NewsItem> finalResult=result;
                // With no headlines, the title and the scroller are hidden and their heights set
                // to 0, so the full list moves up into their space.
                runOnUiThread(()->{ if(stale(list)) return; headlineRow.removeAllViews(); for(NewsItem n:finalHeadlines) headlineRow.addView(headlineCard(n)); if(finalHeadlines.isEmpty()){ headlineTitle.setVisibility(View.GONE); headlineScroll.setVisibility(View.GONE); LinearLayout.LayoutParams hp=(LinearLayout.LayoutParams)headlineScroll.getLayoutParams(); hp.height=0; headlineScroll.setLayoutParams(hp); LinearLayout.LayoutParams ht=(LinearLayout.LayoutParams)headlineTitle.getLayoutParams(); ht.height=0; headlineTitle.setLayoutParams(ht); } currentNews.clear(); currentNews.addAll(finalResult); bindNewsList(list,false); busy(false); });
            } catch(Exception e){ runOnUiThread(()->{ if(stale(list)) return; currentNews.clear(); bindNewsList(list,false); busy(false); toast("Haberler alınamadı: "+safeMsg(e)); }); }
        });
    }

    /**
     * Builds a fixed 270x205dp card with a 132dp image and a title of up to three lines. A missing
     * or empty image URL shows the logo instead. Tapping the card opens the article.
     */
    private View headlineCard(NewsItem n){
        LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setBackground(roundBg(ThemeHelper.card(this),12,ThemeHelper.border(this))); card.setElevation(dp(2));
        ImageView im=new ImageView(this); im.setScaleType(ImageView.ScaleType.CENTER_CROP); im.setBackgroundColor(ThemeHelper.border(this));
        if(n.imageUrl!=null && !n.imageUrl.isEmpty()) ImageLoader.into(n.imageUrl,im); else im.setImageResource(R.drawable.logo_gb); card.addView(im,new LinearLayout.LayoutParams(-1,dp(132)));
        TextView title=new TextView(this); title.setText(n.title); title.setTextColor(ThemeHelper.text(this)); title.setTextSize(14); title.setTypeface(Typeface.DEFAULT,Typeface.BOLD); title.setMaxLines(3); title.setPadding(dp(10),dp(8),dp(10),dp(8)); card.addView(title,new LinearLayout.LayoutParams(-1,0,1));
        card.setOnClickListener(v->openDetail(n)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(270),dp(205)); p.setMargins(dp(4),0,dp(8),0); card.setLayoutParams(p); return card;
    }

    /**
     * Shows one category's articles, titled with its name in upper case, with the hero flag set to
     * true for `NewsAdapter`. A failure leaves the list empty and shows a toast.
     */
    private void showCategory(Category c){ headerTitle.setText(c.name.toUpperCase()); body.removeAllViews(); busy(true); ListView list=createNewsList(); body.addView(list,new FrameLayout.LayoutParams(-1,-1)); executor.execute(()->{ try{ List<NewsItem> result=NewsRepository.fetchCategory(c.slug); runOnUiThread(()->{ if(stale(list)) return; currentNews.clear(); currentNews.addAll(result); bindNewsList(list,true); busy(false); }); }catch(Exception e){ runOnUiThread(()->{busy(false); toast("Kategori alınamadı");}); }}); }

    /**
     * An empty result and a failed fetch get different toasts, so the user can tell "no posts"
     * apart from "could not load".
     */
    private void showColumns(){
        headerTitle.setText("KÖŞE YAZILARI");
        body.removeAllViews();
        busy(true);
        ListView list=createNewsList();
        body.addView(list,new FrameLayout.LayoutParams(-1,-1));
        executor.execute(()->{
            try {
                List<NewsItem> result=NewsRepository.fetchColumns();
                runOnUiThread(()->{
                    if(stale(list)) return;
                    currentNews.clear();
                    currentNews.addAll(result);
                    bindNewsList(list,true);
                    busy(false);
                    if(result.isEmpty()) toast("Köşe yazarlarının yayımlanmış yazısı bulunamadı");
                });
            } catch(Exception e){
                runOnUiThread(()->{busy(false); toast("Köşe yazıları alınamadı");});
            }
        });
    }

    /**
     * A reply for a list no longer on screen (the user moved on) only stops the progress strip, so
     * it can't refill `currentNews` under the list that now shows.
     */
    private boolean stale(ListView list){ if(list.isAttachedToWindow()) return false; busy(false); return true; }
    /**
     * The divider height is 0 so list rows draw their own spacing.
     */
    private ListView createNewsList(){ ListView l=new ListView(this); l.setDividerHeight(0); l.setBackgroundColor(ThemeHelper.bg(this)); return l; }
    /**
     * Creates a new `NewsAdapter` over `currentNews` each time, and clicks look items up in that
     * same list by position. When the list is empty, an empty-state text is added to `body` and
     * set as the list's empty view.
     */
    private void bindNewsList(ListView l,boolean hero){ NewsAdapter a=new NewsAdapter(this,currentNews,hero); l.setAdapter(a); l.setOnItemClickListener((p,v,pos,id)->openDetail(currentNews.get(pos))); if(currentNews.isEmpty()) l.setEmptyView(emptyView("Haber bulunamadı")); }

    /**
     * Builds only the search form, and nothing is fetched until the button is pressed. The search
     * box is always the first child of `col`, which `runSearch` relies on.
     */
    private void showSearch(){ headerTitle.setText("HABER ARA"); body.removeAllViews(); LinearLayout col=new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(dp(14),dp(16),dp(14),dp(8)); col.setBackgroundColor(ThemeHelper.bg(this)); body.addView(col,new FrameLayout.LayoutParams(-1,-1));
        LinearLayout searchBox=new LinearLayout(this); searchBox.setGravity(Gravity.CENTER_VERTICAL); searchBox.setBackground(roundBg(ThemeHelper.card(this),12,ThemeHelper.border(this)));
        EditText q=new EditText(this); q.setHint("Aradığınız haberi yazın"); q.setSingleLine(); q.setTextColor(ThemeHelper.text(this)); q.setHintTextColor(ThemeHelper.muted(this)); q.setBackgroundColor(Color.TRANSPARENT);
        searchBox.addView(q,new LinearLayout.LayoutParams(0,dp(52),1));
        Button b=new Button(this); b.setText("Ara"); b.setTextColor(Color.WHITE); b.setBackground(roundBg(ThemeHelper.accent(),10,0)); b.setOnClickListener(v->runSearch(q.getText().toString(),col));
        LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(dp(72),dp(44)); bp.setMargins(dp(6),dp(4),dp(4),dp(4)); searchBox.addView(b,bp);
        col.addView(searchBox,new LinearLayout.LayoutParams(-1,dp(60))); TextView hint=new TextView(this); hint.setText("GB Son Kale haber arşivinde ara"); hint.setTextColor(ThemeHelper.muted(this)); hint.setGravity(Gravity.CENTER); hint.setPadding(0,dp(20),0,0); hint.setId(VIEW_SEARCH_HINT_ID); col.addView(hint,new LinearLayout.LayoutParams(-1,-2)); }

    /**
     * Rejects a query that is blank after trimming, but passes the untrimmed text to
     * `NewsRepository.search`. Before showing results it removes the hint and every child after
     * index 0. Only the search box remains, so repeated searches replace the old result list
     * instead of stacking a new one under it.
     */
    private void runSearch(String query, LinearLayout col){
        if(query.trim().isEmpty()){toast("Arama kelimesi girin");return;}
        View old=col.findViewById(VIEW_SEARCH_HINT_ID); if(old!=null)col.removeView(old);
        if(col.getChildCount()>1) col.removeViews(1,col.getChildCount()-1);
        ListView list=createNewsList(); col.addView(list,new LinearLayout.LayoutParams(-1,0,1)); busy(true);
        executor.execute(()->{ try{ List<NewsItem> result=NewsRepository.search(query); runOnUiThread(()->{ if(stale(list)) return; currentNews.clear(); currentNews.addAll(result); NewsAdapter a=new NewsAdapter(this,currentNews,false); list.setAdapter(a); list.setOnItemClickListener((p,v,pos,id)->openDetail(currentNews.get(pos))); busy(false); if(result.isEmpty()) toast("Sonuç bulunamadı"); }); }catch(Exception e){ runOnUiThread(()->{busy(false); toast("Arama yapılamadı");}); }}); }

    /**
     * Author rows are appended below the title inside a scroll view. An empty result and a failure
     * each show a centred message in place of the rows.
     */
    private void showAuthors(){ headerTitle.setText("YAZARLAR"); body.removeAllViews(); ScrollView scroll=new ScrollView(this); LinearLayout col=new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(dp(12),dp(12),dp(12),dp(18)); scroll.addView(col); body.addView(scroll,new FrameLayout.LayoutParams(-1,-1)); TextView title=sectionLabel("YAZARLAR"); title.setTextSize(24); title.setTextColor(ThemeHelper.text(this)); col.addView(title); busy(true); executor.execute(()->{ try{ List<AuthorItem> authors=NewsRepository.fetchAuthors(); runOnUiThread(()->{ busy(false); if(authors.isEmpty()) col.addView(emptyText("Yazar listesi bulunamadı")); else for(AuthorItem a:authors) col.addView(authorRow(a)); }); }catch(Exception e){ runOnUiThread(()->{busy(false); col.addView(emptyText("Yazarlar alınamadı"));}); }}); }
    /**
     * The row's click passes the author's name, URL, image and subtitle to `AuthorActivity`. The
     * outer wrapper exists only to add 8dp of spacing below each row.
     */
    private View authorRow(AuthorItem a){ LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(10),dp(12),dp(10),dp(12)); row.setBackground(roundBg(ThemeHelper.card(this),10,ThemeHelper.border(this))); ImageView im=new ImageView(this); im.setScaleType(ImageView.ScaleType.CENTER_CROP); if(a.imageUrl.isEmpty()) im.setImageResource(R.drawable.logo_gb); else ImageLoader.into(a.imageUrl,im); row.addView(im,new LinearLayout.LayoutParams(dp(72),dp(72))); LinearLayout tx=new LinearLayout(this); tx.setOrientation(LinearLayout.VERTICAL); tx.setPadding(dp(12),0,0,0); TextView n=new TextView(this); n.setText(a.name.toUpperCase()); n.setTextColor(ThemeHelper.accent()); n.setTypeface(Typeface.DEFAULT,Typeface.BOLD); n.setTextSize(14); TextView t=new TextView(this); t.setText(a.title); t.setTextColor(ThemeHelper.text(this)); t.setTextSize(14); t.setPadding(0,dp(4),0,0); tx.addView(n); tx.addView(t); row.addView(tx,new LinearLayout.LayoutParams(0,-2,1)); LinearLayout outer=new LinearLayout(this); outer.setPadding(0,0,0,dp(8)); outer.addView(row,new LinearLayout.LayoutParams(-1,-2)); row.setOnClickListener(v -> { Intent i=new Intent(this, AuthorActivity.class); i.putExtra("name", a.name); i.putExtra("url", a.url); i.putExtra("image", a.imageUrl); i.putExtra("subtitle", a.title); startActivity(i); }); return outer; }

    /**
     * Reads saved articles from preferences on the calling thread, so there is no fetch and the
     * progress bar is not used. Clicks index into `currentNews` the same way as on the other
     * lists.
     */
    private void showSaved(){ headerTitle.setText("DAHA SONRA OKU"); body.removeAllViews(); List<NewsItem> saved=AppPrefs.savedNews(this); ListView list=createNewsList(); body.addView(list,new FrameLayout.LayoutParams(-1,-1)); currentNews.clear(); currentNews.addAll(saved); NewsAdapter a=new NewsAdapter(this,currentNews,false); list.setAdapter(a); list.setOnItemClickListener((p,v,pos,id)->openDetail(currentNews.get(pos))); if(saved.isEmpty()) emptyView("Henüz kaydedilmiş haber yok"); }

    private void openLiveVideo(){ startActivity(new Intent(this, LiveVideoActivity.class)); }

    private void showStaticPage(String title,String url){ NativeRouter.open(this,url,title); }

    /**
     * Builds the whole form from the current preferences, and nothing is stored until "Ayarları
     * Kaydet" is pressed. Each category checkbox keeps its slug in its tag. If no selection has
     * been saved yet, every box starts checked.
     */
    private void showSettings(){ headerTitle.setText("AYARLAR"); body.removeAllViews();
        ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); LinearLayout col=new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(dp(16),dp(14),dp(16),dp(28)); col.setBackgroundColor(ThemeHelper.bg(this)); scroll.addView(col); body.addView(scroll,new FrameLayout.LayoutParams(-1,-1));
        TextView appearance=settingsHeader("Görünüm"); col.addView(appearance); TextView appearanceDesc=settingsDescription("Uygulamanın açık, koyu veya telefonun sistem temasını kullanmasını seçin."); col.addView(appearanceDesc);
        // Each radio button is checked when its mode matches the stored theme mode; the group
        // starts with none checked if the stored value matches none of the three.
        RadioGroup themeGroup=new RadioGroup(this); themeGroup.setOrientation(LinearLayout.VERTICAL); themeGroup.setBackground(roundBg(ThemeHelper.card(this),12,ThemeHelper.border(this))); String currentTheme=AppPrefs.themeMode(this); RadioButton system=themeRadio("Sistem ayarını kullan", "system", currentTheme); RadioButton light=themeRadio("Açık tema", "light", currentTheme); RadioButton dark=themeRadio("Koyu tema", "dark", currentTheme); themeGroup.addView(system); themeGroup.addView(light); themeGroup.addView(dark); col.addView(themeGroup,new LinearLayout.LayoutParams(-1,-2));
        TextView notifyTitle=settingsHeader("Sohbet Bildirimleri"); notifyTitle.setPadding(0,dp(26),0,dp(5)); col.addView(notifyTitle);
        col.addView(settingsDescription("Yeni sohbet mesajı geldiğinde Android bildirimi gösterir. Bildirime dokunduğunuzda ilgili sohbet odası açılır."));
        final CheckBox chatNotify=new CheckBox(this); chatNotify.setText("Sohbet bildirimlerini aç"); chatNotify.setTextSize(15); chatNotify.setTextColor(ThemeHelper.text(this)); chatNotify.setPadding(dp(12),dp(5),dp(12),dp(5)); chatNotify.setChecked(AppPrefs.chatNotificationsEnabled(this)); chatNotify.setBackground(roundBg(ThemeHelper.card(this),12,ThemeHelper.border(this))); col.addView(chatNotify,new LinearLayout.LayoutParams(-1,dp(58)));
        if(!AppPrefs.isLoggedIn(this)) { TextView chatLoginNote=settingsDescription("Sohbet bildirimi için üyelik girişi gerekir. Ayar açık kalabilir; giriş yaptıktan sonra otomatik devreye girer."); chatLoginNote.setPadding(0,dp(6),0,0); col.addView(chatLoginNote); }
        TextView betaTitle=settingsHeader("Beta Güncellemeleri"); betaTitle.setPadding(0,dp(26),0,dp(5)); col.addView(betaTitle);
        col.addView(settingsDescription("İsterseniz test amaçlı beta sürümleri portal.example üzerinden kontrol eder. Kapalıyken beta APK kontrolü veya indirmesi yapılmaz."));
        final CheckBox betaUpdates=new CheckBox(this); betaUpdates.setText("Beta güncellemeleri al"); betaUpdates.setTextSize(15); betaUpdates.setTextColor(ThemeHelper.text(this)); betaUpdates.setPadding(dp(12),dp(5),dp(12),dp(5)); betaUpdates.setChecked(AppPrefs.betaUpdatesEnabled(this)); betaUpdates.setBackground(roundBg(ThemeHelper.card(this),12,ThemeHelper.border(this))); col.addView(betaUpdates,new LinearLayout.LayoutParams(-1,dp(58))); TextView betaNote=settingsDescription("Açıldığında uygulama açılışta ve yaklaşık 6 saatte bir beta sürüm kontrolü yapar. Yeni beta varsa kurulumdan önce onayınız istenir."); betaNote.setPadding(0,dp(6),0,0); col.addView(betaNote);
        TextView categoriesTitle=settingsHeader("Haber Kategorileri"); categoriesTitle.setPadding(0,dp(26),0,dp(5)); col.addView(categoriesTitle);
        col.addView(settingsDescription("Anasayfada çekilecek haber kategorilerini işaretleyin. Aynı seçimler yeni haber bildirimlerinde de kullanılır."));
        LinearLayout checksBox=new LinearLayout(this); checksBox.setOrientation(LinearLayout.VERTICAL); checksBox.setPadding(dp(6),dp(5),dp(6),dp(5)); checksBox.setBackground(roundBg(ThemeHelper.card(this),12,ThemeHelper.border(this))); Set<String> selected=AppPrefs.selectedSlugs(this); final boolean firstUse=selected.isEmpty(); List<CheckBox> checks=new ArrayList<>();
        for(Category c:categories){ CheckBox cb=new CheckBox(this); cb.setText(c.name); cb.setTag(c.slug); cb.setTextSize(15); cb.setTextColor(ThemeHelper.text(this)); cb.setPadding(dp(6),dp(3),dp(6),dp(3)); cb.setChecked(firstUse || selected.contains(c.slug)); checksBox.addView(cb,new LinearLayout.LayoutParams(-1,dp(48))); checks.add(cb); }
        if(categories.isEmpty()) checksBox.addView(settingsDescription("Kategori listesi henüz alınamadı. İnternet bağlantısını kontrol edip Ayarlar ekranını yeniden açın."));
        col.addView(checksBox,new LinearLayout.LayoutParams(-1,-2));
        // These buttons only change the checkbox states on screen; nothing is saved until the save
        // button is pressed.
        LinearLayout quick=new LinearLayout(this); quick.setGravity(Gravity.END); quick.setPadding(0,dp(8),0,0); Button all=smallButton("Tümünü Seç"); all.setOnClickListener(v->{for(CheckBox box:checks) box.setChecked(true);}); Button none=smallButton("Temizle"); none.setOnClickListener(v->{for(CheckBox box:checks) box.setChecked(false);}); quick.addView(all,new LinearLayout.LayoutParams(dp(118),dp(42))); LinearLayout.LayoutParams np=new LinearLayout.LayoutParams(dp(94),dp(42)); np.leftMargin=dp(8); quick.addView(none,np); col.addView(quick);
        Button save=new Button(this); save.setText("Ayarları Kaydet"); save.setAllCaps(false); save.setTextSize(16); save.setTypeface(Typeface.DEFAULT,Typeface.BOLD); save.setTextColor(Color.WHITE); save.setBackground(roundBg(ThemeHelper.accent(),12,0)); LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(-1,dp(54)); sp.topMargin=dp(22); col.addView(save,sp);
        // Collects the slugs of the checked boxes and requires at least one when any boxes exist.
        // If categories never loaded, the empty set is saved, which `showHome` treats as no
        // selection. The theme comes from the checked radio's tag and defaults to "system".
        // Turning chat notifications on resets the last message id to 0 and runs a sync, while
        // turning them off cancels it. Turning beta updates on checks at once, and turning them
        // off clears any pending update. A theme change recreates the activity; otherwise the app
        // returns home.
        save.setOnClickListener(v->{ Set<String> newSelected=new HashSet<>(); for(CheckBox checkBox:checks) if(checkBox.isChecked() && checkBox.getTag()!=null) newSelected.add(String.valueOf(checkBox.getTag())); if(!checks.isEmpty() && newSelected.isEmpty()){ toast("En az bir haber kategorisi seçin"); return; } String newMode="system"; int id=themeGroup.getCheckedRadioButtonId(); View checked=themeGroup.findViewById(id); if(checked!=null && checked.getTag()!=null) newMode=String.valueOf(checked.getTag()); boolean themeChanged=!newMode.equals(AppPrefs.themeMode(this)); boolean oldChatNotify=AppPrefs.chatNotificationsEnabled(this); boolean newChatNotify=chatNotify.isChecked(); boolean oldBetaUpdates=AppPrefs.betaUpdatesEnabled(this); boolean newBetaUpdates=betaUpdates.isChecked(); AppPrefs.setThemeMode(this,newMode); AppPrefs.saveSelected(this,newSelected); AppPrefs.setChatNotificationsEnabled(this,newChatNotify); AppPrefs.setBetaUpdatesEnabled(this,newBetaUpdates); if(newChatNotify && !oldChatNotify) AppPrefs.setLastChatMessageId(this,0L); if(newChatNotify) ChatSyncScheduler.runSoon(this); else ChatSyncScheduler.cancel(this); BetaUpdateScheduler.update(this); if(newBetaUpdates && !oldBetaUpdates) BetaUpdateManager.checkInteractive(this); if(!newBetaUpdates && oldBetaUpdates) BetaUpdateManager.clearPending(this); NewsSyncScheduler.runSoon(this); toast("Ayarlar kaydedildi"); if(themeChanged) recreate(); else { selectNav(0); showHome(); } }); }

    private TextView settingsHeader(String text){TextView t=new TextView(this); t.setText(text); t.setTextColor(ThemeHelper.text(this)); t.setTextSize(21); t.setTypeface(Typeface.DEFAULT,Typeface.BOLD); t.setPadding(0,dp(5),0,dp(5)); return t;}
    private TextView settingsDescription(String text){TextView t=new TextView(this); t.setText(text); t.setTextColor(ThemeHelper.muted(this)); t.setTextSize(13); t.setLineSpacing(0,1.08f); t.setPadding(0,0,0,dp(10)); return t;}
    /**
     * Each radio gets a generated id so the `RadioGroup` can report which one is checked. The tag
     * carries the mode string that the save handler reads.
     */
    private RadioButton themeRadio(String text,String mode,String current){RadioButton r=new RadioButton(this); r.setId(View.generateViewId()); r.setText(text); r.setTag(mode); r.setTextColor(ThemeHelper.text(this)); r.setTextSize(15); r.setPadding(dp(8),0,dp(8),0); r.setChecked(mode.equals(current)); r.setLayoutParams(new RadioGroup.LayoutParams(-1,dp(50))); return r;}
    private Button smallButton(String text){Button b=new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(12); b.setTextColor(ThemeHelper.text(this)); b.setBackground(roundBg(ThemeHelper.card(this),9,ThemeHelper.border(this))); return b;}

    /**
     * Passes the article's fields to `DetailActivity` as extras.
     */
    private void openDetail(NewsItem n){ Intent intent=new Intent(this, DetailActivity.class); intent.putExtra("url",n.url); intent.putExtra("title",n.title); intent.putExtra("image",n.imageUrl); intent.putExtra("category",n.category); intent.putExtra("summary",n.summary); intent.putExtra("categorySlug",n.categorySlug); intent.putExtra("published",n.publishedAt); startActivity(intent); }
    /**
     * Sorts by plain string comparison of `publishedAt` in reverse order, and treats null items or
     * dates as an empty string, so they sort last. This matches time order only when the strings
     * share a format that sorts correctly as text.
     */
    private void sortNewestFirst(List<NewsItem> items){ items.sort((a,b)->{String ad=a!=null&&a.publishedAt!=null?a.publishedAt:""; String bd=b!=null&&b.publishedAt!=null?b.publishedAt:""; return bd.compareTo(ad);}); }

    /**
     * Only moves the highlight; the caller still has to open the matching screen.
     */
    private void selectNav(int n){selectedNav=n; updateBottomSelection(true);}
    /**
     * Adds the empty-state text to `body` on top of whatever is there, and returns it so the
     * caller can use it as a list's empty view.
     */
    private TextView emptyView(String text){TextView t=emptyText(text); body.addView(t,new FrameLayout.LayoutParams(-1,-1)); return t;}
    private TextView emptyText(String text){TextView t=new TextView(this); t.setText(text); t.setTextColor(ThemeHelper.muted(this)); t.setTextSize(16); t.setGravity(Gravity.CENTER); t.setPadding(dp(16),dp(40),dp(16),dp(40)); return t;}

    /**
     * Gets the push token asynchronously. On success it stores a non-blank token and then syncs
     * the device record on the executor. A failed task or a blank token changes nothing.
     */
    private void syncFirebaseToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) return;
            String token = task.getResult();
            if (token == null || token.trim().isEmpty()) return;
            AppPrefs.setFcmToken(getApplicationContext(), token);
            executor.execute(() -> { try { DeviceRepository.sync(getApplicationContext()); } catch (Exception ignored) {} });
        });
    }

    /**
     * The runtime notification permission exists only from API 33, so older versions return at
     * once. The request is made only if the permission is not already granted.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATION_PERMISSION);
        }
    }

    /**
     * A grant triggers a news sync soon, so notifications can start without waiting for the
     * schedule. A denial does nothing.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_NOTIFICATION_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            NewsSyncScheduler.runSoon(this);
        }
    }

    /**
     * Does nothing if the progress bar has not been created yet.
     */
    private void busy(boolean value){ if(progress!=null) progress.setVisibility(value?View.VISIBLE:View.GONE); }
    private void toast(String s){Toast.makeText(this,s,Toast.LENGTH_SHORT).show();}
    /**
     * Falls back to a generic connection-error text when the exception carries no message.
     */
    private String safeMsg(Exception e){return e!=null&&e.getMessage()!=null?e.getMessage():"bağlantı hatası";}
    /**
     * The radius is given in dp. A stroke of 0 means no border; any other value is used as a 1dp
     * border colour, so a fully transparent colour (0) can never be used as a stroke.
     */
    private GradientDrawable roundBg(int color,int radius,int stroke){GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); if(stroke!=0) d.setStroke(dp(1),stroke); return d;}
    /**
     * Used for the round menu button and the bottom-bar bubbles, where the selected bubble is
     * white and the others transparent.
     */
    private GradientDrawable circleBg(int color){GradientDrawable d=new GradientDrawable(); d.setShape(GradientDrawable.OVAL); d.setColor(color); return d;}
    /**
     * Converts dp to pixels and rounds the result. For example, at density 2.75, dp(76) is 209px.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}


    /**
     * Replaces the stored intent so `getIntent` returns the new extras. The screen is re-routed
     * only once the body exists.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (body != null) openRequestedScreen();
    }

    /**
     * Closes an open drawer first. From any other tab, back returns to home, and only on home does
     * the activity handle back normally.
     */
    @Override public void onBackPressed(){ if(drawerOpen) closeDrawer(); else if(selectedNav!=0){selectNav(0); showHome();} else super.onBackPressed(); }
    /**
     * Stops the worker threads before the activity is torn down.
     */
    @Override protected void onDestroy(){ executor.shutdownNow(); super.onDestroy(); }
    /**
     * Per-tab references that `navItem` stores in the view's tag, so the selection code can
     * restyle a tab without searching its children.
     */
    private static final class NavHolder {final FrameLayout bubble; final ImageView icon; final TextView label; final int index; NavHolder(FrameLayout bubble, ImageView icon, TextView label, int index){this.bubble=bubble;this.icon=icon;this.label=label;this.index=index;}}
}
