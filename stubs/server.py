"""Stand-in for the GB Son Kale app's web server: NOT the real server, only a local substitute.

It serves the contract in shared/api.md (/api/v1/?resource=...) from its own in-memory state and
from data.json beside it, plus placeholder PNGs under /images/ and the beta APK, which it builds
at start with Debian's aapt from a bare manifest. The app reaches it through the system property
server.url (http://127.0.0.1:PORT), which replaces scheme, host and port of every address.

    python3 stubs/server.py PORT        (binds 127.0.0.1 only; PORT 0 picks a free one)
"""
import hashlib, json, math, os, re, secrets, struct, subprocess, sys, tempfile, threading, time, zlib
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
FMT = "%Y-%m-%d %H:%M:%S"
START = datetime.now().replace(microsecond=0)
LOCK = threading.RLock()
COLUMNS = "kose-yazilari"
CATS = {c["slug"]: c["name"] for c in DATA["categories"]}
NEWS = sorted(DATA["news"], key=lambda n: n["ago"])  # newest first
ROLE_LABEL = {"moderator": "Moderatör", "member": "Üye"}
MOD_ACTIONS = ["delete", "mute", "unmute", "ban", "unban"]
DEFAULT_MINUTES = {"mute": 10, "ban": 60}
DEVICE_FIELDS = ("fcm_token", "manufacturer", "model", "device_name", "android_version", "sdk_int", "version_code", "version_name")
EMAIL = re.compile(r"[^@\s]+@[^@\s]+\.[^@\s]+")

# In-memory state: lost on restart.
MEMBERS, TOKENS, DEVICES, NOTES, MESSAGES, SANCTIONS = {}, {}, {}, [], [], {}
ROOMS = {r["id"]: r for r in DATA["rooms"]}
JOINED = {rid: [] for rid in ROOMS}  # room id -> member ids, in join order
UNLOCKED = set()                      # (member id, room id) that gave the room's password
SEQ = {"member": 0, "note": 0, "msg": 0}
APK = None  # bytes of the beta APK, built in main()


class Fail(Exception):
    def __init__(self, message, status=400):
        super().__init__(message)
        self.message, self.status = message, status


def stamp(ago=0):
    return (START - timedelta(minutes=ago)).strftime(FMT)


def next_id(kind):
    SEQ[kind] += 1
    return SEQ[kind]


def intp(p, key, default=0):
    try:
        return int(str(p.get(key, "")).strip())
    except ValueError:
        return default


def fold(s):
    """Case-insensitive, Turkish-aware: İ/I/ı/i all fold to i."""
    return s.replace("İ", "i").casefold().replace("ı", "i").replace("\u0307", "")


def page_key(url):
    """A page's path (plus query), so a full URL and a bare path find the same page."""
    s = urlsplit(url.strip())
    return (s.path.rstrip("/") or "/") + ("?" + s.query if s.query else "")


def png(name, w=96, h=64):
    rgb = bytes(60 + b % 170 for b in hashlib.md5(name.encode()).digest()[:3])
    chunk = lambda t, b: struct.pack(">I", len(b)) + t + b + struct.pack(">I", zlib.crc32(t + b) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress((b"\x00" + rgb * w) * h)) + chunk(b"IEND", b""))


def build_apk(beta):
    manifest = ('<?xml version="1.0" encoding="utf-8"?>\n<manifest xmlns:android="http://schemas.android.com/apk/res/android"'
                f' package="{beta["package"]}" android:versionCode="{beta["version_code"]}" android:versionName="{beta["version_name"]}">\n'
                '  <uses-sdk android:minSdkVersion="21" android:targetSdkVersion="34"/>\n'
                '  <application android:label="GB Son Kale Beta"/>\n</manifest>\n')
    with tempfile.TemporaryDirectory() as tmp:
        with open(os.path.join(tmp, "AndroidManifest.xml"), "w", encoding="utf-8") as f:
            f.write(manifest)
        out = os.path.join(tmp, "beta.apk")
        subprocess.run(["aapt", "package", "-f", "-M", f.name, "-I", "/usr/share/android-framework-res/framework-res.apk",
                        "-F", out], check=True, capture_output=True)
        with open(out, "rb") as apk:
            return apk.read()


