#!/usr/bin/env bash
# Elasticsearch stand-in (stubs/elasticsearch): builds it once, starts it in the background, waits until the
# proxy answers and prints the launcher's pid.
# Usage: start.sh PROXY_PORT [NODE_HTTP_PORT] [NODE_TRANSPORT_PORT] [DATA_DIR]
#   defaults: node HTTP = PROXY_PORT+10, node transport = PROXY_PORT+20, data dir /tmp/es-stand-in-PROXY_PORT
# Stop it with stop.sh PROXY_PORT [DATA_DIR]. Log: DATA_DIR/stand-in.log. JVM heap: ES_STAND_IN_HEAP (1g).
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
port="${1:?usage: start.sh PROXY_PORT [NODE_HTTP_PORT] [NODE_TRANSPORT_PORT] [DATA_DIR]}"
http_port="${2:-$((port + 10))}"
transport_port="${3:-$((port + 20))}"
data_dir="${4:-/tmp/es-stand-in-$port}"
mkdir -p "$data_dir"

# Build once (a lock keeps two starts from building at the same time).
(
    flock 9
    if [ ! -s "$here/target/classpath.txt" ] || [ -n "$(find "$here/src" "$here/pom.xml" -newer "$here/target/classpath.txt" 2>/dev/null)" ]; then
        (cd "$here" && { mvn -B -q -o process-classes >"$data_dir/build.log" 2>&1 || mvn -B -q process-classes >"$data_dir/build.log" 2>&1; }) \
            || { cat "$data_dir/build.log" >&2; exit 1; }
    fi
) 9>/tmp/es-stand-in-build.lock

if curl -s -o /dev/null --max-time 2 "http://127.0.0.1:$port/"; then
    echo "port $port already answers; not starting another stand-in" >&2
    exit 1
fi

nohup java -Xms256m -Xmx"${ES_STAND_IN_HEAP:-1g}" -XX:+UseSerialGC -Dlog4j2.formatMsgNoLookups=true \
    -cp "$here/target/classes:$(cat "$here/target/classpath.txt")" \
    stub.elasticsearch.StandIn "$port" "$http_port" "$transport_port" "$data_dir" \
    >"$data_dir/stand-in.log" 2>&1 </dev/null &
pid=$!
echo "$pid" >"$data_dir/pid"

for _ in $(seq 1 180); do
    if ! kill -0 "$pid" 2>/dev/null; then
        echo "stand-in exited; last lines of $data_dir/stand-in.log:" >&2
        tail -30 "$data_dir/stand-in.log" >&2
        exit 1
    fi
    if curl -s -D - -o /dev/null --max-time 2 "http://127.0.0.1:$port/" | grep -qi '^X-Elastic-Product: Elasticsearch'; then
        echo "$pid"
        exit 0
    fi
    sleep 1
done
echo "stand-in did not answer on port $port in 180 s; see $data_dir/stand-in.log" >&2
kill "$pid" 2>/dev/null || true
exit 1
