#!/usr/bin/env bash
# Android steps of the Maven build (run in generate-sources): unpacks the AARs that Maven
# listed onto the class path, lets Debian's aapt make R for the app and the libraries'
# packages, writes BuildConfig and the test config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r
rm -rf $T/aar $GEN
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $GEN/com/synoza/appdialog $T/android
res=()
pkgs=()
for kind in main test; do
  out=$T/classes
  [ $kind = test ] && out=$T/test-classes
  IFS=: read -ra aars < $T/aars-$kind.txt || true
  for aar in "${aars[@]}"; do
    [ -f "$aar" ] || continue
    d=$T/aar/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    [ $kind = main ] || continue
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] || continue
    # aapt1 knows API 29: drop resources for newer APIs, rewrite the <id> tag it lacks
    rm -rf "$d"/res/*-v3[0-9]* "$d"/res/*-v[4-9][0-9]*
    grep -rlE '<id name=|android:lStar' "$d/res" | xargs -r sed -i -E \
      -e 's#<id name="([^"]*)"[^/>]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' || true
    res+=(-S "$d/res")
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -I $FW \
  -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$extra" \
  -J $GEN -F $T/android/resources.ap_
cat > $GEN/com/synoza/appdialog/BuildConfig.java <<JAVA
package com.synoza.appdialog;

public final class BuildConfig {
    public static final boolean DEBUG = ${APP_DEBUG:-false};
}
JAVA
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=com.synoza.appdialog
PROPS