def news_out(n):
    return {"title": n["title"], "summary": n["summary"], "category": CATS[n["category_slug"]], "category_slug": n["category_slug"],
            "image": n["image"], "fallback_image": DATA["fallback_image"], "url": n["url"],
            "published_at": stamp(n["ago"]), "breaking": n["breaking"]}


def news(p):
    items = NEWS
    if p.get("headlines") == "1":
        items = [n for n in items if n["category_slug"] != COLUMNS][:5]
    if p.get("category", "").strip():
        items = [n for n in items if n["category_slug"] == p["category"].strip()]
    if p.get("columns") == "1":
        items = [n for n in items if n["category_slug"] == COLUMNS]
    if "q" in p:
        q = fold(p["q"].strip())
        items = [n for n in items if q and (q in fold(n["title"]) or q in fold(n["summary"]))]
    if "author" in p:
        key = page_key(p["author"])
        items = [n for n in items if n.get("author") and page_key(n["author"]) == key]
    return [news_out(n) for n in items[:max(1, intp(p, "limit", 50))]]


def posts_of(author):
    return [n for n in NEWS if n.get("author") == author["url"]]


def authors(p):
    out = []
    for a in DATA["authors"]:
        posts = posts_of(a)
        out.append({"name": a["name"], "title": posts[0]["title"] if posts else "Köşe yazarı", "image": a["image"],
                    "url": a["url"], "date": stamp(posts[0]["ago"])[:10] if posts else ""})
    return out


def build_pages():
    pages = {}
    for pg in DATA["pages"]:
        pages[page_key(pg["url"])] = (pg["title"], pg["blocks"])
    for n in NEWS:
        same = [o for o in NEWS if o["category_slug"] == n["category_slug"] and o is not n]
        blocks = [[2, b] for b in n["body"]] + [[1, "İlgili içerik"]]
        if n.get("author"):
            blocks.append([3, "Yazarın diğer yazıları", n["author"]])
        blocks += [[3, o["title"], o["url"]] for o in same[:2]]
        pages[page_key(n["url"])] = (n["title"], blocks)
    for a in DATA["authors"]:
        posts = posts_of(a)
        pages[page_key(a["url"])] = (a["name"], [[1, a["name"]], [2, f"{len(posts)} köşe yazısı"]] + [[3, n["title"], n["url"]] for n in posts])
    for v in DATA["videos"]:
        pages[page_key(v["page_url"])] = (v["title"], [[1, v["title"]], [2, "Videoyu izlemek için aşağıdaki bağlantıya dokunun."], [3, "Videoyu aç", v["video_url"]]])
    return pages


PAGES = build_pages()


def page(p):
    hit = PAGES.get(page_key(p.get("url", "")))
    if not hit:
        raise Fail("Sayfa bulunamadı.", 404)
    title, blocks = hit
    return {"ok": True, "title": title, "blocks": [{"type": b[0], "text": b[1], "url": b[2] if len(b) > 2 else ""} for b in blocks]}


def pw_hash(salt, password):
    return hashlib.sha256((salt + password).encode("utf-8")).hexdigest()


def add_member(name, email, password, role="member"):
    salt = secrets.token_hex(8)
    m = {"id": next_id("member"), "name": name, "email": email, "role": role, "salt": salt, "hash": pw_hash(salt, password)}
    MEMBERS[m["id"]] = m
    return m


def find_member(ident):
    key = fold(ident.strip())
    return next((m for m in MEMBERS.values() if key and key in (fold(m["email"]), fold(m["name"]))), None)


def notify(m, kind, title, message, url="", is_read=0, ago=None):
    NOTES.append({"id": next_id("note"), "member_id": m["id"], "type": kind, "title": title, "message": message, "url": url,
                  "is_read": is_read, "created_at": stamp(ago) if ago is not None else datetime.now().strftime(FMT)})


def member(p, key="token"):
    m = MEMBERS.get(TOKENS.get(p.get(key, "").strip()))
    if not m:
        raise Fail("Oturumunuz geçersiz veya süresi dolmuş. Lütfen yeniden giriş yapın.", 401)
    return m


def public(m):
    return {"id": m["id"], "name": m["name"], "email": m["email"], "role": m["role"]}


def session(m):
    token = secrets.token_hex(20)
    TOKENS[token] = m["id"]
    return {"ok": True, "token": token, "member": public(m)}


