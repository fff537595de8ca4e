#!/usr/bin/env python3
"""Game-server stand-in for DoStuff's price capture (test double, Python 3 standard library only).

It is NOT the game and NOT part of the program. It sends synthetic market messages over TCP
port 5555 in the framing that the program's decoder reads (domain/model/prices/wire):
each message is a frame = varint length + body, the body holding the `Any` envelope
{1: "type.ankama.com/<3-letter name>", 2: payload}. Per session it sends
  - a catalogue of item averages (PriceRecognizer: payload >= 20,000 bytes, >= 1,000
    entries `1: {3: item, 5: average}`),
  - a resource listing (`{1: item, 3: mode, 2: {6: packed [lot1, lot10, lot100, lot1000]}}`),
and the client sends the server-selection message first (ServerDetector: `22 03 08 <id>`
in a segment of at most 32 bytes, towards port 5555).

Prices move a little from one session to the next, so each session is a new observation.

  server: python3 game_server.py server [--bind 10.55.55.2] [--port 5555] [--items 1,2,3] [--listed 3001,3002]
  client: python3 game_server.py client [--connect 10.55.55.2] [--port 5555] [--server 295]
              [--sessions 40] [--interval 15]
The capture skips loopback, so stubs/gameserver/netns.sh runs the server in a network
namespace behind a veth pair and the client in the machine's own namespace.
"""

import argparse
import socket
import struct
import sys
import time

TYPE_PREFIX = b"type.ankama.com/"
CATALOGUE_ENTRIES = 1200  # >= 1,000 entries, and ~24 kB >= the 20,000-byte catalogue floor
# Item ids of the game-data stand-in's data set (stubs/gamedata/data.json): its equipment and resources.
DEFAULT_ITEMS = ",".join(str(i) for i in [*range(2001, 2004), *range(2011, 2014), *range(2021, 2024), *range(2031, 2034),
                                          *range(2041, 2045), 2051, 2052, 2053, 2061, 2062, *range(2071, 2074),
                                          *range(2081, 2084), *range(2091, 2096), *range(3001, 3016)])
DEFAULT_LISTED = ",".join(str(i) for i in range(3001, 3016))


def varint(value):
    out = bytearray()
    while True:
        byte = value & 0x7F
        value >>= 7
        if value:
            out.append(byte | 0x80)
        else:
            out.append(byte)
            return bytes(out)


def field_varint(number, value):
    return varint(number << 3) + varint(value)


def field_bytes(number, data):
    return varint((number << 3) | 2) + varint(len(data)) + data


def field_fixed64(number, value):
    return varint((number << 3) | 1) + struct.pack("<Q", value)


def frame(type_name, payload):
    """One length-prefixed frame holding the Any envelope; the type URL is 19 bytes long."""
    name = type_name.encode("ascii")
    assert len(TYPE_PREFIX + name) == 19, "the decoder aligns on a 19-byte type URL"
    body = field_bytes(1, TYPE_PREFIX + name) + field_bytes(2, payload)
    return varint(len(body)) + body


def catalogue_payload(items, session):
    """The full market catalogue: every entry is field 1 {3: item id, 5: average, 7: time}."""
    ids = list(items)
    filler = 100_000
    while len(ids) < CATALOGUE_ENTRIES:
        if filler not in items:
            ids.append(filler)
        filler += 1
    now = int(time.time() * 1000)
    entries = []
    for index, item in enumerate(ids):
        average = 1_000 + (item * 37) % 50_000 + session * (index % 5 + 1) * 10
        entries.append(field_bytes(1, field_varint(3, item) + field_varint(5, average) + field_fixed64(7, now)))
    return b"".join(entries)


def listing_payload(item, session):
    """One resource consultation: item, mode, one offer whose field 6 packs the four lot prices."""
    unit = 100 + (item * 13) % 900 + session * 3
    lots = [unit, unit * 10 - 50, unit * 100 - 900, unit * 1000 - 12_000]
    packed = b"".join(varint(v) for v in lots)
    return field_varint(1, item) + field_varint(3, 1) + field_bytes(2, field_bytes(6, packed))


def selection_payload(server_id):
    """The server selection the client sends: field 4 (length 3) = {1: server id}."""
    inner = field_varint(1, server_id)
    message = bytes([0x22, len(inner)]) + inner
    return varint(len(message)) + message


def serve(args):
    items = [int(v) for v in args.items.split(",") if v.strip()]
    listed_items = [int(v) for v in args.listed.split(",") if v.strip()] or items
    listener = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    listener.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    listener.bind((args.bind, args.port))
    listener.listen(4)
    log("server", "listening on %s:%d" % (args.bind, args.port))
    session = 0
    deadline = time.time() + args.lifetime
    listener.settimeout(5)
    while time.time() < deadline:
        try:
            connection, peer = listener.accept()
        except socket.timeout:
            continue
        session += 1
        with connection:
            connection.settimeout(10)
            try:
                hello = connection.recv(64)  # the client's server selection
                log("server", "session %d from %s, selection %s" % (session, peer[0], hello.hex()))
                connection.sendall(frame("cat", catalogue_payload(items, session)))
                time.sleep(0.2)
                listed = listed_items[session % len(listed_items)]
                connection.sendall(frame("lst", listing_payload(listed, session)))
                log("server", "sent a catalogue and a listing of item %d" % listed)
                time.sleep(1)
            except OSError as failure:
                log("server", "session %d ended: %s" % (session, failure))
    log("server", "lifetime over, stopping")


def client(args):
    for session in range(1, args.sessions + 1):
        try:
            with socket.create_connection((args.connect, args.port), timeout=10) as connection:
                connection.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
                connection.sendall(selection_payload(args.server))
                received = 0
                while True:
                    chunk = connection.recv(65536)
                    if not chunk:
                        break
                    received += len(chunk)
                log("client", "session %d: selected server %d, received %d bytes" % (session, args.server, received))
        except OSError as failure:
            log("client", "session %d failed: %s" % (session, failure))
        if session < args.sessions:
            time.sleep(args.interval)


def log(who, text):
    sys.stderr.write("[game-%s] %s\n" % (who, text))
    sys.stderr.flush()


def main():
    parser = argparse.ArgumentParser(description="DoStuff game-server stand-in")
    sub = parser.add_subparsers(dest="mode", required=True)
    s = sub.add_parser("server")
    s.add_argument("--bind", default="10.55.55.2")
    s.add_argument("--port", type=int, default=5555)
    s.add_argument("--items", default=DEFAULT_ITEMS, help="item ids placed first in the catalogue")
    s.add_argument("--listed", default=DEFAULT_LISTED, help="resource ids the listings cycle through")
    s.add_argument("--lifetime", type=int, default=3600, help="seconds before the server stops by itself")
    c = sub.add_parser("client")
    c.add_argument("--connect", default="10.55.55.2")
    c.add_argument("--port", type=int, default=5555)
    c.add_argument("--server", type=int, default=295, help="game server id sent in the selection")
    c.add_argument("--sessions", type=int, default=40)
    c.add_argument("--interval", type=float, default=15)
    args = parser.parse_args()
    serve(args) if args.mode == "server" else client(args)


if __name__ == "__main__":
    main()
