#!/bin/bash
# Stops the TimeBox chat server stand-in that start.sh started with the same DATA_DIR.
# Usage: stubs/prosody/stop.sh DATA_DIR
[ -n "$1" ] || { echo "usage: $0 DATA_DIR" >&2; exit 2; }
pidfile="$1/prosody.pid"
[ -s "$pidfile" ] || { echo "not running (no $pidfile)"; exit 0; }
pid=$(cat "$pidfile")
kill "$pid" 2>/dev/null || { rm -f "$pidfile"; exit 0; }
for i in $(seq 1 50); do
	kill -0 "$pid" 2>/dev/null || exit 0
	sleep 0.2
done
echo "chat server (pid $pid) did not stop" >&2
exit 1