def auth_register(p):
    name, email = p.get("name", "").strip(), p.get("email", "").strip()
    password, confirm = p.get("password", ""), p.get("password_confirmation", "")
    if not 3 <= len(name) <= 40:
        raise Fail("Ad en az 3, en fazla 40 karakter olmalıdır.")
    if "@" in name:
        raise Fail("Kullanıcı adı @ işareti içeremez.")
    if not EMAIL.fullmatch(email):
        raise Fail("Geçerli bir e-posta adresi girin.")
    if len(password) < 6:
        raise Fail("Şifre en az 6 karakter olmalıdır.")
    if password != confirm:
        raise Fail("Şifre ile şifre tekrarı eşleşmiyor.")
    if find_member(email):
        raise Fail("Bu e-posta adresi zaten kayıtlı.", 409)
    if find_member(name):
        raise Fail("Bu kullanıcı adı zaten alınmış.", 409)
    m = add_member(name, email, password)
    notify(m, "hosgeldin", "Aramıza hoş geldiniz", f"Merhaba {name}, GB Son Kale üyeliğiniz oluşturuldu.")
    notify(m, "bilgi", "Bildirimler nasıl kullanılır?", "Bildirime dokunarak okundu işaretleyebilir, Bildirimler ekranından silebilirsiniz.",
           "https://portal.example/iletisim")
    return session(m)


def auth_login(p):
    ident = (p.get("identifier", "") or p.get("email", "")).strip()
    password = p.get("password", "")
    if not ident or not password:
        raise Fail("E-posta (veya kullanıcı adı) ve şifre gerekli.")
    m = find_member(ident)
    if not m or pw_hash(m["salt"], password) != m["hash"]:
        raise Fail("E-posta/kullanıcı adı veya şifre hatalı.", 401)
    return session(m)


def auth_me(p):
    return {"ok": True, "member": public(member(p))}


def auth_logout(p):
    member(p)
    TOKENS.pop(p.get("token", "").strip(), None)
    return {"ok": True, "message": "Çıkış yapıldı."}


def auth_health(p):
    return {"ok": True, "members_table": True, "members": len(MEMBERS)}


AUTH = {"register": auth_register, "login": auth_login, "me": auth_me, "logout": auth_logout, "health": auth_health}


def member_auth(p):
    fn = AUTH.get(p.get("action", ""))
    if not fn:
        raise Fail("Bilinmeyen üyelik işlemi.", 404)
    return fn(p)


def beta_update(version_code):
    b = DATA["beta"]
    if b["version_code"] <= version_code:
        return {"available": False}
    if APK is None:
        raise Fail("Beta paketi sunucuda hazırlanamadı (aapt yok).", 503)
    return {"available": True, "release_id": b["release_id"], "version_code": b["version_code"], "version_name": b["version_name"],
            "title": b["title"], "notes": b["notes"], "apk_url": b["apk_url"],
            "apk_sha256": hashlib.sha256(APK).hexdigest(), "apk_size": len(APK)}


def mobile_app(p):
    action = p.get("action", "")
    if action not in ("register", "beta_check"):
        raise Fail("Bilinmeyen mobil uygulama işlemi.")
    install, sent = p.get("install_id", "").strip(), p.get("device_token", "").strip()
    if not install:
        raise Fail("Kurulum kimliği (install_id) eksik.")
    dev = DEVICES.get(install)
    if sent and (not dev or dev["device_token"] != sent):
        raise Fail("Cihaz doğrulaması başarısız: bu cihaz anahtarı tanınmıyor.", 403)
    version = intp(p, "version_code", -1)
    if action == "beta_check" and version < 0:
        raise Fail("Sürüm kodu (version_code) geçersiz.")
    if not dev:
        dev = DEVICES[install] = {"device_token": "dv_" + secrets.token_hex(16), "registered_at": datetime.now().strftime(FMT)}
    dev.update({k: p[k] for k in DEVICE_FIELDS if k in p})
    m = MEMBERS.get(TOKENS.get(p.get("member_token", "").strip()))
    dev["member_id"] = m["id"] if m else 0
    out = {"ok": True, "device_token": dev["device_token"]}
    if action == "beta_check":
        out["beta_update"] = beta_update(version)
    return out


