#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs' classes onto the class paths, then makes R and
# the resource package that Robolectric loads with Debian's aapt. Needs unzip, aapt, android-framework-res.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/generated-sources/r $t/classes $t/test-classes
runtime=$(tr ':' '\n' < $t/aar-runtime.txt)
res=() pkgs=()
for aar in $(tr ':' '\n' < $t/aar-test.txt); do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  dest=$t/test-classes
  if grep -qxF "$aar" <<< "$runtime"; then
    dest=$t/classes
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
    [ "$(unzip -p "$d/classes.jar" | grep -ac "${pkg//.//}/R\\$" || true)" -gt 0 ] && pkgs+=("$pkg")
  fi
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*' module-info.class
  done
done
# aapt v1 can't read some of the newer library resource forms: rewrite them in the unpacked copies.
find $t/aar -path '*/res/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
find $t/aar -path '*/res/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
