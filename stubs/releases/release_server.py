#!/usr/bin/env python3
"""Release-server stand-in for DoStuff's app update (data/update/AppUpdateService). Python 3, stdlib only.

It describes the installers found in one folder and serves them:

  GET /releases/latest
      200 {"version", "notes", "published": true,
           "assets": [{"platform", "kind": "installer", "fileName", "sizeBytes", "sha256", "downloadUrl"}]}
      404 when the folder holds no installer.
  GET /downloads/{version}/{fileName}
      the bytes of that installer.

An installer is a file of the folder named like the program expects (a letter or digit first, then
letters, digits, '.', '_' or '-'), ending in ".deb" (platform "linux") or ".msi" (platform "windows"),
whose name carries its version as three numbers, e.g. dostuff_1.2.0_amd64.deb. The latest release is
the highest version found; its assets are every installer of that version. Size and SHA-256 are
computed from the files, and the folder is read again on each request.

downloadUrl is {origin}/downloads/{version}/{fileName}, where origin is --origin, or else
"http://" + the Host header the program sent, so it matches the program's own setting.

Run:  python3 stubs/releases/release_server.py --dir /path/to/folder [--port 8091] [--notes "..."]
The program reaches it with:  -Ddostuff.releases.url=http://127.0.0.1:8091
"""

import argparse
import hashlib
import json
import os
import re
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

NAME = re.compile(r"[a-zA-Z0-9][a-zA-Z0-9._-]{0,127}")
VERSION = re.compile(r"(\d+)\.(\d+)\.(\d+)")
PLATFORMS = {".deb": "linux", ".msi": "windows"}

_digests = {}
_lock = threading.Lock()


def sha256_of(path):
    """SHA-256 of a file, kept while its size and modification time stay the same."""
    stat = os.stat(path)
    key = (path, stat.st_size, stat.st_mtime_ns)
    with _lock:
        if key in _digests:
            return _digests[key]
    digest = hashlib.sha256()
    with open(path, "rb") as stream:
        for chunk in iter(lambda: stream.read(1024 * 1024), b""):
            digest.update(chunk)
    value = digest.hexdigest()
    with _lock:
        _digests[key] = value
    return value


def installers(folder):
    """(version tuple, version text, platform, file name, path) for each installer of the folder."""
    found = []
    for name in sorted(os.listdir(folder)):
        path = os.path.join(folder, name)
        extension = os.path.splitext(name)[1].lower()
        if not os.path.isfile(path) or extension not in PLATFORMS or ".." in name or not NAME.fullmatch(name):
            continue
        match = VERSION.search(name)
        if match is None:
            continue
        numbers = tuple(int(part) for part in match.groups())
        found.append((numbers, "%d.%d.%d" % numbers, PLATFORMS[extension], name, path))
    return found


class Handler(BaseHTTPRequestHandler):
    server_version = "DoStuffReleaseStub/1"

    def do_GET(self):
        path = urlsplit(self.path).path
        if path == "/releases/latest":
            self.latest()
        elif path.startswith("/downloads/"):
            self.download(path)
        else:
            self.answer(404, b"not found", "text/plain")

    def latest(self):
        found = installers(self.server.folder)
        if not found:
            self.answer(404, b'{"error":"no release"}', "application/json")
            return
        newest = max(entry[0] for entry in found)
        origin = self.server.origin or "http://" + (self.headers.get("Host") or "%s:%d" % self.server.server_address[:2])
        assets = []
        for numbers, version, platform, name, path in found:
            if numbers != newest:
                continue
            assets.append({
                "platform": platform,
                "kind": "installer",
                "fileName": name,
                "sizeBytes": os.path.getsize(path),
                "sha256": sha256_of(path),
                "downloadUrl": "%s/downloads/%s/%s" % (origin.rstrip("/"), version, name),
            })
        release = {"version": "%d.%d.%d" % newest, "notes": self.server.notes, "published": True, "assets": assets}
        self.answer(200, json.dumps(release).encode("utf-8"), "application/json")

    def download(self, path):
        parts = [unquote(part) for part in path.split("/")[2:]]
        if len(parts) != 2:
            self.answer(404, b"not found", "text/plain")
            return
        version, name = parts
        match = next((entry for entry in installers(self.server.folder) if entry[1] == version and entry[3] == name), None)
        if match is None:
            self.answer(404, b"not found", "text/plain")
            return
        file_path = match[4]
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(os.path.getsize(file_path)))
        self.end_headers()
        with open(file_path, "rb") as stream:
            for chunk in iter(lambda: stream.read(64 * 1024), b""):
                self.wfile.write(chunk)

    def answer(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    parser = argparse.ArgumentParser(description="DoStuff release-server stand-in")
    parser.add_argument("--dir", required=True, help="folder holding the installers")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8091)
    parser.add_argument("--origin", default="", help="origin written in downloadUrl (default: http:// + Host header)")
    parser.add_argument("--notes", default="", help="release notes sent with the latest release")
    args = parser.parse_args()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.folder = os.path.abspath(args.dir)
    server.origin = args.origin
    server.notes = args.notes
    print("release stand-in on http://%s:%d serving %s" % (args.host, args.port, server.folder), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