def app_alerts(p):
    limit = min(100, max(1, intp(p, "limit", 50)))
    items = [{"id": a["id"], "title": a["title"], "message": a["message"], "target_url": a["target_url"],
              "priority": a["priority"], "created_at": stamp(a["ago"])} for a in sorted(DATA["alerts"], key=lambda a: a["id"])]
    if p.get("history") == "1":
        return items[::-1][:limit]
    return [a for a in items if a["id"] > intp(p, "after_id", 0)][:limit]


def member_notifications(p):
    m, action, nid = member(p), p.get("action", "list"), intp(p, "id", 0)
    mine = [n for n in NOTES if n["member_id"] == m["id"]]
    if action in ("mark_read", "delete") and nid:
        mine = [n for n in mine if n["id"] == nid]
        if not mine:
            raise Fail("Bildirim bulunamadı.", 404)
    if action == "mark_read":
        for n in mine:
            n["is_read"] = 1
    elif action == "delete":
        if not nid:
            raise Fail("Silinecek bildirimi seçin.")
        NOTES.remove(mine[0])
    elif action in ("delete_read", "delete_all"):
        NOTES[:] = [n for n in NOTES if n["member_id"] != m["id"] or (action == "delete_read" and not n["is_read"])]
    elif action not in ("list", "count"):
        raise Fail("Bilinmeyen bildirim işlemi.")
    out = {"ok": True, "unread_count": sum(1 for n in NOTES if n["member_id"] == m["id"] and not n["is_read"])}
    if action == "list":
        after, limit = intp(p, "after_id", 0), min(150, max(1, intp(p, "limit", 50)))
        items = [n for n in NOTES if n["member_id"] == m["id"] and n["id"] > after]
        items = items[:limit] if after else items[-limit:]  # from a cursor: the oldest new ones first, none skipped
        out["notifications"] = [{k: n[k] for k in ("id", "type", "title", "message", "url", "is_read", "created_at")} for n in reversed(items)]
    return out


def is_mod(m):
    return m["role"] == "moderator"


def left(mid, kind):
    """Seconds left of a mute or ban, 0 when none."""
    return max(0.0, SANCTIONS.get((mid, kind), 0) - time.time())


def minutes(seconds):
    return max(1, math.ceil(seconds / 60))


def check_ban(m):
    if left(m["id"], "ban"):
        raise Fail(f"Sohbetten uzaklaştırıldınız. {minutes(left(m['id'], 'ban'))} dakika sonra tekrar deneyebilirsiniz.", 403)


def locked(m, room):
    return bool(room["password"]) and not is_mod(m) and (m["id"], room["id"]) not in UNLOCKED


def room_out(m, r):
    return {"id": r["id"], "name": r["name"], "room_type": r["room_type"], "locked": locked(m, r)}


def room_for(m, p, joined=True):
    room = ROOMS.get(intp(p, "room_id", 0))
    if not room:
        raise Fail("Sohbet odası bulunamadı.", 404)
    check_ban(m)
    if joined and m["id"] not in JOINED[room["id"]]:
        raise Fail("Önce bu odaya katılmalısınız.", 403)
    return room


def actions_on(viewer, target_id):
    if not is_mod(viewer) or is_mod(MEMBERS[target_id]):
        return []
    return ["unmute" if left(target_id, "mute") else "mute", "unban" if left(target_id, "ban") else "ban"]


def msg_out(viewer, x):
    a = MEMBERS[x["member_id"]]
    acts = (["delete"] if is_mod(viewer) else []) + actions_on(viewer, a["id"])
    return {"id": x["id"], "name": a["name"], "role": a["role"], "role_label": ROLE_LABEL[a["role"]], "message": x["message"],
            "created_at": x["created_at"], "mine": a["id"] == viewer["id"], "can_moderate": bool(acts), "allowed_actions": acts}


def participants(viewer, rid):
    out = []
    for mid in JOINED[rid]:
        t, acts = MEMBERS[mid], actions_on(viewer, mid)
        out.append({"key": f"m{mid}", "name": t["name"], "role": t["role"], "role_label": ROLE_LABEL[t["role"]],
                    "is_self": mid == viewer["id"], "can_moderate": bool(acts), "allowed_actions": acts})
    return out


def add_message(rid, mid, text, ago=None):
    x = {"id": next_id("msg"), "room_id": rid, "member_id": mid, "message": text,
         "created_at": stamp(ago) if ago is not None else datetime.now().strftime(FMT)}
    MESSAGES.append(x)
    return x


