#!/usr/bin/env bash
# Wrapper written for this project: runs CMD with the stand-in Ethereum node up; STANDIN_NODE names the node's JSON file.
# Usage: stubs/chain/with-node.sh CMD...   (port: $STANDIN_PORT, else a free one)
set -u
here="$(cd "$(dirname "$0")" && pwd)"
port="${STANDIN_PORT:-$(node -e 'const s=require("net").createServer().listen(0,"127.0.0.1",()=>{console.log(s.address().port);s.close()})')}"
dir="$(mktemp -d)"
node "$here/start.js" --port "$port" >"$dir/node.json" 2>"$dir/node.log" &
pid=$!
stop() {
  kill "$pid" 2>/dev/null
  for _ in $(seq 40); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
  kill -9 "$pid" 2>/dev/null
  rm -rf "$dir"
}
trap stop EXIT
trap 'exit 130' INT
trap 'exit 143' TERM
for _ in $(seq 240); do
  [ "$(wc -l <"$dir/node.json")" -ge 1 ] && break
  if ! kill -0 "$pid" 2>/dev/null; then cat "$dir/node.log" >&2; echo "stand-in node failed to start" >&2; exit 1; fi
  sleep 0.5
done
if [ "$(wc -l <"$dir/node.json")" -lt 1 ]; then cat "$dir/node.log" >&2; echo "stand-in node not ready in 120 s" >&2; exit 1; fi
export STANDIN_NODE="$dir/node.json"
"$@"
