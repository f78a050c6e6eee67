#!/usr/bin/env python3
"""Stand-in for the self-hosted video server that the app is a client of (not the real one).

Serves the app's JSON API under /api/ on 127.0.0.1 from records it makes at start from a fixed
seed, keeping rate changes in memory. One user: demo / demo123.
Usage: python3 stubs/server.py PORT
"""
import json, os, random, sys, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

USER, PASSWORD = "demo", "demo123"
TOKENS = set()
COVER = open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "cover.png"), "rb").read()

seed = random.Random(7)
AUTHORS = [{"id": i, "name": n, "rate": seed.randint(0, 5)}
           for i, n in enumerate(["Alda", "Bruno", "Chen Li", "Dara"], start=1)]
VIDEOS = []
for i in range(1, 49):
    VIDEOS.append({
        "id": i, "name": f"clip_{i:02d}.mp4",
        "desc": "" if i % 7 == 0 else f"Video {i} by {AUTHORS[i % 4]['name']}",
        "coverSrc": "/media/cover.png",
        "playSrc": None if i in (5, 30) else f"/media/video_{i}.mp4",
        "rate": seed.randint(0, 5), "like": seed.random() < 0.5, "favor": seed.random() < 0.3,
        "status": seed.choice(["new", "watched", "archived"]), "author": AUTHORS[i % 4]["id"],
    })


def page(rows, q):
    limit, number = int(q.get("limit", 20)), int(q.get("page", 1))
    return {"count": len(rows), "results": rows[(number - 1) * limit:number * limit]}


def flag(value):
    return value.lower() in ("true", "1")


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def absolute(self, video):
        base = f"http://{self.headers['Host']}"
        return dict(video, **{k: base + video[k] for k in ("coverSrc", "playSrc") if video[k]})

    def route(self, method):
        url = urlparse(self.path)
        parts = url.path.strip("/").split("/")
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/media/cover.png":
            return self.send(200, COVER, "image/png")
        if parts[0] != "api":
            return self.send(404, {"detail": "Not found."})
        body = {}
        if method in ("POST", "PATCH"):
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if parts[1:] == ["login"] and method == "POST":
            if body.get("username") != USER or body.get("password") != PASSWORD:
                return self.send(400, {"detail": "Unable to log in with provided credentials."})
            token = uuid.uuid4().hex
            TOKENS.add(token)
            return self.send(200, {"token": token})
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("Token ") or auth[6:] not in TOKENS:
            return self.send(401, {"detail": "Authentication credentials were not provided."})
        table = {"videos": VIDEOS, "authors": AUTHORS}.get(parts[1])
        if table is None:
            return self.send(404, {"detail": "Not found."})
        if len(parts) == 3 and method == "PATCH":
            row = next((r for r in table if str(r["id"]) == parts[2]), None)
            if row is None:
                return self.send(404, {"detail": "Not found."})
            row["rate"] = int(body["rate"])
            return self.send(200, self.absolute(row) if table is VIDEOS else row)
        if len(parts) != 2 or method != "GET":
            return self.send(405, {"detail": "Method not allowed."})
        search = q.get("search", "").lower()
        if table is AUTHORS:
            return self.send(200, page([a for a in AUTHORS if search in a["name"].lower()], q))
        rows = [v for v in VIDEOS if search in v["name"].lower() or search in v["desc"].lower()]
        checks = [("rate", lambda v, x: v["rate"] == int(x)), ("rate__gte", lambda v, x: v["rate"] >= int(x)),
                  ("rate__lte", lambda v, x: v["rate"] <= int(x)), ("like", lambda v, x: v["like"] == flag(x)),
                  ("favor", lambda v, x: v["favor"] == flag(x)), ("status", lambda v, x: v["status"] == x),
                  ("author", lambda v, x: v["author"] == int(x))]
        for key, check in checks:
            if key in q:
                rows = [v for v in rows if check(v, q[key])]
        if flag(q.get("random", "")):
            rows = random.sample(rows, len(rows))
        return self.send(200, page([self.absolute(v) for v in rows], q))

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PATCH(self):
        self.route("PATCH")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8000
    print(f"stub video server on http://127.0.0.1:{port}/api/ (user {USER}, password {PASSWORD})", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