def chat_bootstrap(p):
    m = member(p)
    ban, default = left(m["id"], "ban"), min(ROOMS)
    return {"ok": True, "enabled": True, "blocked": bool(ban),
            "message": f"Sohbetten {minutes(ban)} dakika uzaklaştırıldınız." if ban else "", "poll_ms": 3000, "default_room_id": default,
            "actor": {"name": m["name"], "role": m["role"], "role_label": ROLE_LABEL[m["role"]], "can_moderate": is_mod(m),
                      "moderation_actions": MOD_ACTIONS if is_mod(m) else []},
            "rooms": [room_out(m, r) for r in ROOMS.values()], "participants": participants(m, default)}


def chat_join(p):
    m = member(p)
    room = room_for(m, p, joined=False)
    if locked(m, room):
        given = {p.get("password", "").strip(), p.get("access_code", "").strip()} - {""}
        if not given:
            raise Fail("Bu oda şifreli. Katılmak için oda şifresini veya erişim kodunu girin.", 403)
        if room["password"] not in given:
            raise Fail("Oda şifresi veya erişim kodu hatalı.", 403)
        UNLOCKED.add((m["id"], room["id"]))
    if m["id"] not in JOINED[room["id"]]:
        JOINED[room["id"]].append(m["id"])
    msgs = [x for x in MESSAGES if x["room_id"] == room["id"]][-50:]
    return {"ok": True, "room": room_out(m, room), "messages": [msg_out(m, x) for x in msgs], "participants": participants(m, room["id"])}


def chat_messages(p):
    m = member(p)
    room, after = room_for(m, p), intp(p, "after_id", 0)
    msgs = [x for x in MESSAGES if x["room_id"] == room["id"] and x["id"] > after]
    msgs = msgs[:100] if after else msgs[-50:]
    return {"ok": True, "messages": [msg_out(m, x) for x in msgs], "participants": participants(m, room["id"])}


def chat_send(p):
    m = member(p)
    room = room_for(m, p)
    if left(m["id"], "mute"):
        raise Fail(f"Sohbette susturuldunuz. {minutes(left(m['id'], 'mute'))} dakika sonra tekrar yazabilirsiniz.", 403)
    text = p.get("message", "").strip()
    if not text:
        raise Fail("Boş mesaj gönderilemez.")
    if len(text) > 500:
        raise Fail("Mesaj en fazla 500 karakter olabilir.")
    return {"ok": True, "id": add_message(room["id"], m["id"], text)["id"]}


def chat_moderate(p):
    m = member(p)
    if not is_mod(m):
        raise Fail("Bu işlem için moderatör yetkisi gerekir.", 403)
    action, reason = p.get("moderation_action", "").strip(), p.get("reason", "").strip()
    if action not in MOD_ACTIONS:
        raise Fail("Geçersiz moderasyon işlemi.")
    msg = None
    if intp(p, "message_id", 0) > 0:
        msg = next((x for x in MESSAGES if x["id"] == intp(p, "message_id", 0)), None)
        if not msg:
            raise Fail("Mesaj bulunamadı veya zaten silinmiş.", 404)
        target = msg["member_id"]
    else:
        key = p.get("participant_key", "").strip()
        target = intp({"k": key[1:]}, "k", 0) if key.startswith("m") else 0
        if target not in MEMBERS:
            raise Fail("Katılımcı bulunamadı.", 404)
    if action == "delete":
        if not msg:
            raise Fail("Silmek için bir mesaj seçin.")
        MESSAGES.remove(msg)
        return {"ok": True, "message": "Mesaj silindi."}
    t = MEMBERS[target]
    if is_mod(t):
        raise Fail("Moderatörlere moderasyon işlemi uygulanamaz.", 403)
    kind = action[2:] if action.startswith("un") else action
    word = {"mute": "susturma", "ban": "uzaklaştırma"}[kind]
    if action.startswith("un"):
        SANCTIONS.pop((target, kind), None)
        notify(t, "forum_moderation", "Sohbet yaptırımı kaldırıldı", f"Sohbetteki {word} cezanız kaldırıldı.")
        return {"ok": True, "message": f"{t['name']} için {word} kaldırıldı."}
    mins = min(43200, intp(p, "duration_minutes", 0) or DEFAULT_MINUTES[kind])
    SANCTIONS[(target, kind)] = time.time() + mins * 60
    if kind == "ban":
        for members in JOINED.values():
            if target in members:
                members.remove(target)
    notify(t, "forum_moderation", "Sohbet yaptırımı", f"Sohbette {mins} dakikalık {word} cezası aldınız." + (f" Gerekçe: {reason}" if reason else ""))
    return {"ok": True, "message": f"{t['name']} için {mins} dakikalık {word} uygulandı."}


