#!/usr/bin/env bash
# Builds the app, starts the stand-in server from stubs/server on 127.0.0.1:80 and runs the tests
# under Robolectric; the server is stopped afterwards.
set -euo pipefail
cd "$(dirname "$0")/.."
npm ci --prefix stubs/server --no-audit --no-fund --loglevel=error
mkdir -p target
node stubs/server/server.js > target/stub-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null && break; sleep 0.2; done
mvn -B test "$@"
