#!/usr/bin/env bash
# MQTT broker set-up for DoStuff (test set-up, not part of the program).
#
# Installs Debian's Mosquitto and runs it with
#   - a TLS WebSocket listener on port 443 (RealtimeRepositoryImpl fixes port 443, TLS and
#     WebSocket in its code; only the host is a setting: -Ddostuff.mqtt.host), with a
#     self-signed certificate for this machine (localhost, 127.0.0.1 and the host name);
#   - a plain MQTT listener on 127.0.0.1:1883, where the price-service stand-in publishes
#     with mosquitto_pub.
# It also writes a truststore (the JDK's own CA certificates plus that certificate) and prints
# the JVM options that make the program trust it.
#
# Usage (as root, port 443 is privileged):
#   stubs/mqtt/mosquitto.sh start     install if needed, create the certificate once, start
#   stubs/mqtt/mosquitto.sh stop      stop the broker this script started
#   stubs/mqtt/mosquitto.sh options   print the JVM options for the program
# Files go to $DOSTUFF_MQTT_DIR (default /tmp/dostuff-mqtt).
set -euo pipefail

DIR="${DOSTUFF_MQTT_DIR:-/tmp/dostuff-mqtt}"
WSS_PORT="${DOSTUFF_MQTT_WSS_PORT:-443}"
PLAIN_PORT="${DOSTUFF_MQTT_PORT:-1883}"
STOREPASS=changeit
HOST_NAME="$(hostname)"

options() {
    echo "-Ddostuff.mqtt.host=localhost -Djavax.net.ssl.trustStore=$DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=$STOREPASS -Djavax.net.ssl.trustStoreType=PKCS12"
}

install() {
    if ! command -v mosquitto >/dev/null || ! command -v mosquitto_pub >/dev/null; then
        apt-get update -qq
        DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mosquitto mosquitto-clients >/dev/null
    fi
}

certificate() {
    mkdir -p "$DIR"
    if [ ! -s "$DIR/cert.pem" ] || [ ! -s "$DIR/key.pem" ]; then
        openssl req -x509 -newkey rsa:2048 -nodes -days 825 -sha256 \
            -subj "/CN=$HOST_NAME" \
            -addext "subjectAltName=DNS:localhost,DNS:$HOST_NAME,IP:127.0.0.1,IP:::1" \
            -keyout "$DIR/key.pem" -out "$DIR/cert.pem" 2>/dev/null
        rm -f "$DIR/truststore.p12"
    fi
    if [ ! -s "$DIR/truststore.p12" ]; then
        # The JDK's CA certificates are kept, so trusting this broker drops no other trust.
        java_home="$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")"
        if [ -f "$java_home/lib/security/cacerts" ]; then
            keytool -importkeystore -noprompt -srckeystore "$java_home/lib/security/cacerts" \
                -srcstorepass "$STOREPASS" -destkeystore "$DIR/truststore.p12" \
                -deststoretype PKCS12 -deststorepass "$STOREPASS" >/dev/null 2>&1 || true
        fi
        keytool -importcert -noprompt -alias dostuff-mqtt -file "$DIR/cert.pem" \
            -keystore "$DIR/truststore.p12" -storetype PKCS12 -storepass "$STOREPASS" >/dev/null 2>&1
    fi
    chmod 600 "$DIR/key.pem"
    chmod 755 "$DIR"
}

configure() {
    cat >"$DIR/mosquitto.conf" <<EOF
# Written by stubs/mqtt/mosquitto.sh
pid_file $DIR/mosquitto.pid
persistence false
log_dest file $DIR/mosquitto.log
log_type error
log_type warning
log_type notice
log_type information
allow_anonymous true
# The WebSocket listener is opened after Mosquitto drops its privileges; port 443 needs root.
user root

listener $PLAIN_PORT 127.0.0.1
protocol mqtt

listener $WSS_PORT
protocol websockets
certfile $DIR/cert.pem
keyfile $DIR/key.pem
EOF
}

stop() {
    if [ -s "$DIR/mosquitto.pid" ]; then
        kill "$(cat "$DIR/mosquitto.pid")" 2>/dev/null || true
        rm -f "$DIR/mosquitto.pid"
    fi
}

start() {
    install
    certificate
    configure
    stop
    mosquitto -c "$DIR/mosquitto.conf" -d
    for _ in $(seq 1 50); do
        [ -s "$DIR/mosquitto.pid" ] && break
        sleep 0.1
    done
    echo "Mosquitto: wss://localhost:$WSS_PORT (TLS WebSocket), mqtt://127.0.0.1:$PLAIN_PORT; log $DIR/mosquitto.log"
    echo "JVM options for the program:"
    options
}

case "${1:-start}" in
    start) start ;;
    stop) stop ;;
    options) options ;;
    *) echo "usage: $0 start|stop|options" >&2; exit 64 ;;
esac
