#!/usr/bin/env python3
"""Game-data API stand-in for dostuff (Python 3, standard library only).

Stands in for the public game-data web API that DofusDbClient reads, so the catalogue sync
(Encyclopedia > "Récupérer les items", Settings > game data) runs against this machine.
It serves the small data set in data.json, beside this file:

  GET /version                 the game data version, as a JSON string
  GET /characteristics, /item-types, /effects, /items, /recipes, /jobs, /item-sets,
      /breeds, /spell-variants, /spells, /spell-levels
                               {"total", "limit", "skip", "data"} pages

Paging honours $limit (default 10, at most 50) and $skip; "total" counts the rows that
match the filters. Any "<field>[$in][]=<value>" parameter (typeId[$in][], id[$in][], ...)
keeps only the rows whose field is one of the given values.

Usage:  python3 stubs/gamedata/gamedata_stub.py [port]        (default port 8091)
Point the program at it with  -Ddostuff.gamedata.url=http://127.0.0.1:8091
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")
DEFAULT_LIMIT = 10
MAX_LIMIT = 50

with open(DATA_FILE, encoding="utf-8") as f:
    DATA = json.load(f)
VERSION = DATA.pop("version")


def page(rows, query):
    """Filters rows by every [$in][] parameter, then cuts the page asked by $skip / $limit."""
    for key, values in query.items():
        if key.endswith("[$in][]"):
            field = key[: -len("[$in][]")]
            wanted = set(values)
            rows = [r for r in rows if str(r.get(field)) in wanted]
    try:
        limit = min(max(int(query.get("$limit", [DEFAULT_LIMIT])[0]), 0), MAX_LIMIT)
        skip = max(int(query.get("$skip", ["0"])[0]), 0)
    except ValueError:
        return None
    return {"total": len(rows), "limit": limit, "skip": skip, "data": rows[skip: skip + limit]}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        name = url.path.strip("/")
        if name == "version":
            return self.reply(200, VERSION)
        if name not in DATA:
            return self.reply(404, {"name": "NotFound", "message": f"Page not found: /{name}"})
        body = page(DATA[name], parse_qs(url.query, keep_blank_values=True))
        if body is None:
            return self.reply(400, {"name": "BadRequest", "message": "$limit and $skip must be integers"})
        self.reply(200, body)

    def reply(self, status, payload):
        raw = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8091
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"game-data stand-in on http://127.0.0.1:{port} (version {VERSION})", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
