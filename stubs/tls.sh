#!/usr/bin/env bash
# Makes the stub server's self-signed certificate for its three host names, and a trust store
# holding it for the JVM that runs the app (-Djavax.net.ssl.trustStore). Kept under target/.
set -euo pipefail
dir=$1/stub-tls
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=backend.example" -ext "SAN=dns:backend.example,dns:updates.example,dns:updates.vendor.example" \
  -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore "$dir/server.p12" -storepass changeit -file "$dir/stub.cer"
keytool -importcert -noprompt -alias stub -file "$dir/stub.cer" \
  -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit
