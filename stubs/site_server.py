#!/usr/bin/env python3
"""Stand-in for the WordPress site and its app API, which can't be reached here.

python3 stubs/site_server.py [port] [data-file]   (defaults: 8080, stubs/site.json beside this file)

Every answer is computed from the data file, read again whenever it changes. An answer to a
request without the site_visitor cookie sets it to a new id.
"""
import json
import os
import struct
import sys
import uuid
import zlib
from html import escape
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PER_REQUEST = 15
DATA_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "site.json")
_cache = {"mtime": None, "data": None}
devices = []


def data():
    mtime = os.stat(DATA_FILE).st_mtime_ns
    if mtime != _cache["mtime"]:
        with open(DATA_FILE, encoding="utf-8") as f:
            _cache["data"] = json.load(f)
        _cache["mtime"] = mtime
    return _cache["data"]


def png(name):
    """A small solid square, its colour taken from the name."""
    colour = zlib.crc32(name.encode()).to_bytes(4, "big")[:3]
    size = 16
    rows = b"".join(b"\0" + colour * size for _ in range(size))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def find(items, key, value):
    for item in items:
        if str(item.get(key)) == str(value):
            return item
        found = find(item.get("children", []), key, value)
        if found:
            return found
    return None


class Handler(BaseHTTPRequestHandler):
    def root(self):
        return "http://" + self.headers.get("Host", "localhost:%d" % self.server.server_port)

    def post_json(self, post):
        out = {k: post[k] for k in ("id", "title", "date", "author", "excerpt", "content", "categories", "images")}
        out["url"] = "%s/?p=%d" % (self.root(), post["id"])
        out["comments_count"] = len(data()["comments"].get(str(post["id"]), []))
        return out

    def page_json(self, page):
        return {"id": page["id"], "title": page["title"], "system": page.get("system", False),
                "link": "%s/api/page?id=%d" % (self.root(), page["id"]),
                "children": [self.page_json(c) for c in page.get("children", [])]}

    def send(self, status, body, kind="application/json"):
        if not isinstance(body, bytes):
            body = (json.dumps(body) if kind == "application/json" else body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", kind + ("; charset=utf-8" if kind != "image/png" else ""))
        self.send_header("Content-Length", str(len(body)))
        if "site_visitor=" not in self.headers.get("Cookie", ""):
            self.send_header("Set-Cookie", "site_visitor=%s; Path=/" % uuid.uuid4().hex)
        self.end_headers()
        self.wfile.write(body)

    def html(self, title, body, status=200):
        self.send(status, "<html><head><title>%s</title></head><body>%s</body></html>" % (escape(title), body),
                  "text/html")

    def do_POST(self):
        url = urlparse(self.path)
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8"))
        if url.path == "/api/devices" and "device_id" in form:
            device = {"device_id": form["device_id"][0], "platform": form.get("platform", [""])[0]}
            if device not in devices:
                devices.append(device)
            return self.send(200, {"registered": True})
        self.send(404, {"error": "not found"})

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        site = data()
        posts = sorted(site["posts"], key=lambda p: p["date"], reverse=True)
        if url.path == "/api/settings":
            return self.send(200, site["settings"])
        if url.path == "/api/menu":
            return self.send(200, {"categories": site["categories"],
                                   "pages": [self.page_json(p) for p in site["pages"]], "links": site["links"]})
        if url.path == "/api/posts":
            category = q.get("category", "all")
            if category != "all":
                posts = [p for p in posts if category in p["categories"]]
            if "search" in q:
                word = q["search"].lower()
                posts = [p for p in posts if word in p["title"].lower() or word in p["content"].lower()]
            offset = int(q.get("offset", 0))
            return self.send(200, {"posts": [self.post_json(p) for p in posts[offset:offset + PER_REQUEST]]})
        if url.path == "/api/post":
            post = find(posts, "id", q.get("id"))
            return self.send(200, self.post_json(post)) if post else self.send(404, {"error": "unknown post"})
        if url.path == "/api/category":
            category = find(site["categories"], "id", q.get("id"))
            return self.send(200, category) if category else self.send(404, {"error": "unknown category"})
        if url.path == "/api/page":
            page = find(site["pages"], "id", q.get("id"))
            if not page:
                return self.send(404, "unknown page", "text/html")
            if q.get("full") == "true":
                return self.html(page["title"], "<h1>%s</h1>%s" % (escape(page["title"]), page["content"]))
            return self.send(200, page["content"], "text/html")
        if url.path == "/api/comments":
            return self.send(200, {"comments": site["comments"].get(q.get("post_id", ""), [])})
        if url.path == "/api/devices":
            return self.send(200, {"devices": devices})
        if url.path == "/api/disqus":
            comments = site["comments"].get(q.get("post_id", ""), [])
            items = "".join("<li><b>%s</b> %s<p>%s</p></li>" % (escape(c["author"]), escape(c["date"]),
                                                             escape(c["content"])) for c in comments)
            return self.html("Comments", "<p>%s</p><ul>%s</ul>" % (escape(q.get("shortname", "")), items))
        if url.path.startswith("/images/"):
            return self.send(200, png(url.path[len("/images/"):]), "image/png")
        if url.path == "/":
            if "p" in q:
                post = find(posts, "id", q["p"])
                if post:
                    return self.html(post["title"], "<h1>%s</h1>%s" % (escape(post["title"]), post["content"]))
            elif "page_id" in q:
                page = find(site["pages"], "id", q["page_id"])
                if page:
                    return self.html(page["title"], page["content"])
            elif "cat" in q:
                category = find(site["categories"], "id", q["cat"])
                if category:
                    links = "".join('<li><a href="/?p=%d">%s</a></li>' % (p["id"], escape(p["title"]))
                                    for p in posts if category["slug"] in p["categories"])
                    return self.html(category["name"], "<ul>%s</ul>" % links)
            else:
                return self.html(site["name"], "".join('<p><a href="/?p=%d">%s</a></p>' % (p["id"], escape(p["title"]))
                                                       for p in posts))
        self.html("Not found", "not found", 404)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    if len(sys.argv) > 2:
        DATA_FILE = sys.argv[2]
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
