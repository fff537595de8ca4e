#!/usr/bin/env bash
# Game-server stand-in behind a veth pair, for DoStuff's price capture (test set-up, not part of
# the program). The capture skips loopback interfaces, so the stand-in (game_server.py) runs in
# its own network namespace and the client that talks to it runs in this machine's namespace:
# their traffic crosses the veth pair, where the program's libpcap capture sees it.
#
#   host namespace  dostuff-veth0 10.55.55.1/24  <-->  dostuff-veth1 10.55.55.2/24  namespace dostuff-game
#                   (client, capture)                   (server on TCP 5555)
#
# Usage (as root):
#   stubs/gameserver/netns.sh start [SERVER_ID]   create the pair, start server and client (background)
#   stubs/gameserver/netns.sh client [SERVER_ID]  run one more client in the foreground
#   stubs/gameserver/netns.sh stop                stop them and remove the namespace and the pair
# The client sends the server selection for SERVER_ID (default 295, Draconiros: choose the same
# server in Settings), then receives a catalogue and a listing; it repeats every
# $DOSTUFF_GAME_INTERVAL seconds (default 15), $DOSTUFF_GAME_SESSIONS times (default 40).
# Logs and pid files go to $DOSTUFF_GAME_DIR (default /tmp/dostuff-game).
set -euo pipefail

HERE="$(cd "$(dirname "$0")" && pwd)"
NS=dostuff-game
HOST_IF=dostuff-veth0
NS_IF=dostuff-veth1
HOST_IP=10.55.55.1
NS_IP=10.55.55.2
DIR="${DOSTUFF_GAME_DIR:-/tmp/dostuff-game}"
SERVER_ID="${2:-295}"
PYTHON="$(command -v python3)"

up() {
    # The program reads the traffic through Debian's libpcap (pcap4j).
    if ! ls /usr/lib/*/libpcap.so.0.8 >/dev/null 2>&1; then
        apt-get update -qq
        DEBIAN_FRONTEND=noninteractive apt-get install -y -qq libpcap0.8 >/dev/null
    fi
    mkdir -p "$DIR"
    ip netns list | grep -qw "$NS" || ip netns add "$NS"
    if ! ip link show "$HOST_IF" >/dev/null 2>&1; then
        ip link add "$HOST_IF" type veth peer name "$NS_IF"
        ip link set "$NS_IF" netns "$NS"
    fi
    ip addr replace "$HOST_IP/24" dev "$HOST_IF"
    ip link set "$HOST_IF" up
    ip netns exec "$NS" ip addr replace "$NS_IP/24" dev "$NS_IF"
    ip netns exec "$NS" ip link set "$NS_IF" up
    ip netns exec "$NS" ip link set lo up
}

start_server() {
    stop_pid server
    ip netns exec "$NS" "$PYTHON" "$HERE/game_server.py" server --bind "$NS_IP" --port 5555 \
        >"$DIR/server.log" 2>&1 &
    echo $! >"$DIR/server.pid"
    for _ in $(seq 1 50); do
        ip netns exec "$NS" ss -ltn 2>/dev/null | grep -q ":5555" && return 0
        sleep 0.1
    done
    echo "the game-server stand-in did not start; see $DIR/server.log" >&2
    return 1
}

start_client() {
    stop_pid client
    "$PYTHON" "$HERE/game_server.py" client --connect "$NS_IP" --port 5555 --server "$SERVER_ID" \
        --sessions "${DOSTUFF_GAME_SESSIONS:-40}" --interval "${DOSTUFF_GAME_INTERVAL:-15}" \
        >"$DIR/client.log" 2>&1 &
    echo $! >"$DIR/client.pid"
}

stop_pid() {
    if [ -s "$DIR/$1.pid" ]; then
        kill "$(cat "$DIR/$1.pid")" 2>/dev/null || true
        rm -f "$DIR/$1.pid"
    fi
}

case "${1:-start}" in
    start)
        up
        start_server
        start_client
        echo "game-server stand-in on $NS_IP:5555 (namespace $NS), client in this namespace via $HOST_IF;"
        echo "logs: $DIR/server.log $DIR/client.log"
        ;;
    client)
        "$PYTHON" "$HERE/game_server.py" client --connect "$NS_IP" --port 5555 --server "$SERVER_ID" --sessions 1
        ;;
    stop)
        mkdir -p "$DIR"
        stop_pid client
        stop_pid server
        ip link del "$HOST_IF" 2>/dev/null || true
        ip netns del "$NS" 2>/dev/null || true
        ;;
    *)
        echo "usage: $0 start|client|stop [SERVER_ID]" >&2
        exit 64
        ;;
esac
