#!/usr/bin/env python3
"""Price-service stand-in for DoStuff (test double, Python 3 standard library only).

It is NOT part of the program: it stands in for the price web service that
PriceServiceRepositoryImpl and ClientAnalyticsRepositoryImpl call, so that price sync,
price contribution and the usage heartbeat can run against this machine. Point the
program at it with -Ddostuff.prices.url=http://127.0.0.1:8787

Endpoints (JSON as the program's DTOs in data/prices/dto read and write it):
  GET  /prices/{serverId}/version            -> {version, updatedAt, itemCount}
  GET  /v2/prices/{serverId}[?after=<ver>]   -> 304 when If-None-Match names the current
       version; else {server:{id,name}, version, updatedAt, items:[...], reset, deleted},
       gzipped when the request accepts gzip. With a known ?after= it sends only what
       changed since that version (reset=false).
  POST /prices/{serverId}/observations       -> {accepted:{averages,listings}, version},
       or 400 {error}. Accepted prices change the catalogue and its version.
  POST /clients/heartbeat                    -> 204, recording the client.
  GET  /clients                              -> the recorded heartbeats (to check them).

Everything it is sent is kept in a JSON state file (--state) and served back. When a
server's catalogue changes it publishes the new version on dostuff/v2/prices/<serverId>
through the MQTT broker by calling `mosquitto_pub` (skipped with a log line when absent).

Run:  python3 stubs/prices/price_service.py [--port 8787] [--seed stubs/prices/seed.json]
          [--state /tmp/dostuff-price-service.json] [--mqtt-host 127.0.0.1] [--mqtt-port 1883]
"""

import argparse
import datetime
import gzip
import json
import os
import re
import shutil
import subprocess
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

# The servers the program knows (domain/model/prices/GameServer.kt).
SERVERS = {
    50: "Ombre", 290: "Tal Kasha", 291: "Imagiro", 292: "Orukam", 293: "Tylezia",
    294: "Hell Mina", 295: "Draconiros", 350: "Rafal", 351: "Brial", 352: "Salar",
    353: "Dakal", 354: "Mikhal", 355: "Kourial", 800: "Shukrute",
}
MAX_KAMAS = 2_000_000_000


def now_iso():
    return datetime.datetime.now(datetime.timezone.utc).isoformat(timespec="milliseconds").replace("+00:00", "Z")


def iso_ok(text):
    try:
        datetime.datetime.fromisoformat(text.replace("Z", "+00:00"))
        return True
    except (AttributeError, ValueError):
        return False


class Store:
    """All catalogues and heartbeats, saved to the state file after every change."""

    def __init__(self, path):
        self.path = path
        self.lock = threading.Lock()
        self.servers = {}   # "id" -> {"seq": int, "updatedAt": str|None, "items": {"itemId": item}, "batches": [..]}
        self.clients = {}   # clientId -> {"version", "userAgent", "firstSeen", "lastSeen", "count"}
        if path and os.path.exists(path):
            with open(path, encoding="utf-8") as f:
                data = json.load(f)
            self.servers = data.get("servers", {})
            self.clients = data.get("clients", {})

    def save(self):
        if not self.path:
            return
        temporary = self.path + ".part"
        with open(temporary, "w", encoding="utf-8") as f:
            json.dump({"servers": self.servers, "clients": self.clients}, f, indent=1)
        os.replace(temporary, self.path)

    def server(self, server_id):
        return self.servers.setdefault(str(server_id), {"seq": 0, "updatedAt": None, "items": {}, "batches": []})

    @staticmethod
    def version_of(state):
        return "v%d" % state["seq"]

    def seed(self, seed):
        """Loads {"serverId": [{"id", "name"?, "average"?, "lots"?}]} into servers still empty."""
        with self.lock:
            for server_id, items in seed.items():
                state = self.server(int(server_id))
                if state["items"]:
                    continue
                at = now_iso()
                state["seq"] += 1
                for item in items:
                    entry = {"id": int(item["id"]), "updatedAt": at, "seq": state["seq"]}
                    if item.get("name"):
                        entry["name"] = item["name"]
                    if item.get("average") is not None:
                        entry["average"] = {"price": int(item["average"]), "at": at}
                    if item.get("lots") is not None:
                        entry["listing"] = {"lots": [int(v) for v in item["lots"]], "at": at}
                    state["items"][str(entry["id"])] = entry
                state["updatedAt"] = at
            self.save()


