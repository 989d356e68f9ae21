/*
 * The member chat. A logged-out user sees only a note and a button to the account screen, until
 * coming back to the screen logged in. Otherwise the bootstrap decides: a disabled or blocked chat
 * shows the server's message, else a row of room buttons, opening the room from the "room_id"
 * extra (chat notifications), else the server's default room, else the first. A locked room first
 * asks for its password or access code, once: a successful join drops its lock. While the screen
 * is in front a Handler loop polls for messages newer than the last id seen and appends them.
 * Moderators can act on messages that carry allowed actions and on participants; everyone else
 * sees no moderation controls. All network work runs on one worker thread, UI via runOnUiThread.
 */
package com.sysalin.gbsonkale.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sysalin.gbsonkale.R;
import com.sysalin.gbsonkale.net.ChatRepository;
import com.sysalin.gbsonkale.prefs.AppPrefs;
import com.sysalin.gbsonkale.util.ThemeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatActivity extends Activity {
    /** One moderation call, run on the worker with the chosen action, minutes and reason. */
    private interface Mod { void run(String action, int minutes, String reason) throws Exception; }
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout content, roomRow, messagesBox, inputRow;
    private ScrollView scroll;
    private ProgressBar progress;
    private TextView roomTitle;
    private EditText input;
    private ChatRepository.Bootstrap boot;
    /** The joined room, null until a join succeeds; polls, sends and refreshes need it. */
    private ChatRepository.Room room;
    private List<ChatRepository.Participant> participants = new ArrayList<>();
    /** The highest message id shown, the cursor for the next poll. */
    private long lastId = 0L;
    /** True between onResume and onPause: only then does the poll loop run. */
    private boolean front;
    /** Fetches what is new, then re-arms itself with the bootstrap's interval; onPause removes it. */
    private final Runnable poll = new Runnable() { @Override public void run() { fetch(false); handler.postDelayed(this, boot.pollMs); } };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ThemeHelper.applyWindow(this);
        buildUi();
        if (!AppPrefs.isLoggedIn(this)) { info("Sohbete katılmak için üyelik gerekir. Üye girişi yaptıktan sonra odalara katılabilirsiniz."); Button login=button("Üye Girişi / Hesabım"); login.setOnClickListener(v->startActivity(new Intent(this, AccountActivity.class))); content.addView(login,new LinearLayout.LayoutParams(-1,dp(50))); return; }
        loadBootstrap();
    }
    /** Back from another screen, such as the account screen, without a bootstrap yet: a member who logged in there gets the chat. */
    @Override protected void onRestart() { super.onRestart(); if (boot == null && AppPrefs.isLoggedIn(this)) { content.removeAllViews(); loadBootstrap(); } }
    @Override protected void onResume() { super.onResume(); front = true; startPolling(); }
    @Override protected void onPause() { front = false; handler.removeCallbacks(poll); super.onPause(); }
    /** A chat notification tapped while this screen is on top arrives here (SINGLE_TOP) and opens its room. */
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); setIntent(i); if (boot != null && boot.enabled && !boot.blocked && !boot.rooms.isEmpty()) chooseRoom(); }
    @Override protected void onDestroy() { handler.removeCallbacks(poll); executor.shutdownNow(); super.onDestroy(); }

    private void buildUi() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(ThemeHelper.bg(this));
        root.addView(topBar(), new LinearLayout.LayoutParams(-1, dp(72)));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); progress.setVisibility(View.GONE);
        root.addView(progress, new LinearLayout.LayoutParams(-1, dp(3)));
        scroll = new ScrollView(this); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(14), dp(14), dp(14), dp(20)); scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // The input row stays hidden until a room is joined.
        inputRow = new LinearLayout(this); inputRow.setGravity(Gravity.CENTER_VERTICAL); inputRow.setPadding(dp(10), dp(8), dp(10), dp(8)); inputRow.setBackgroundColor(ThemeHelper.card(this)); inputRow.setVisibility(View.GONE);
        input = new EditText(this); input.setHint("Mesajınızı yazın"); input.setTextColor(ThemeHelper.text(this)); input.setHintTextColor(ThemeHelper.muted(this)); input.setTextSize(15); input.setMaxLines(4); input.setPadding(dp(12),dp(8),dp(12),dp(8)); input.setBackground(roundBg(ThemeHelper.bg(this),12,ThemeHelper.border(this))); inputRow.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        Button send = button("Gönder"); send.setOnClickListener(v->send()); LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(dp(92), dp(46)); sp.leftMargin = dp(8); inputRow.addView(send, sp);
        root.addView(inputRow, new LinearLayout.LayoutParams(-1, -2)); setContentView(root);
    }

    private View topBar() {
        FrameLayout tb = new FrameLayout(this); tb.setBackgroundColor(ThemeHelper.card(this)); tb.setElevation(dp(4));
        ImageButton back = new ImageButton(this); back.setImageResource(R.drawable.ic_back); back.setColorFilter(ThemeHelper.text(this)); back.setBackground(circleBg(ThemeHelper.border(this))); back.setPadding(dp(13),dp(13),dp(13),dp(13)); back.setOnClickListener(v->finish());
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.START | Gravity.CENTER_VERTICAL); p.leftMargin = dp(12); tb.addView(back, p);
        TextView t = text("SOHBET", 17, true, ThemeHelper.text(this)); t.setGravity(Gravity.CENTER); FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-1,-1); tp.setMargins(dp(70),0,dp(70),0); tb.addView(t, tp);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.logo_gb); logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE); FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.END | Gravity.CENTER_VERTICAL); ip.rightMargin = dp(12); tb.addView(logo, ip); return tb;
    }

    private void loadBootstrap() {
        String token = AppPrefs.memberToken(this); progress.setVisibility(View.VISIBLE);
        executor.execute(()->{ try { ChatRepository.Bootstrap b = ChatRepository.bootstrap(token); runOnUiThread(()->{ progress.setVisibility(View.GONE); showBootstrap(b); }); } catch (Exception e) { runOnUiThread(()->{ progress.setVisibility(View.GONE); info(e.getMessage()); }); } });
    }

    /**
     * A disabled or blocked chat shows only the server's message. Otherwise it lays out the room
     * row, the participants button (moderators only), the room title and the message list, then
     * opens a room.
     */
    private void showBootstrap(ChatRepository.Bootstrap b) {
        boot = b; participants = b.participants;
        if (!b.enabled || b.blocked) { info(b.message.isEmpty() ? "Sohbet şu anda kullanılamıyor." : b.message); return; }
        if (b.rooms.isEmpty()) { info("Henüz sohbet odası yok."); return; }
        HorizontalScrollView hs = new HorizontalScrollView(this); hs.setHorizontalScrollBarEnabled(false); roomRow = new LinearLayout(this); hs.addView(roomRow); content.addView(hs, new LinearLayout.LayoutParams(-1, dp(46)));
        if (b.actor.canModerate) { Button people = smallButton("Katılımcılar", true); people.setOnClickListener(v->showParticipants()); LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, dp(40)); pp.topMargin = dp(8); content.addView(people, pp); }
        roomTitle = text("", 20, true, ThemeHelper.text(this)); roomTitle.setPadding(dp(2), dp(12), dp(2), dp(8)); content.addView(roomTitle);
        messagesBox = new LinearLayout(this); messagesBox.setOrientation(LinearLayout.VERTICAL); content.addView(messagesBox);
        renderRooms(); chooseRoom();
    }

    /** The joined room's button is filled with the accent colour, the others are outlined. */
    private void renderRooms() {
        roomRow.removeAllViews();
        for (ChatRepository.Room r : boot.rooms) { Button btn = smallButton(r.toString(), room == null || r.id != room.id); btn.setTextSize(13); btn.setPadding(dp(14),0,dp(14),0); btn.setOnClickListener(v->open(r)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, dp(42)); p.rightMargin = dp(7); roomRow.addView(btn, p); }
    }

    /** The notification's room_id (an int extra), else the default room, else the first room. */
    private void chooseRoom() {
        ChatRepository.Room pick = roomById(getIntent().getIntExtra("room_id", 0));
        if (pick == null) pick = roomById(boot.defaultRoomId);
        open(pick != null ? pick : boot.rooms.get(0));
    }
    private ChatRepository.Room roomById(int id) { for (ChatRepository.Room r : boot.rooms) if (id > 0 && r.id == id) return r; return null; }

    /**
     * A locked room asks first; the one value entered goes as both password and access code, since
     * the room does not say which of the two it wants. Cancel leaves it unjoined.
     */
    private void open(ChatRepository.Room r) {
        if (!r.locked) { join(r, "", ""); return; }
        EditText code = new EditText(this); code.setHint("Şifre veya erişim kodu"); code.setSingleLine(true); code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this).setTitle(r.toString()).setMessage("Bu oda kilitli. Katılmak için oda şifresini veya erişim kodunu girin.").setView(code).setNegativeButton("Vazgeç", null).setPositiveButton("Katıl", (d,w)->join(r, code.getText().toString(), code.getText().toString())).show();
    }

    private void join(ChatRepository.Room r, String password, String accessCode) {
        String token = AppPrefs.memberToken(this); progress.setVisibility(View.VISIBLE);
        executor.execute(()->{ try { ChatRepository.Batch batch = ChatRepository.join(token, r.id, password, accessCode); runOnUiThread(()->{
            progress.setVisibility(View.GONE);
            // join fills Batch.room only when the reply carries one; otherwise the chosen room stands.
            // A successful join unlocks the room for this member, so its button loses the lock.
            r.locked = false; room = batch.room != null ? batch.room : r; lastId = 0L; messagesBox.removeAllViews(); roomTitle.setText(room.toString());
            append(batch.messages); participants = batch.participants; renderRooms(); inputRow.setVisibility(View.VISIBLE); startPolling();
            if (batch.messages.isEmpty()) messagesBox.addView(text("Bu odada henüz mesaj yok.", 13, false, ThemeHelper.muted(this)));
        }); } catch (Exception e) { runOnUiThread(()->{ progress.setVisibility(View.GONE); toast(e.getMessage()); }); } });
    }

    /** (Re)starts the poll loop, first tick one pollMs from now, when in front with a joined room. */
    private void startPolling() { handler.removeCallbacks(poll); if (front && room != null) handler.postDelayed(poll, boot.pollMs); }

    /**
     * Asks for messages after the last id seen (full: after 0, replacing the list). A reply for a
     * room left in the meantime is dropped; poll failures stay silent and the next tick tries again.
     */
    private void fetch(boolean full) {
        if (room == null || executor.isShutdown()) return;
        ChatRepository.Room r = room; long after = full ? 0L : lastId; String token = AppPrefs.memberToken(this);
        executor.execute(()->{ try { ChatRepository.Batch batch = ChatRepository.messages(token, r.id, after); runOnUiThread(()->{ if (r != room) return; if (full) { lastId = 0L; messagesBox.removeAllViews(); } append(batch.messages); participants = batch.participants; }); } catch (Exception ignored) {} });
    }

    /** Adds the messages not shown yet (id above lastId) and scrolls to the newest. */
    private void append(List<ChatRepository.Message> list) {
        boolean added = false;
        for (ChatRepository.Message m : list) { if (m.id > 0 && m.id <= lastId) continue; if (!added && lastId == 0L && messagesBox.getChildCount() > 0) messagesBox.removeAllViews(); lastId = Math.max(lastId, m.id); messagesBox.addView(messageCard(m)); added = true; }
        if (added) scroll.post(()->scroll.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * Own messages sit to the right with an accent border; others to the left. Only a moderator
     * can tap a message that has allowed actions.
     */
    private View messageCard(ChatRepository.Message m) {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(12),dp(9),dp(12),dp(10)); card.setBackground(roundBg(ThemeHelper.card(this),12,m.mine?ThemeHelper.accent():ThemeHelper.border(this)));
        card.addView(text((m.mine ? "Siz · " : "") + m.name + " · " + m.roleLabel + (m.createdAt.isEmpty() ? "" : " · " + m.createdAt), 11, true, m.mine?ThemeHelper.accent():ThemeHelper.muted(this)));
        TextView body = text(m.text, 15, false, ThemeHelper.text(this)); body.setPadding(0,dp(4),0,0); card.addView(body);
        if (boot.actor.canModerate && !m.actions.isEmpty()) { String token = AppPrefs.memberToken(this); card.setOnClickListener(v->moderate(m.name + ": " + m.text, m.actions, (a,min,why)->ChatRepository.moderateMessage(token, m.id, a, min, why))); }
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1,-2); p.setMargins(m.mine?dp(48):0, 0, m.mine?0:dp(48), dp(8)); card.setLayoutParams(p); return card;
    }

    private void send() {
        String msg = input.getText().toString();
        if (room == null) return;
        if (msg.trim().isEmpty()) { toast("Boş mesaj gönderilemez."); return; }
        ChatRepository.Room r = room; String token = AppPrefs.memberToken(this); progress.setVisibility(View.VISIBLE);
        executor.execute(()->{ try { ChatRepository.send(token, r.id, msg); runOnUiThread(()->{ progress.setVisibility(View.GONE); input.setText(""); fetch(false); }); } catch (Exception e) { runOnUiThread(()->{ progress.setVisibility(View.GONE); toast(e.getMessage()); }); } });
    }

    /** Lists the participants (Participant.toString); choosing one offers its allowed actions. */
    private void showParticipants() {
        if (participants.isEmpty()) { toast("Katılımcı yok."); return; }
        String token = AppPrefs.memberToken(this); List<ChatRepository.Participant> list = participants; String[] names = new String[list.size()]; for (int i = 0; i < names.length; i++) names[i] = list.get(i).toString();
        new AlertDialog.Builder(this).setTitle("Katılımcılar").setItems(names, (d,w)->{ ChatRepository.Participant p = list.get(w); if (p.actions.isEmpty()) { toast("Bu katılımcı için işlem yok."); return; } moderate(p.toString(), p.actions, (a,min,why)->ChatRepository.moderateParticipant(token, p.key, a, min, why)); }).setNegativeButton("Kapat", null).show();
    }

    /** Choose an action, then minutes and reason; on success the message list reloads. */
    private void moderate(String title, List<String> actions, Mod mod) {
        String[] items = actions.toArray(new String[0]);
        new AlertDialog.Builder(this).setTitle(title).setItems(items, (d,w)->{
            LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(dp(20),dp(8),dp(20),0);
            EditText minutes = new EditText(this); minutes.setHint("Süre (dakika)"); minutes.setInputType(InputType.TYPE_CLASS_NUMBER); form.addView(minutes);
            EditText reason = new EditText(this); reason.setHint("Gerekçe"); form.addView(reason);
            new AlertDialog.Builder(this).setTitle(items[w]).setView(form).setNegativeButton("Vazgeç", null).setPositiveButton("Uygula", (d2,w2)->{
                int min = 0; try { min = Integer.parseInt(minutes.getText().toString().trim()); } catch (NumberFormatException ignored) {}
                int m = min; String why = reason.getText().toString(); progress.setVisibility(View.VISIBLE);
                executor.execute(()->{ try { mod.run(items[w], m, why); runOnUiThread(()->{ progress.setVisibility(View.GONE); toast("İşlem uygulandı."); fetch(true); }); } catch (Exception e) { runOnUiThread(()->{ progress.setVisibility(View.GONE); toast(e.getMessage()); }); } });
            }).show();
        }).setNegativeButton("Vazgeç", null).show();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
    private Button button(String s){ Button b=new Button(this); b.setText(s); b.setAllCaps(false); b.setTextColor(Color.WHITE); b.setBackground(roundBg(ThemeHelper.accent(),9,0)); return b; }
    private Button smallButton(String s, boolean outlined){ Button b=new Button(this); b.setText(s); b.setAllCaps(false); b.setTextColor(outlined?ThemeHelper.accent():Color.WHITE); b.setTextSize(11); b.setPadding(dp(5),0,dp(5),0); b.setBackground(roundBg(outlined?ThemeHelper.card(this):ThemeHelper.accent(),8,outlined?ThemeHelper.accent():0)); return b; }
    private void info(String s){ LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(14),dp(13),dp(14),dp(13)); card.setBackground(roundBg(ThemeHelper.card(this),12,ThemeHelper.border(this))); card.addView(text("Bilgi",12,true,ThemeHelper.accent())); TextView b=text(s,15,false,ThemeHelper.muted(this)); b.setLineSpacing(0,1.15f); b.setPadding(0,dp(5),0,0); card.addView(b); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.setMargins(0,dp(8),0,dp(12)); content.addView(card,p); }
    private TextView text(String s,float size,boolean bold,int color){ TextView t=new TextView(this); t.setText(s); t.setTextSize(size); t.setTextColor(color); if(bold)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD); return t; }
    private GradientDrawable roundBg(int fill,int r,int stroke){ GradientDrawable d=new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(r)); if(stroke!=0) d.setStroke(dp(1),stroke); return d; }
    private GradientDrawable circleBg(int fill){ GradientDrawable d=new GradientDrawable(); d.setShape(GradientDrawable.OVAL); d.setColor(fill); return d; }
    private int dp(int v){ return Math.round(v*getResources().getDisplayMetrics().density); }
}
