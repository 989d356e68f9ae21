/*
 * Shows two notification lists on one scrolling screen and lets the user mark items read or delete
 * them: device alerts, whose read state and deletions stay on the phone, and account
 * notifications, whose changes go to a server first. Every render reads only from the AppPrefs
 * caches and never from the network. Network work runs on one background thread, which writes
 * fresh results into those caches and then posts a re-render to the UI thread. Because that
 * executor runs tasks one at a time in submission order, syncs, fetches, mark-read calls and
 * deletes never overlap. After every change the combined unread count is pushed to the badge, and
 * the whole content list is rebuilt from scratch.
 */
package com.sysalin.gbsonkale.ui;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.Toast;

import com.sysalin.gbsonkale.R;
import com.sysalin.gbsonkale.model.AppAlert;
import com.sysalin.gbsonkale.model.MemberNotification;
import com.sysalin.gbsonkale.net.AppAlertRepository;
import com.sysalin.gbsonkale.net.DeviceRepository;
import com.sysalin.gbsonkale.net.MemberNotificationRepository;
import com.sysalin.gbsonkale.notify.NotificationHelper;
import com.sysalin.gbsonkale.prefs.AppPrefs;
import com.sysalin.gbsonkale.util.ThemeHelper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AlertsActivity extends Activity {
    /**
     * A single worker thread keeps network calls and the cache writes that follow them strictly
     * ordered; onDestroy stops it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The container that renderCurrent empties and refills. Every section builder appends to it,
     * so buildUi must run before any render.
     */
    private LinearLayout content;
    /**
     * A thin indeterminate bar, shown while refresh or a member delete is running and hidden again
     * on the UI thread when it finishes.
     */
    private ProgressBar progress;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ThemeHelper.applyWindow(this);
        buildUi();
        // Rendering the cached data first fills the screen at once, before the network refresh
        // completes. Android calls onResume right after onCreate, so a fresh start queues two
        // refreshes back to back on the executor.
        renderCurrent();
        refresh();
    }
    @Override protected void onResume() { super.onResume(); refresh(); }
    /**
     * shutdownNow interrupts the running task and drops any queued ones, so pending refreshes or
     * deletes started on this screen are abandoned.
     */
    @Override protected void onDestroy() { executor.shutdownNow(); super.onDestroy(); }

    private void buildUi() {
        // A LayoutParams width or height of -1 means MATCH_PARENT, and -2 means WRAP_CONTENT.
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(ThemeHelper.bg(this));
        root.addView(topBar(), new LinearLayout.LayoutParams(-1, dp(72)));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); progress.setVisibility(View.GONE);
        root.addView(progress, new LinearLayout.LayoutParams(-1, dp(3)));
        // Height 0 with weight 1 lets the ScrollView take all the height left below the 72dp bar
        // and the 3dp progress strip.
        ScrollView sc = new ScrollView(this); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(14), dp(14), dp(14), dp(28)); sc.addView(content); root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root);
    }

    private View topBar() {
        FrameLayout tb = new FrameLayout(this); tb.setBackgroundColor(ThemeHelper.card(this)); tb.setElevation(dp(4));
        ImageButton back = new ImageButton(this); back.setImageResource(R.drawable.ic_back); back.setColorFilter(ThemeHelper.text(this)); back.setBackground(circleBg(ThemeHelper.border(this))); back.setPadding(dp(13),dp(13),dp(13),dp(13)); back.setOnClickListener(v->finish());
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.START | Gravity.CENTER_VERTICAL); p.leftMargin = dp(12); tb.addView(back, p);
        // The 70dp side margins keep the centred title clear of the 48dp icons, which sit 12dp
        // from each edge and so reach 60dp.
        TextView t = text("BİLDİRİMLER", 17, true, ThemeHelper.text(this)); t.setGravity(Gravity.CENTER); FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-1,-1); tp.setMargins(dp(70),0,dp(70),0); tb.addView(t, tp);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.logo_gb); logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE); FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.END | Gravity.CENTER_VERTICAL); ip.rightMargin = dp(12); tb.addView(logo, ip); return tb;
    }

    /**
     * Runs on the worker thread in three steps (device sync, app alert history, member
     * notifications), then updates the badge and re-renders on the UI thread.
     */
    private void refresh() {
        progress.setVisibility(View.VISIBLE);
        executor.execute(() -> {
            String err = "";
            // A failed device sync is ignored entirely and never reaches the error toast.
            try { DeviceRepository.sync(getApplicationContext()); } catch (Exception ignored) {}
            // The cache is replaced only when the fetch succeeds. On failure the old cached alerts
            // stay visible, and a null exception message becomes "".
            try { List<AppAlert> alerts = AppAlertRepository.fetchHistory(this); AppPrefs.cacheAlerts(this, alerts); } catch (Exception e) { err = e.getMessage() == null ? "" : e.getMessage(); }
            if (AppPrefs.isLoggedIn(this)) {
                try {
                    // Member notifications are fetched only for a logged-in user with the stored
                    // token, and the cached list and unread count are replaced together. A member
                    // error is kept only if the alert fetch did not already set one, so at most
                    // one message is shown.
                    MemberNotificationRepository.Result r = MemberNotificationRepository.fetch(AppPrefs.memberToken(this), 0L, 150);
                    AppPrefs.replaceMemberNotifications(this, r.items, r.unreadCount);
                } catch (Exception e) { if (err.isEmpty()) err = e.getMessage() == null ? "" : e.getMessage(); }
            }
            // The badge counts member notifications only while logged in; for example, 3 unread
            // alerts plus 2 unread member notifications give 5.
            int unread = AppPrefs.unreadAlertCount(this) + (AppPrefs.isLoggedIn(this) ? AppPrefs.memberUnreadCount(this) : 0);
            NotificationHelper.updateMemberBadge(this, unread);
            // err is copied into a final local because the lambda can only capture effectively
            // final variables. A toast appears only for a non-empty message.
            String finalErr = err; runOnUiThread(() -> { progress.setVisibility(View.GONE); renderCurrent(); if (!finalErr.isEmpty()) Toast.makeText(this, finalErr, Toast.LENGTH_SHORT).show(); });
        });
    }

    /**
     * Rebuilds the whole list from the caches alone, so it is cheap and can be called after any
     * local or server change.
     */
    private void renderCurrent() {
        content.removeAllViews();
        List<AppAlert> appAlerts = AppPrefs.cachedAlerts(this);
        List<MemberNotification> memberAlerts = AppPrefs.cachedMemberNotifications(this);
        int memberUnread = AppPrefs.isLoggedIn(this) ? AppPrefs.memberUnreadCount(this) : 0;
        int appUnread = AppPrefs.unreadAlertCount(this);
        // The header total uses the same sum as the badge, so logged-out users never count member
        // notifications.
        int total = memberUnread + appUnread;
        LinearLayout header = new LinearLayout(this); header.setOrientation(LinearLayout.VERTICAL); header.setPadding(dp(2),0,dp(2),dp(10));
        TextView title = text("Bildirim Merkezim", 27, true, ThemeHelper.text(this)); header.addView(title); TextView sub = text(total + " okunmamış bildirim", 12, false, ThemeHelper.muted(this)); sub.setPadding(0,dp(3),0,0); header.addView(sub); content.addView(header);
        // The device section is drawn only when the cache has items. A logged-in user with no
        // device alerts sees no empty-state note for it.
        if (appAlerts != null && !appAlerts.isEmpty()) renderAppAlerts(appAlerts, appUnread);
        // When logged out, the screen shows a hint, an account button and, if there are no device
        // alerts, an empty-state note. It then returns early, so cached member notifications are
        // never drawn.
        if (!AppPrefs.isLoggedIn(this)) { info("Cihaz bildirimlerini üye girişi yapmadan da alabilirsiniz. Hesaba özel bildirimleri görmek için giriş yapın."); Button login=button("Üye Girişi / Hesabım"); login.setOnClickListener(v->startActivity(new Intent(this, AccountActivity.class))); content.addView(login,new LinearLayout.LayoutParams(-1,dp(50))); if (appAlerts==null||appAlerts.isEmpty()) info("Henüz cihaz bildirimi yok."); return; }
        renderMemberNotifications(memberAlerts, memberUnread);
    }

    private void renderAppAlerts(List<AppAlert> alerts, int unread) {
        sectionTitle("Uygulama / Cihaz Bildirimleri", unread + " okunmamış");
        // Read state for device alerts is looked up per id in AppPrefs; the count decides whether
        // the "delete read" button appears.
        int readCount=0; for (AppAlert a:alerts) if (AppPrefs.isAlertRead(this, a.id)) readCount++;
        LinearLayout actionWrap = new LinearLayout(this); actionWrap.setOrientation(LinearLayout.VERTICAL); actionWrap.setPadding(0,0,0,dp(10));
        // "Mark all read" appears only when the caller's unread count is above zero, and it
        // changes local storage only.
        if (unread>0) { Button readAll=smallButton("Tümünü okundu yap", false); readAll.setOnClickListener(v->{ AppPrefs.markAllAlertsRead(this); updateBadgeAndRender(); }); actionWrap.addView(readAll,new LinearLayout.LayoutParams(-1,dp(42))); }
        // This method is only called with a non-empty list, so the delete row always appears here.
        // Both bulk deletes ask for confirmation, change only the phone's storage and then
        // re-render.
        if (readCount>0||!alerts.isEmpty()){ LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); if(readCount>0){ Button rm=smallButton("Okunanları Sil", true); rm.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("Okunanları sil").setMessage("Okunmuş cihaz bildirimleri bu telefondan silinsin mi?").setNegativeButton("Vazgeç",null).setPositiveButton("Sil",(d,w)->{AppPrefs.deleteReadAlerts(this); updateBadgeAndRender();}).show()); row.addView(rm,new LinearLayout.LayoutParams(0,dp(42),1)); addGap(row);} Button all=smallButton("Tümünü Sil", true); all.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("Tümünü sil").setMessage("Tüm cihaz bildirimleri bu telefondan silinsin mi?").setNegativeButton("Vazgeç",null).setPositiveButton("Sil",(d,w)->{AppPrefs.clearAlerts(this); updateBadgeAndRender();}).show()); row.addView(all,new LinearLayout.LayoutParams(0,dp(42),1)); actionWrap.addView(row,new LinearLayout.LayoutParams(-1,dp(42))); }
        content.addView(actionWrap);
        for (AppAlert a:alerts) content.addView(appAlertCard(a));
    }

    private View appAlertCard(AppAlert a) {
        // Tapping a card marks the alert read and re-renders before opening its link, so the state
        // is saved even if the link cannot open. Its per-card delete acts at once without
        // confirmation. createdAt and targetUrl are called with isEmpty, so they must not be null.
        boolean read=AppPrefs.isAlertRead(this,a.id); LinearLayout card=baseCard(read); LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); TextView badge=text("UYGULAMA", 10, true, Color.WHITE); badge.setPadding(dp(8),dp(4),dp(8),dp(4)); badge.setBackground(roundBg(ThemeHelper.primary(),7,0)); top.addView(badge); TextView st=text(read?"OKUNDU":"YENİ",10,true,read?ThemeHelper.muted(this):ThemeHelper.accent()); st.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); top.addView(st,new LinearLayout.LayoutParams(0,-2,1)); Button del=smallButton("Sil", true); del.setTextSize(10); del.setOnClickListener(v->{AppPrefs.deleteAlert(this,a.id); updateBadgeAndRender();}); top.addView(del,new LinearLayout.LayoutParams(dp(58),dp(34))); card.addView(top); TextView tt=text(a.title,18,true,ThemeHelper.text(this)); tt.setPadding(0,dp(9),0,dp(5)); card.addView(tt); card.addView(text(a.message,14,false,ThemeHelper.text(this))); if(!a.createdAt.isEmpty()){ TextView date=text(a.createdAt,11,false,ThemeHelper.muted(this)); date.setPadding(0,dp(9),0,0); card.addView(date);} if(!a.targetUrl.isEmpty()){ TextView go=text("Bağlantıyı Aç  →",12,true,ThemeHelper.accent()); go.setPadding(0,dp(10),0,0); card.addView(go);} card.setOnClickListener(v->{AppPrefs.markAlertRead(this,a.id); updateBadgeAndRender(); if(!a.targetUrl.isEmpty()) NativeRouter.open(this, a.targetUrl, a.title);}); return wrap(card);
    }

    /**
     * Every action in this section goes through the server. Null entries are skipped both when
     * counting read items and when drawing cards, and the "delete all" button always shows when
     * the list is non-empty.
     */
    private void renderMemberNotifications(List<MemberNotification> alerts, int unread) { sectionTitle("Hesap Bildirimleri", unread+" okunmamış"); if(alerts==null||alerts.isEmpty()){ info("Hesabınıza ait bildirim yok."); return;} int readCount=0; for(MemberNotification n:alerts) if(n!=null&&n.read) readCount++; LinearLayout actions=new LinearLayout(this); actions.setOrientation(LinearLayout.VERTICAL); actions.setPadding(0,0,0,dp(10)); if(unread>0){ Button readAll=smallButton("Tümünü okundu yap", false); readAll.setOnClickListener(v->markAllMembers()); actions.addView(readAll,new LinearLayout.LayoutParams(-1,dp(42))); } LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); if(readCount>0){ Button rr=smallButton("Okunanları Sil", true); rr.setOnClickListener(v->confirmDeleteReadMembers()); row.addView(rr,new LinearLayout.LayoutParams(0,dp(42),1)); addGap(row);} Button ra=smallButton("Tümünü Sil", true); ra.setOnClickListener(v->confirmDeleteAllMembers()); row.addView(ra,new LinearLayout.LayoutParams(0,dp(42),1)); actions.addView(row,new LinearLayout.LayoutParams(-1,dp(42))); content.addView(actions); for(MemberNotification n:alerts) if(n!=null) content.addView(memberCard(n)); }

    /**
     * Unlike device alerts, read state comes from the notification object itself. Deleting asks
     * for confirmation, and tapping goes through openMember.
     */
    private View memberCard(MemberNotification n) { boolean read=n.read; LinearLayout card=baseCard(read); LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); TextView badge=text(typeLabel(n.type),10,true,Color.WHITE); badge.setPadding(dp(8),dp(4),dp(8),dp(4)); badge.setBackground(roundBg(ThemeHelper.primary(),7,0)); top.addView(badge); TextView st=text(read?"OKUNDU":"YENİ",10,true,read?ThemeHelper.muted(this):ThemeHelper.accent()); st.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); top.addView(st,new LinearLayout.LayoutParams(0,-2,1)); Button del=smallButton("Sil", true); del.setTextSize(10); del.setOnClickListener(v->confirmDeleteOneMember(n)); top.addView(del,new LinearLayout.LayoutParams(dp(58),dp(34))); card.addView(top); TextView tt=text(n.title,18,true,ThemeHelper.text(this)); tt.setPadding(0,dp(9),0,dp(5)); card.addView(tt); card.addView(text(n.message,14,false,ThemeHelper.text(this))); if(!n.createdAt.isEmpty()){ TextView date=text(n.createdAt,11,false,ThemeHelper.muted(this)); date.setPadding(0,dp(9),0,0); card.addView(date);} if(!n.url.isEmpty()){ TextView go=text("Bağlantıyı Aç  →",12,true,ThemeHelper.accent()); go.setPadding(0,dp(10),0,0); card.addView(go);} card.setOnClickListener(v->openMember(n)); return wrap(card); }

    /**
     * Unread cards get a 1dp accent border, and read ones the plain border colour.
     */
    private LinearLayout baseCard(boolean read){ LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(14),dp(13),dp(14),dp(12)); card.setBackground(roundBg(ThemeHelper.card(this),12, read?ThemeHelper.border(this):ThemeHelper.accent())); card.setElevation(dp(1)); return card; }
    private View wrap(View card){ LinearLayout wrap=new LinearLayout(this); wrap.setPadding(0,0,0,dp(10)); wrap.addView(card,new LinearLayout.LayoutParams(-1,-2)); return wrap; }
    /**
     * The title takes all the spare width through weight 1, which pushes the count text to the
     * right edge.
     */
    private void sectionTitle(String title,String sub){ LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0,dp(10),0,dp(8)); TextView t=text(title,18,true,ThemeHelper.text(this)); row.addView(t,new LinearLayout.LayoutParams(0,-2,1)); row.addView(text(sub,11,false,ThemeHelper.muted(this))); content.addView(row); }
    /**
     * Must run on the UI thread because it rebuilds views; it repeats the unread sum used in
     * refresh.
     */
    private void updateBadgeAndRender(){ int total=AppPrefs.unreadAlertCount(this)+(AppPrefs.isLoggedIn(this)?AppPrefs.memberUnreadCount(this):0); NotificationHelper.updateMemberBadge(this,total); renderCurrent(); }
    /**
     * An already read item opens its link with no network call. Otherwise the token is read on the
     * UI thread, the server marks the item read and returns the new unread count, and the cache
     * takes that count. The link opens only after the server succeeds; a failure shows only a
     * toast.
     */
    private void openMember(MemberNotification n){ if(n.read){ if(!n.url.isEmpty()) NativeRouter.open(this, n.url, n.title); return;} String token=AppPrefs.memberToken(this); executor.execute(()->{ try{ int unread=MemberNotificationRepository.markRead(token,n.id); AppPrefs.markCachedMemberNotificationRead(this,n.id,unread); runOnUiThread(()->{ updateBadgeAndRender(); if(!n.url.isEmpty()) NativeRouter.open(this, n.url, n.title); }); }catch(Exception e){runOnUiThread(()->Toast.makeText(this,e.getMessage(),Toast.LENGTH_SHORT).show());} }); }
    /**
     * Uses the unread count returned by the server rather than setting zero locally, and then
     * re-renders on the UI thread.
     */
    private void markAllMembers(){ String token=AppPrefs.memberToken(this); executor.execute(()->{ try{ int unread=MemberNotificationRepository.markAllRead(token); AppPrefs.markAllCachedMemberNotificationsRead(this,unread); runOnUiThread(this::updateBadgeAndRender);}catch(Exception e){runOnUiThread(()->Toast.makeText(this,e.getMessage(),Toast.LENGTH_SHORT).show());} }); }
    /**
     * Each confirm method only passes a mode code to runMemberDelete. That method calls the
     * matching server delete on the executor, then applies the same change to the cache with the
     * server's unread count (mode 2 clears the cache instead). It then hides the progress bar and
     * re-renders, and on failure it hides the bar and shows a toast.
     */
    private void confirmDeleteOneMember(MemberNotification n){ new AlertDialog.Builder(this).setTitle("Bildirimi sil").setMessage("Bu hesap bildirimi kalıcı olarak silinsin mi?").setNegativeButton("Vazgeç",null).setPositiveButton("Sil",(d,w)->runMemberDelete(0,n.id)).show(); }
    private void confirmDeleteReadMembers(){ new AlertDialog.Builder(this).setTitle("Okunanları sil").setMessage("Okunmuş hesap bildirimleri kalıcı olarak silinsin mi?").setNegativeButton("Vazgeç",null).setPositiveButton("Sil",(d,w)->runMemberDelete(1,0L)).show(); }
    private void confirmDeleteAllMembers(){ new AlertDialog.Builder(this).setTitle("Tümünü sil").setMessage("Tüm hesap bildirimleri kalıcı olarak silinsin mi?").setNegativeButton("Vazgeç",null).setPositiveButton("Sil",(d,w)->runMemberDelete(2,0L)).show(); }
    // mode: 0 = single notification, 1 = read ones, 2 = all
    private void runMemberDelete(final int mode,long id){ String token=AppPrefs.memberToken(this); progress.setVisibility(View.VISIBLE); executor.execute(()->{ try{ int unread; if(mode==0) unread=MemberNotificationRepository.deleteOne(token,id); else if(mode==1) unread=MemberNotificationRepository.deleteRead(token); else unread=MemberNotificationRepository.deleteAll(token); if(mode==0) AppPrefs.deleteCachedMemberNotification(this,id,unread); else if(mode==1) AppPrefs.deleteReadCachedMemberNotifications(this,unread); else AppPrefs.clearCachedMemberNotifications(this); runOnUiThread(()->{progress.setVisibility(View.GONE); updateBadgeAndRender();}); }catch(Exception e){runOnUiThread(()->{progress.setVisibility(View.GONE); Toast.makeText(this,e.getMessage(),Toast.LENGTH_SHORT).show();}); } }); }
    /**
     * Checks substrings in a fixed order, so the first match wins: "premium_comment" is labelled
     * as a comment, because "comment" is tested before "premium". A null or unknown type gets the
     * generic label.
     */
    private String typeLabel(String type){ String t=type==null?"":type.toLowerCase(); if(t.contains("follow")) return "TAKİP"; if(t.contains("comment")) return "YORUM"; if(t.contains("premium")) return "PREMİUM"; if(t.contains("forum")) return "TOPLULUK"; return "BİLDİRİM"; }
    /**
     * A 7dp fixed-width spacer between the two buttons of a weighted row.
     */
    private void addGap(LinearLayout row){ View v=new View(this); row.addView(v,new LinearLayout.LayoutParams(dp(7),1)); }
    private Button button(String s){ Button b=new Button(this); b.setText(s); b.setAllCaps(false); b.setTextColor(Color.WHITE); b.setBackground(roundBg(ThemeHelper.accent(),9,0)); return b; }
    /**
     * Danger buttons get the card colour as fill with an accent border and accent text; the others
     * have an accent fill, white text and no border, because a stroke of 0 is skipped.
     */
    private Button smallButton(String s, boolean danger){ Button b=new Button(this); b.setText(s); b.setAllCaps(false); b.setTextColor(danger?ThemeHelper.accent():Color.WHITE); b.setTextSize(10); b.setPadding(dp(5),0,dp(5),0); b.setBackground(roundBg(danger?ThemeHelper.card(this):ThemeHelper.accent(),8,danger?ThemeHelper.accent():0)); return b; }
    /**
     * Appends an info card with margins straight to content, so it lands after whatever was added
     * before it.
     */
    private void info(String s){ LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(14),dp(13),dp(14),dp(13)); card.setBackground(roundBg(ThemeHelper.card(this),12,ThemeHelper.border(this))); TextView t=text("Bilgi",12,true,ThemeHelper.accent()); card.addView(t); TextView b=text(s,15,false,ThemeHelper.muted(this)); b.setLineSpacing(0,1.15f); b.setPadding(0,dp(5),0,0); card.addView(b); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.setMargins(0,dp(8),0,dp(12)); content.addView(card,p); }
    /**
     * Sizes are in scaled pixels, because setTextSize with one argument uses SP.
     */
    private TextView text(String s,float size,boolean bold,int color){ TextView t=new TextView(this); t.setText(s); t.setTextSize(size); t.setTextColor(color); if(bold)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD); return t; }
    /**
     * The radius is given in dp. Stroke 0 means no border, so a fully transparent colour cannot be
     * used as a border here.
     */
    private GradientDrawable roundBg(int fill,int r,int stroke){ GradientDrawable d=new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(r)); if(stroke!=0) d.setStroke(dp(1),stroke); return d; }
    private GradientDrawable circleBg(int fill){ GradientDrawable d=new GradientDrawable(); d.setShape(GradientDrawable.OVAL); d.setColor(fill); return d; }
    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(14) is 38.5 and becomes 39.
     */
    private int dp(int v){ return Math.round(v*getResources().getDisplayMetrics().density); }
}
