#!/bin/sh
# Stand-in server's self-signed certificate: made once into the build folder given as $1, as the
# server's key store and as the trust store the app's JVM is given (-Djavax.net.ssl.trustStore).
set -e
dir="$1"
[ -f "$dir/standin-trust.jks" ] && exit 0
mkdir -p "$dir"
keytool="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"
"$keytool" -genkeypair -noprompt -keystore "$dir/standin.jks" -storepass standin -keypass standin \
  -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=standin" \
  -ext "SAN=dns:api.example,dns:api.service.example,dns:iapi.app.example,dns:iapi.content.example,dns:iapi.example,dns:iapi.service.example,dns:api.app.example,dns:upload.api.weibo.com,dns:localhost"
"$keytool" -exportcert -keystore "$dir/standin.jks" -storepass standin -alias standin -file "$dir/standin.cer"
"$keytool" -importcert -noprompt -keystore "$dir/standin-trust.jks" -storepass standin -alias standin -file "$dir/standin.cer"
