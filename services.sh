#!/usr/bin/env bash
# Starts and stops, on loopback, what the library needs: Redis as a one-node cluster (port 7379)
# and the SMS provider's stand-in stubs/SmsProviderStub.java (port 18090).
#   bash services.sh start | stop | test
# test starts both, runs the tests and stops both. Logs stay in /tmp/cube-sms-services.
set -eu
cd "$(dirname "$0")"
RUN=/tmp/cube-sms-services

wait_for() {
    for _ in $(seq 100); do
        if eval "$1" >/dev/null 2>&1; then return 0; fi
        sleep 0.2
    done
    echo "timed out waiting for: $1" >&2
    return 1
}

start() {
    mkdir -p "$RUN"
    rm -f "$RUN/nodes.conf"
    redis-server --port 7379 --bind 127.0.0.1 --cluster-enabled yes --cluster-config-file "$RUN/nodes.conf" \
        --dir "$RUN" --save '' --daemonize yes --logfile "$RUN/redis.log"
    wait_for "redis-cli -p 7379 ping"
    redis-cli -p 7379 cluster addslotsrange 0 16383 >/dev/null
    wait_for "redis-cli -p 7379 cluster info | grep -q cluster_state:ok"

    mvn -B -q dependency:build-classpath -Dmdep.outputFile="$RUN/cp"
    nohup java -cp "$(cat "$RUN/cp")" stubs/SmsProviderStub.java 18090 >"$RUN/stub.log" 2>&1 &
    echo $! >"$RUN/stub.pid"
    wait_for "(exec 3<>/dev/tcp/127.0.0.1/18090)"
}

stop() {
    if [ -f "$RUN/stub.pid" ]; then kill "$(cat "$RUN/stub.pid")" 2>/dev/null || true; rm -f "$RUN/stub.pid"; fi
    redis-cli -p 7379 shutdown nosave >/dev/null 2>&1 || true
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    test)
        trap stop EXIT
        start
        mvn -B package -Dcube.sms.endpoint=127.0.0.1:18090
        ;;
    *) echo "usage: bash services.sh start | stop | test" >&2; exit 2 ;;
esac