def chat_notifications(p):
    m, after = member(p), intp(p, "after_id", 0)
    limit = min(50, max(1, intp(p, "limit", 30)))
    seen = [x for x in MESSAGES if not locked(m, ROOMS[x["room_id"]])]
    latest = max([after] + [x["id"] for x in seen])
    new = [x for x in seen if x["id"] > after and x["member_id"] != m["id"]]
    if not after:
        new = new[-limit:]
    elif len(new) > limit:
        new = new[:limit]
        latest = new[-1]["id"]
    return {"ok": True, "latest_id": latest, "messages": [
        {"id": x["id"], "room_id": x["room_id"], "room_name": ROOMS[x["room_id"]]["name"], "name": MEMBERS[x["member_id"]]["name"],
         "role_label": ROLE_LABEL[MEMBERS[x["member_id"]]["role"]], "message": x["message"], "created_at": x["created_at"]} for x in new]}


RESOURCES = {
    "news": news, "categories": lambda p: DATA["categories"], "authors": authors, "page": page,
    "modules": lambda p: [{"key": x["key"], "url": x["url"]} for x in DATA["modules"] if x["active"]],
    "videos": lambda p: DATA["videos"], "member_auth": member_auth, "mobile_app": mobile_app, "app_alerts": app_alerts,
    "member_notifications": member_notifications, "chat_bootstrap": chat_bootstrap, "chat_join": chat_join,
    "chat_messages": chat_messages, "chat_send": chat_send, "chat_moderate": chat_moderate, "chat_notifications": chat_notifications,
}


def api(p):
    fn = RESOURCES.get(p.get("resource", ""))
    if not fn:
        return 404, {"ok": False, "message": f"Bilinmeyen API kaynağı: {p.get('resource', '') or '(boş)'}"}
    with LOCK:
        try:
            return 200, fn(p)
        except Fail as e:
            return e.status, {"ok": False, "message": e.message}


class Handler(BaseHTTPRequestHandler):
    server_version = "GBSonKaleStandIn/1.0"

    def do_GET(self):
        self.route()

    do_POST = do_GET

    def send(self, status, body, ctype):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def route(self):
        url = urlsplit(self.path)
        p = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if self.command == "POST":
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
            p.update({k: v[-1] for k, v in parse_qs(body, keep_blank_values=True).items()})
        image = re.fullmatch(r"/images/([A-Za-z0-9_-]+)\.png", url.path)
        if url.path.rstrip("/") == "/api/v1":
            status, obj = api(p)
        elif image:
            return self.send(200, png(image.group(1)), "image/png")
        elif APK is not None and url.path == urlsplit(DATA["beta"]["apk_url"]).path:
            return self.send(200, APK, "application/vnd.android.package-archive")
        else:
            status, obj = 404, {"ok": False, "message": "Bulunamadı."}
        self.send(status, json.dumps(obj, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")


def seed():
    mod = DATA["moderator"]
    m = add_member(mod["name"], mod["email"], mod["password"], mod["role"])
    for n in mod["notifications"]:
        notify(m, n["type"], n["title"], n["message"], n["url"], n["is_read"], n["ago"])
    for s in sorted(DATA["chat_seed"], key=lambda s: -s["ago"]):
        if m["id"] not in JOINED[s["room_id"]]:
            JOINED[s["room_id"]].append(m["id"])
        add_message(s["room_id"], m["id"], s["message"], s["ago"])


def main():
    global APK
    if len(sys.argv) != 2 or not sys.argv[1].isdigit():
        sys.exit("usage: python3 stubs/server.py PORT")
    seed()
    try:
        APK = build_apk(DATA["beta"])
    except (OSError, subprocess.CalledProcessError) as e:
        print(f"warning: beta APK not built ({e}); install with: apt-get install -y aapt android-framework-res", file=sys.stderr)
    srv = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print(f"GB Son Kale stand-in server on http://127.0.0.1:{srv.server_address[1]}", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