def validate_observations(body):
    """Returns an error text for a body the service can't take, else None."""
    if not isinstance(body, dict):
        return "the body is not a JSON object"
    if not isinstance(body.get("client"), str) or not body["client"]:
        return "client is required"
    if not isinstance(body.get("observedAt"), str) or not iso_ok(body["observedAt"]):
        return "observedAt must be an ISO-8601 instant"
    if body.get("batchId") is not None and not isinstance(body["batchId"], str):
        return "batchId must be a string"
    for average in body.get("averages", []) or []:
        if not isinstance(average, dict) or not isinstance(average.get("id"), int) or average["id"] <= 0:
            return "each average needs a positive id"
        if not isinstance(average.get("price"), int) or not 0 <= average["price"] <= MAX_KAMAS:
            return "average %s has no valid price" % average.get("id")
        if average.get("at") is not None and not iso_ok(average["at"]):
            return "average %s has an invalid at" % average["id"]
    for listing in body.get("listings", []) or []:
        if not isinstance(listing, dict) or not isinstance(listing.get("id"), int) or listing["id"] <= 0:
            return "each listing needs a positive id"
        lots = listing.get("lots")
        if not isinstance(lots, list) or not lots or not all(isinstance(v, int) and 0 <= v <= MAX_KAMAS for v in lots):
            return "listing %s has no valid lots" % listing.get("id")
        if listing.get("at") is not None and not iso_ok(listing["at"]):
            return "listing %s has an invalid at" % listing["id"]
    return None


class Handler(BaseHTTPRequestHandler):
    server_version = "dostuff-price-stand-in/1"
    # Keep-alive, as the program's HTTP client expects of a 1.1 server; every answer has a length.
    protocol_version = "HTTP/1.1"
    store = None
    mqtt = None

    # ---- helpers ---------------------------------------------------------------------------
    def send_json(self, status, value, allow_gzip=False):
        data = json.dumps(value, separators=(",", ":")).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        if allow_gzip and "gzip" in self.headers.get("Accept-Encoding", "").lower():
            data = gzip.compress(data)
            self.send_header("Content-Encoding", "gzip")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_json(self):
        raw = self.body
        if self.headers.get("Content-Encoding", "").lower() == "gzip":
            raw = gzip.decompress(raw)
        return json.loads(raw.decode("utf-8"))

    def server_id(self, text):
        server_id = int(text)
        if server_id not in SERVERS:
            self.send_json(404, {"error": "unknown server %d" % server_id})
            return None
        return server_id

    def log_message(self, fmt, *args):
        sys.stderr.write("[price-service] %s %s\n" % (self.address_string(), fmt % args))

    # ---- routes ----------------------------------------------------------------------------
    def do_GET(self):
        url = urlparse(self.path)
        match = re.fullmatch(r"/prices/(\d+)/version", url.path)
        if match:
            server_id = self.server_id(match.group(1))
            if server_id is None:
                return
            with self.store.lock:
                state = self.store.server(server_id)
                body = {"version": Store.version_of(state), "updatedAt": state["updatedAt"], "itemCount": len(state["items"])}
            return self.send_json(200, body)
        match = re.fullmatch(r"/v2/prices/(\d+)", url.path)
        if match:
            server_id = self.server_id(match.group(1))
            if server_id is None:
                return
            return self.catalogue(server_id, parse_qs(url.query).get("after", [None])[0])
        if url.path == "/clients":
            with self.store.lock:
                return self.send_json(200, self.store.clients)
        self.send_json(404, {"error": "no such endpoint"})

    def catalogue(self, server_id, after):
        with self.store.lock:
            state = self.store.server(server_id)
            version = Store.version_of(state)
            tags = [t.strip().strip('"') for t in self.headers.get("If-None-Match", "").split(",") if t.strip()]
            if version in tags:
                self.send_response(304)
                self.send_header("ETag", '"%s"' % version)
                self.send_header("Content-Length", "0")
                self.end_headers()
                return
            since = None
            if after and re.fullmatch(r"v\d+", after) and 0 < int(after[1:]) <= state["seq"]:
                since = int(after[1:])
            items = [
                {k: v for k, v in item.items() if k != "seq"}
                for item in state["items"].values()
                if since is None or item["seq"] > since
            ]
            body = {
                "server": {"id": server_id, "name": SERVERS[server_id]},
                "version": version,
                "updatedAt": state["updatedAt"],
                "items": items,
                "reset": since is None,
                "deleted": [],
            }
        self.send_json(200, body, allow_gzip=True)

    def do_POST(self):
        # The whole body is read first, so the connection stays usable whatever the answer.
        length = int(self.headers.get("Content-Length") or 0)
        self.body = self.rfile.read(length) if length else b""
        url = urlparse(self.path)
        if url.path == "/clients/heartbeat":
            return self.heartbeat()
        match = re.fullmatch(r"/prices/(\d+)/observations", url.path)
        if match:
            server_id = self.server_id(match.group(1))
            if server_id is None:
                return
            return self.observations(server_id)
        self.send_json(404, {"error": "no such endpoint"})

    def heartbeat(self):
        try:
            body = self.read_json()
        except (ValueError, OSError):
            return self.send_json(400, {"error": "the body is not JSON"})
        if not isinstance(body, dict) or not isinstance(body.get("clientId"), str) or not body["clientId"]:
            return self.send_json(400, {"error": "clientId is required"})
        at = now_iso()
        with self.store.lock:
            client = self.store.clients.setdefault(body["clientId"], {"firstSeen": at, "count": 0})
            client.update(version=body.get("version"), userAgent=self.headers.get("User-Agent"), lastSeen=at)
            client["count"] += 1
            self.store.save()
        self.send_response(204)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def observations(self, server_id):
        try:
            body = self.read_json()
        except (ValueError, OSError):
            return self.send_json(400, {"error": "the body is not JSON"})
        error = validate_observations(body)
        if error:
            return self.send_json(400, {"error": error})
        averages = body.get("averages") or []
        listings = body.get("listings") or []
        changed = False
        with self.store.lock:
            state = self.store.server(server_id)
            batch = body.get("batchId")
            # A batch sent again (the program's outbox retries) is answered without applying it twice.
            if batch is None or batch not in state["batches"]:
                if averages or listings:
                    at = now_iso()
                    state["seq"] += 1
                    for average in averages:
                        item = self.item(state, average, at)
                        item["average"] = {"price": average["price"], "at": average.get("at") or body["observedAt"]}
                    for listing in listings:
                        item = self.item(state, listing, at)
                        item["listing"] = {"lots": listing["lots"], "at": listing.get("at") or body["observedAt"]}
                    state["updatedAt"] = at
                    changed = True
                if batch is not None:
                    state["batches"] = (state["batches"] + [batch])[-1000:]
                self.store.save()
            version = Store.version_of(state)
        self.send_json(200, {"accepted": {"averages": len(averages), "listings": len(listings)}, "version": version})
        if changed:
            self.mqtt.publish(server_id, version)

    @staticmethod
    def item(state, observed, at):
        item = state["items"].setdefault(str(observed["id"]), {"id": observed["id"]})
        if observed.get("name"):
            item["name"] = observed["name"]
        item["updatedAt"] = at
        item["seq"] = state["seq"]
        return item


