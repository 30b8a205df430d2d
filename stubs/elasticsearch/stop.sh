#!/usr/bin/env bash
# Elasticsearch stand-in (stubs/elasticsearch): stops the instance that start.sh started on PROXY_PORT.
# Usage: stop.sh PROXY_PORT [DATA_DIR]   (DATA_DIR as given to start.sh, default /tmp/es-stand-in-PROXY_PORT)
set -uo pipefail
port="${1:?usage: stop.sh PROXY_PORT [DATA_DIR]}"
data_dir="${2:-/tmp/es-stand-in-$port}"
[ -s "$data_dir/pid" ] || { echo "no pid file in $data_dir" >&2; exit 0; }
pid="$(cat "$data_dir/pid")"
kill "$pid" 2>/dev/null
for _ in $(seq 1 30); do
    kill -0 "$pid" 2>/dev/null || { rm -f "$data_dir/pid"; exit 0; }
    sleep 1
done
kill -9 "$pid" 2>/dev/null
rm -f "$data_dir/pid"
