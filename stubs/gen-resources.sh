#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AndroidX/Ion/PermissionX AARs that
# target/aar holds, puts their classes on the class paths, compiles src/main/res with Debian's aapt
# into target/resources.ap_ and R classes, and makes the stub back end's certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target; classes=$out/classes; rdir=$out/generated-sources/r
mkdir -p "$classes" "$rdir"
packages=(); resdirs=()
for aar in "$out"/aar/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    resdirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${resdirs[@]}" \
  --extra-packages "$extra" -J "$rdir" -F "$out/resources.ap_"
# one self-signed certificate for every host of stubs/server/hosts, and a trust store holding it
if [ ! -f "$out/stub-server.p12" ]; then
  san=$(head -1 stubs/server/hosts | cut -d' ' -f2- | sed 's/\([^ ]*\)/dns:\1/g; s/ /,/g')
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore "$out/stub-server.p12" -storepass changeit -keypass changeit -dname CN=sdk-stub -ext "SAN=$san" 2>/dev/null
  keytool -exportcert -alias stub -keystore "$out/stub-server.p12" -storepass changeit -file "$out/stub.crt" 2>/dev/null
  keytool -importcert -noprompt -alias stub -file "$out/stub.crt" -storetype PKCS12 \
    -keystore "$out/stub-trust.p12" -storepass changeit 2>/dev/null
fi
