#!/usr/bin/env bash
# Builds the app, starts the stand-in server from stubs/server on 127.0.0.1:80 and runs the tests
# under Robolectric; the server is stopped afterwards.
set -euo pipefail
cd "$(dirname "$0")/.."
npm ci --prefix stubs/server --no-audit --no-fund --loglevel=error
mkdir -p target
# The server's TLS key and certificate for the names in stubs/hosts, and a trust store that holds the
# certificate for the test JVM (see pom.xml)
tls=target/stub-tls
if [ ! -f $tls/trust.p12 ]; then
  mkdir -p $tls
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=chat.example \
    -addext subjectAltName=DNS:chat.example,DNS:media.example,DNS:api.example \
    -keyout $tls/key.pem -out $tls/cert.pem 2>/dev/null
  keytool -importcert -noprompt -alias stub -file $tls/cert.pem -keystore $tls/trust.p12 \
    -storetype PKCS12 -storepass changeit > /dev/null
fi
TLS_KEY=$tls/key.pem TLS_CERT=$tls/cert.pem node stubs/server/server.js > target/stub-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null && break; sleep 0.2; done
mvn -B test "$@"
