#!/bin/bash
# Makes the server stand-in's key store (one certificate naming every host the app calls) and a
# trust store holding that certificate, under target/. Nothing here is committed.
set -e
cd "$(dirname "$0")/../.."
out=target; ks=$out/stub-keystore.p12; ts=$out/stub-truststore.p12
[ -f "$ks" ] && [ -f "$ts" ] && exit 0
mkdir -p $out; rm -f "$ks" "$ts" $out/stub.cer
san=$(tr -s ' \n' ',' < stubs/server/hosts.txt | sed 's/^,//; s/,$//; s/\([^,]*\)/dns:\1/g')
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
  -ext "SAN=$san" -keystore "$ks" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore "$ks" -storepass changeit -file $out/stub.cer
keytool -importcert -noprompt -alias stub -file $out/stub.cer -keystore "$ts" -storetype PKCS12 -storepass changeit
