#!/usr/bin/env python3
"""Stand-in for the IPTV servers the core talks to: an Xtream panel (player_api.php, xmltv.php,
stream paths), a MAC (Stalker) portal (portal.php, stalker_portal/server/load.php) and a plain
file host with Range. Not the real servers: every answer is computed from data.json and files/.

    python3 stubs/server.py [port]      (listens on 127.0.0.1, port 8800 by default)
"""
import base64, gzip, json, os, secrets, sys, time
from email.utils import formatdate
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = json.load(open(os.path.join(HERE, "data.json"), encoding="utf-8"))
FILES = os.path.join(HERE, "files")
ACC = DATA["account"]
TOKENS = {}  # MAC portal token -> MAC
START = int(time.time()) // 60 * 60


def guide(epg_id=None):
    """Guide entries with real times, relative to the server's start minute."""
    out = []
    for g in DATA["guide"]:
        if epg_id in (None, g["channel"]):
            start = START + g["start_min"] * 60
            out.append(dict(g, start=start, stop=start + g["minutes"] * 60))
    return out


def b64(s):
    return base64.b64encode(s.encode()).decode()


def category_filter(items, q, key="category_id"):
    cat = q.get(key)
    return [i for i in items if not cat or cat in ("*", "0") or i["category"] == cat]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, body, ctype="application/json", extra=None):
        if isinstance(body, (dict, list)):
            body = json.dumps(body)
        if isinstance(body, str):
            body = body.encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    do_HEAD = lambda self: self.do_GET()

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        path = unquote(url.path)
        self.base = "http://" + (self.headers.get("Host") or "127.0.0.1")
        if path == "/player_api.php":
            return self.xtream(q)
        if path == "/xmltv.php":
            if (q.get("username"), q.get("password")) != (ACC["username"], ACC["password"]):
                return self.send(401, "unauthorized", "text/plain")
            return self.send(200, self.xmltv(), "application/xml")
        if path in ("/portal.php", "/c/portal.php", "/stalker_portal/server/load.php"):
            return self.portal(q)
        parts = path.strip("/").split("/")
        if parts[0] in ("live", "movie", "series", "timeshift") and len(parts) >= 4:
            if parts[1:3] != [ACC["username"], ACC["password"]]:
                return self.send(401, "unauthorized", "text/plain")
            return self.bytes_of(("stand-in %s\n" % path).encode() * 64, "video/mp2t")
        if parts[0] == "play":
            return self.bytes_of(("stand-in %s\n" % path).encode() * 64, "video/mp2t")
        return self.file(path)

    # ---- plain files, with Range; {{BASE}} stands for this server's address ----
    def file(self, path):
        full = os.path.normpath(os.path.join(FILES, path.lstrip("/")))
        gz = not os.path.isfile(full) and full.endswith(".gz")
        src = full[:-3] if gz else full
        if not full.startswith(FILES) or not os.path.isfile(src):
            return self.send(404, "not found", "text/plain")
        data = open(src, "rb").read()
        if src.endswith((".m3u", ".m3u8", ".json", ".xml")):
            data = data.replace(b"{{BASE}}", self.base.encode())
        if gz:
            data = gzip.compress(data)
        types = {".m3u": "audio/x-mpegurl", ".m3u8": "application/vnd.apple.mpegurl", ".json": "application/json",
                 ".xml": "application/xml", ".gz": "application/gzip", ".ts": "video/mp2t"}
        self.bytes_of(data, types.get(os.path.splitext(full)[1], "application/octet-stream"))

    def bytes_of(self, data, ctype):
        rng = self.headers.get("Range")
        if not rng or not rng.startswith("bytes="):
            return self.send(200, data, ctype, {"Accept-Ranges": "bytes"})
        a, _, b = rng[6:].split(",")[0].partition("-")
        start = int(a) if a else max(0, len(data) - int(b))
        end = min(int(b), len(data) - 1) if a and b else len(data) - 1
        if start >= len(data) or start > end:
            return self.send(416, b"", ctype, {"Content-Range": "bytes */%d" % len(data)})
        self.send(206, data[start:end + 1], ctype, {"Content-Range": "bytes %d-%d/%d" % (start, end, len(data))})

    # ---- Xtream panel ----
    def stream_url(self, kind, sid, ext):
        return "%s/%s/%s/%s/%s.%s" % (self.base, kind, ACC["username"], ACC["password"], sid, ext)

    def xtream(self, q):
        if (q.get("username"), q.get("password")) != (ACC["username"], ACC["password"]):
            return self.send(401, {"user_info": {"auth": 0}})
        action = q.get("action")
        cats = lambda key: [{"category_id": c["id"], "category_name": c["name"], "parent_id": 0} for c in DATA[key]]
        if action is None:
            host = self.headers.get("Host", "127.0.0.1").split(":")
            return self.send(200, {
                "user_info": {"username": ACC["username"], "password": ACC["password"], "auth": 1, "status": ACC["status"],
                              "exp_date": ACC["exp_date"], "is_trial": "0", "active_cons": "0",
                              "max_connections": ACC["max_connections"], "allowed_output_formats": ACC["allowed_output_formats"]},
                "server_info": {"url": host[0], "port": host[-1], "server_protocol": "http", "timezone": ACC["timezone"],
                                "timestamp_now": int(time.time())}})
        if action == "get_live_categories":
            return self.send(200, cats("live_categories"))
        if action == "get_vod_categories":
            return self.send(200, cats("movie_categories"))
        if action == "get_series_categories":
            return self.send(200, cats("series_categories"))
        if action == "get_live_streams":
            return self.send(200, [{"num": n + 1, "name": c["name"], "stream_type": "live", "stream_id": int(c["id"]),
                                    "stream_icon": self.base + "/logo/%s.png" % c["id"], "epg_channel_id": c["epg"],
                                    "category_id": c["category"], "tv_archive": 1 if c["archive_days"] else 0,
                                    "tv_archive_duration": c["archive_days"], "added": str(START)}
                                   for n, c in enumerate(category_filter(DATA["channels"], q))])
        if action == "get_vod_streams":
            return self.send(200, [{"num": n + 1, "name": m["name"], "stream_type": "movie", "stream_id": int(m["id"]),
                                    "category_id": m["category"], "container_extension": m["ext"], "year": m["year"],
                                    "genre": m["genre"], "plot": m["plot"], "added": str(START)}
                                   for n, m in enumerate(category_filter(DATA["movies"], q))])
        if action == "get_series":
            return self.send(200, [{"num": n + 1, "name": s["name"], "series_id": int(s["id"]), "category_id": s["category"],
                                    "plot": s["plot"], "releaseDate": s["year"], "last_modified": str(START)}
                                   for n, s in enumerate(category_filter(DATA["series"], q))])
        if action == "get_series_info":
            s = next((s for s in DATA["series"] if s["id"] == q.get("series_id")), None)
            if not s:
                return self.send(200, [])
            return self.send(200, {"info": {"name": s["name"], "plot": s["plot"], "releaseDate": s["year"]},
                                   "episodes": {season: [{"id": e["id"], "episode_num": e["num"], "season": int(season),
                                                          "title": "%s S%02dE%02d - %s" % (s["name"], int(season), e["num"], e["title"]),
                                                          "container_extension": "mp4"} for e in eps]
                                                for season, eps in s["seasons"].items()}})
        if action == "get_vod_info":
            m = next((m for m in DATA["movies"] if m["id"] == q.get("vod_id")), None)
            if not m:
                return self.send(200, [])
            return self.send(200, {"info": {"name": m["name"], "plot": m["plot"], "genre": m["genre"], "releasedate": m["year"]},
                                   "movie_data": {"stream_id": int(m["id"]), "container_extension": m["ext"]}})
        if action in ("get_short_epg", "get_simple_data_table"):
            ch = next((c for c in DATA["channels"] if c["id"] == q.get("stream_id")), None)
            rows = guide(ch["epg"]) if ch else []
            if action == "get_short_epg":
                rows = [r for r in rows if r["stop"] > time.time()][:int(q.get("limit") or 4)]
            return self.send(200, {"epg_listings": [
                {"id": str(n), "epg_id": r["channel"], "title": b64(r["title"]), "description": b64(r["desc"]),
                 "start_timestamp": str(r["start"]), "stop_timestamp": str(r["stop"]), "channel_id": r["channel"]}
                for n, r in enumerate(rows)]})
        return self.send(200, [])

    def xmltv(self):
        t = lambda s: time.strftime("%Y%m%d%H%M%S +0000", time.gmtime(s))
        out = ['<?xml version="1.0" encoding="UTF-8"?>', "<tv>"]
        out += ['<channel id="%s"><display-name>%s</display-name></channel>' % (c["epg"], escape(c["name"])) for c in DATA["channels"]]
        out += ['<programme start="%s" stop="%s" channel="%s"><title>%s</title><desc>%s</desc></programme>'
                % (t(r["start"]), t(r["stop"]), r["channel"], escape(r["title"]), escape(r["desc"])) for r in guide()]
        return "\n".join(out + ["</tv>"])

    # ---- MAC (Stalker) portal ----
    def portal(self, q):
        cookies = dict(c.strip().split("=", 1) for c in (self.headers.get("Cookie") or "").split(";") if "=" in c)
        mac = unquote(cookies.get("mac", "")).upper()
        js = lambda v: self.send(200, {"js": v})
        kind, action = q.get("type"), q.get("action")
        if kind == "stb" and action == "handshake":
            token = secrets.token_hex(16)
            TOKENS[token] = mac
            return js({"token": token})
        auth = (self.headers.get("Authorization") or "").removeprefix("Bearer ")
        if TOKENS.get(auth) != mac:
            return self.send(200, "Authorization failed.", "text/plain")
        if kind == "stb" and action == "get_profile":
            if mac not in [m.upper() for m in DATA["macs"]]:
                return js({"status": 1, "msg": "MAC address is not registered"})
            return js({"id": str(DATA["macs"].index(mac) + 1), "name": mac, "status": 0, "stb_type": "MAG250"})
        page = lambda items: self.page(items, int(q.get("p") or 1))
        cats = lambda key: [{"id": c["id"], "title": c["name"]} for c in DATA[key]]
        if kind == "itv":
            if action == "get_genres":
                return js(cats("live_categories"))
            if action in ("get_all_channels", "get_ordered_list"):
                return js(page([{"id": c["id"], "name": c["name"], "number": str(n + 1), "cmd": "ffrt http://localhost/ch/" + c["id"],
                                 "tv_genre_id": c["category"], "xmltv_id": c["epg"], "logo": "/logo/%s.png" % c["id"],
                                 "tv_archive": "1" if c["archive_days"] else "0", "tv_archive_duration": str(c["archive_days"])}
                                for n, c in enumerate(category_filter(DATA["channels"], q, "genre"))]))
            if action == "get_short_epg":
                ch = next((c for c in DATA["channels"] if c["id"] == q.get("ch_id")), None)
                rows = [r for r in guide(ch["epg"]) if r["stop"] > time.time()] if ch else []
                return js([{"name": r["title"], "descr": r["desc"], "start_timestamp": r["start"], "stop_timestamp": r["stop"],
                            "time": formatdate(r["start"])} for r in rows[:int(q.get("size") or 10)]])
        if kind in ("vod", "series") and action == "get_categories":
            return js(cats("movie_categories" if kind == "vod" else "series_categories"))
        if kind == "vod" and action == "get_ordered_list":
            return js(page([{"id": m["id"], "name": m["name"], "cmd": "/media/movie/%s.%s" % (m["id"], m["ext"]), "series": m.get("series", []),
                             "description": m["plot"], "year": m["year"], "genres_str": m["genre"], "added": str(START)}
                            for m in category_filter(DATA["movies"], q, "category")]))
        if kind == "series" and action == "get_ordered_list":
            if q.get("movie_id"):
                s = next((s for s in DATA["series"] if s["id"] == q["movie_id"]), None)
                return js(page([{"id": "%s:%s" % (s["id"], n), "name": "Season %s" % n, "season_number": n,
                                 "cmd": "/media/series/%s/%s" % (s["id"], n), "series": [e["num"] for e in eps]}
                                for n, eps in s["seasons"].items()] if s else []))
            return js(page([{"id": s["id"], "name": s["name"], "description": s["plot"], "year": s["year"], "added": str(START)}
                            for s in category_filter(DATA["series"], q, "category")]))
        if action == "create_link" and kind in ("itv", "vod"):
            cmd = q.get("cmd", "").split(" ")[-1]
            name = cmd.rstrip("/").split("/")[-1] if kind == "itv" else cmd.removeprefix("/media/")
            series = "/%s" % q["series"] if q.get("series") else ""
            return js({"cmd": "ffmpeg %s/play/%s/%s%s?play_token=%s" % (self.base, kind, name, series, secrets.token_hex(4))})
        return js([])

    def page(self, items, p):
        size = DATA["page_size"]
        return {"total_items": len(items), "max_page_items": size, "selected_item": 0, "cur_page": p,
                "data": items[(p - 1) * size:p * size]}


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8800
    print("stand-in on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
