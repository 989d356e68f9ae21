/*
 * The member account screen. Logged out it shows a login form and a register form; logged in it
 * shows the member's name and e-mail with a logout button. On open it probes the membership
 * health endpoint and, for a stored session, refreshes the member from the server. Network work
 * runs on one background thread and the screen is rebuilt on the UI thread afterwards; every
 * render reads the session from AppPrefs only.
 */
package com.sysalin.gbsonkale.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sysalin.gbsonkale.R;
import com.sysalin.gbsonkale.net.AuthRepository;
import com.sysalin.gbsonkale.net.DeviceRepository;
import com.sysalin.gbsonkale.notify.ChatSyncScheduler;
import com.sysalin.gbsonkale.notify.NotificationHelper;
import com.sysalin.gbsonkale.prefs.AppPrefs;
import com.sysalin.gbsonkale.util.ThemeHelper;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccountActivity extends Activity {
    /**
     * One worker thread, so the health probe, the session refresh and any login, register or
     * logout run one after another; onDestroy stops it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private LinearLayout content;
    private ProgressBar progress;
    /**
     * The "membership not available" card, hidden until the health probe answers false or fails.
     * render puts the same view back on top each time, so it keeps its visibility and the forms
     * below it stay usable and keep what was typed.
     */
    private View note;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ThemeHelper.applyWindow(this);
        buildUi();
        render();
        checkHealth();
        refreshMember();
    }
    @Override protected void onDestroy() { executor.shutdownNow(); super.onDestroy(); }

    private void buildUi() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(ThemeHelper.bg(this));
        root.addView(topBar(), new LinearLayout.LayoutParams(-1, dp(72)));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); progress.setVisibility(View.GONE);
        root.addView(progress, new LinearLayout.LayoutParams(-1, dp(3)));
        note = info("Üyelik sistemi şu anda kullanılamıyor. Daha sonra tekrar deneyin."); note.setVisibility(View.GONE);
        ScrollView sc = new ScrollView(this); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(14), dp(14), dp(14), dp(28)); sc.addView(content); root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root);
    }

    private View topBar() {
        FrameLayout tb = new FrameLayout(this); tb.setBackgroundColor(ThemeHelper.card(this)); tb.setElevation(dp(4));
        ImageButton back = new ImageButton(this); back.setImageResource(R.drawable.ic_back); back.setColorFilter(ThemeHelper.text(this)); back.setBackground(circleBg(ThemeHelper.border(this))); back.setPadding(dp(13),dp(13),dp(13),dp(13)); back.setOnClickListener(v->finish());
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.START | Gravity.CENTER_VERTICAL); p.leftMargin = dp(12); tb.addView(back, p);
        TextView t = text("HESABIM", 17, true, ThemeHelper.text(this)); t.setGravity(Gravity.CENTER); FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-1,-1); tp.setMargins(dp(70),0,dp(70),0); tb.addView(t, tp);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.logo_gb); logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE); FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.END | Gravity.CENTER_VERTICAL); ip.rightMargin = dp(12); tb.addView(logo, ip); return tb;
    }

    /**
     * A false answer and a failure count the same; only the note shows, nothing is disabled.
     */
    private void checkHealth() {
        executor.execute(() -> {
            boolean ok; try { ok = AuthRepository.health(); } catch (Exception e) { ok = false; }
            if (!ok) runOnUiThread(() -> note.setVisibility(View.VISIBLE));
        });
    }

    /**
     * Like MainActivity.restoreMemberSession: a fresh member replaces the stored one, a network
     * failure keeps it, and any other failure clears the session and cancels chat polling, after
     * which the login form shows.
     */
    private void refreshMember() {
        if (!AppPrefs.isLoggedIn(this)) return;
        String token = AppPrefs.memberToken(this);
        progress.setVisibility(View.VISIBLE);
        executor.execute(() -> {
            try { AuthRepository.Session s = AuthRepository.me(token); AppPrefs.saveSession(this, s); }
            catch (IOException offline) {}
            catch (Exception ignored) { AppPrefs.clearSession(this); ChatSyncScheduler.cancel(this); }
            runOnUiThread(() -> { progress.setVisibility(View.GONE); render(); });
        });
    }

    private void render() {
        content.removeAllViews();
        addCard(note);
        if (AppPrefs.isLoggedIn(this)) renderMember(); else renderForms();
    }

    private void renderMember() {
        LinearLayout card = card(); card.addView(text("Hoş geldiniz", 12, true, ThemeHelper.accent()));
        TextView name = text(AppPrefs.memberName(this), 22, true, ThemeHelper.text(this)); name.setPadding(0,dp(6),0,dp(3)); card.addView(name);
        card.addView(text(AppPrefs.memberEmail(this), 14, false, ThemeHelper.muted(this)));
        Button out = button("Çıkış Yap"); out.setOnClickListener(v -> logout()); card.addView(out, buttonParams()); addCard(card);
    }

    private void renderForms() {
        LinearLayout login = card(); login.addView(text("Üye Girişi", 18, true, ThemeHelper.text(this)));
        EditText id = field(login, "E-posta veya kullanıcı adı", false), pass = field(login, "Şifre", true);
        Button go = button("Giriş Yap"); go.setOnClickListener(v -> submit(() -> AuthRepository.login(s(id), s(pass)), id, pass)); login.addView(go, buttonParams()); addCard(login);
        LinearLayout reg = card(); reg.addView(text("Yeni Üyelik", 18, true, ThemeHelper.text(this)));
        EditText name = field(reg, "Ad soyad", false), mail = field(reg, "E-posta", false), p1 = field(reg, "Şifre", true), p2 = field(reg, "Şifre tekrar", true);
        Button rg = button("Kayıt Ol"); rg.setOnClickListener(v -> submit(() -> AuthRepository.register(s(name), s(mail), s(p1), s(p2)), name, mail, p1, p2)); reg.addView(rg, buttonParams()); addCard(reg);
    }

    /**
     * Refuses a blank (or spaces-only) field with a toast before any request. On success the
     * session is stored first, so the device sync that follows sends the new member token and the
     * server links this device to the member; a failed sync does not undo the login. A refusal
     * shows the message AuthRepository threw.
     */
    private void submit(Callable<AuthRepository.Session> call, EditText... fields) {
        for (EditText f : fields) if (s(f).trim().isEmpty()) { Toast.makeText(this, "Lütfen tüm alanları doldurun.", Toast.LENGTH_SHORT).show(); return; }
        progress.setVisibility(View.VISIBLE);
        executor.execute(() -> {
            try {
                AuthRepository.Session session = call.call();
                AppPrefs.saveSession(this, session);
                try { DeviceRepository.sync(getApplicationContext()); } catch (Exception ignored) {}
                runOnUiThread(() -> { progress.setVisibility(View.GONE); ChatSyncScheduler.update(this); render(); });
            } catch (Exception e) {
                String msg = e.getMessage() == null ? "İşlem tamamlanamadı." : e.getMessage();
                runOnUiThread(() -> { progress.setVisibility(View.GONE); Toast.makeText(this, msg, Toast.LENGTH_LONG).show(); });
            }
        });
    }

    /**
     * AuthRepository.logout never throws, so the local session is always cleared after it.
     */
    private void logout() {
        String token = AppPrefs.memberToken(this);
        progress.setVisibility(View.VISIBLE);
        executor.execute(() -> {
            AuthRepository.logout(token);
            runOnUiThread(() -> { AppPrefs.clearSession(this); ChatSyncScheduler.cancel(this); NotificationHelper.updateMemberBadge(this, AppPrefs.unreadAlertCount(this)); progress.setVisibility(View.GONE); render(); });
        });
    }

    private EditText field(LinearLayout card, String hint, boolean password) {
        EditText e = new EditText(this); e.setHint(hint); e.setSingleLine(true); e.setTextColor(ThemeHelper.text(this)); e.setHintTextColor(ThemeHelper.muted(this)); e.setPadding(dp(12),0,dp(12),0); e.setBackground(roundBg(ThemeHelper.bg(this),9,ThemeHelper.border(this)));
        e.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(48)); p.topMargin = dp(10); card.addView(e, p); return e;
    }
    private String s(EditText e) { return e.getText().toString(); }
    private LinearLayout card() { LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(14),dp(13),dp(14),dp(14)); c.setBackground(roundBg(ThemeHelper.card(this),12,ThemeHelper.border(this))); c.setElevation(dp(1)); return c; }
    private void addCard(View card) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1,-2); p.bottomMargin = dp(12); content.addView(card, p); }
    private LinearLayout.LayoutParams buttonParams() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(50)); p.topMargin = dp(14); return p; }
    private View info(String s){ LinearLayout card=card(); card.addView(text("Bilgi",12,true,ThemeHelper.accent())); TextView b=text(s,15,false,ThemeHelper.muted(this)); b.setPadding(0,dp(5),0,0); card.addView(b); return card; }
    private Button button(String s){ Button b=new Button(this); b.setText(s); b.setAllCaps(false); b.setTextColor(Color.WHITE); b.setBackground(roundBg(ThemeHelper.accent(),9,0)); return b; }
    private TextView text(String s,float size,boolean bold,int color){ TextView t=new TextView(this); t.setText(s); t.setTextSize(size); t.setTextColor(color); if(bold)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD); return t; }
    private GradientDrawable roundBg(int fill,int r,int stroke){ GradientDrawable d=new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(r)); if(stroke!=0) d.setStroke(dp(1),stroke); return d; }
    private GradientDrawable circleBg(int fill){ GradientDrawable d=new GradientDrawable(); d.setShape(GradientDrawable.OVAL); d.setColor(fill); return d; }
    private int dp(int v){ return Math.round(v*getResources().getDisplayMetrics().density); }
}