class Mqtt:
    """Publishes catalogue changes with mosquitto_pub, when it is installed."""

    def __init__(self, host, port):
        self.host, self.port = host, port
        self.command = shutil.which("mosquitto_pub")

    def publish(self, server_id, version):
        topic = "dostuff/v2/prices/%d" % server_id
        if not self.command:
            sys.stderr.write("[price-service] mosquitto_pub not found; %s not published\n" % topic)
            return
        result = subprocess.run(
            [self.command, "-h", self.host, "-p", str(self.port), "-q", "1", "-t", topic, "-m", version],
            capture_output=True, text=True, timeout=10,
        )
        if result.returncode != 0:
            sys.stderr.write("[price-service] publishing %s failed: %s\n" % (topic, result.stderr.strip()))
        else:
            sys.stderr.write("[price-service] published %s on %s\n" % (version, topic))


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="DoStuff price-service stand-in")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8787)
    parser.add_argument("--state", default=os.path.join(os.environ.get("TMPDIR", "/tmp"), "dostuff-price-service.json"))
    parser.add_argument("--seed", default=os.path.join(here, "seed.json"), help="initial catalogues; '' for none")
    parser.add_argument("--mqtt-host", default="127.0.0.1")
    parser.add_argument("--mqtt-port", type=int, default=1883)
    args = parser.parse_args()

    Handler.store = Store(args.state)
    Handler.mqtt = Mqtt(args.mqtt_host, args.mqtt_port)
    if args.seed and os.path.exists(args.seed):
        with open(args.seed, encoding="utf-8") as f:
            Handler.store.seed(json.load(f))
    httpd = ThreadingHTTPServer((args.host, args.port), Handler)
    sys.stderr.write("[price-service] listening on http://%s:%d (state %s)\n" % (args.host, args.port, args.state))
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
