#!/usr/bin/env bash
# Starts the program with the stand-ins of stubs/ (test set-up, not part of the program):
# the game-data API (port 8091), the price service (8787), the release server (8092, serving the
# installers of $DOSTUFF_RELEASES_DIR, default stubs/releases/files) and, when run as root, the
# MQTT broker. Extra arguments go to the program. The stand-ins stop when the program ends.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q compile -Dmaven.test.skip
releases="${DOSTUFF_RELEASES_DIR:-stubs/releases/files}"
mkdir -p "$releases"
pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
mqtt=()
if [ "$(id -u)" = 0 ]; then
    stubs/mqtt/mosquitto.sh start
    trap 'kill "${pids[@]}" 2>/dev/null || true; stubs/mqtt/mosquitto.sh stop' EXIT
    read -r -a mqtt <<< "$(stubs/mqtt/mosquitto.sh options)"
fi
python3 stubs/gamedata/gamedata_stub.py 8091 & pids+=($!)
python3 stubs/prices/price_service.py --port 8787 & pids+=($!)
python3 stubs/releases/release_server.py --dir "$releases" --port 8092 & pids+=($!)
java "${mqtt[@]}" \
    -Ddostuff.gamedata.url=http://127.0.0.1:8091 \
    -Ddostuff.prices.url=http://127.0.0.1:8787 \
    -Ddostuff.releases.url=http://127.0.0.1:8092 \
    -cp "target/classes:$(cat target/classpath.txt)" fr.selsalin.dostuff.app.MainKt "$@"
