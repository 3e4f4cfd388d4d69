#!/usr/bin/env bash
# Makes the stand-in HTTPS server's key pair (stubs/server/StubServer.java) with keytool:
# target/stub-server.p12 (the server's key, alias stub-server) and target/stub-truststore.p12 (its
# certificate, which test JVMs trust through -Djavax.net.ssl.trustStore). Both are PKCS12 with
# password "stubserver"; the certificate names every host in stubs/hosts. Does nothing when both
# files exist. Never committed.
set -euo pipefail
cd "$(dirname "$0")/.."
T="target"
PASS="stubserver"
KEYTOOL="keytool"
[ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/keytool" ] && KEYTOOL="$JAVA_HOME/bin/keytool"
if [ -f "$T/stub-server.p12" ] && [ -f "$T/stub-truststore.p12" ]; then
    exit 0
fi
mkdir -p "$T"
rm -f "$T/stub-server.p12" "$T/stub-truststore.p12" "$T/stub-server.crt"
SAN="$(awk '!/^#/ { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/hosts)"
"$KEYTOOL" -genkeypair -alias stub-server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=stub-server" -ext "SAN=$SAN" \
    -storetype PKCS12 -keystore "$T/stub-server.p12" -storepass "$PASS" -keypass "$PASS"
"$KEYTOOL" -exportcert -alias stub-server -keystore "$T/stub-server.p12" -storepass "$PASS" \
    -file "$T/stub-server.crt"
"$KEYTOOL" -importcert -noprompt -alias stub-server -file "$T/stub-server.crt" \
    -storetype PKCS12 -keystore "$T/stub-truststore.p12" -storepass "$PASS"
rm -f "$T/stub-server.crt"
