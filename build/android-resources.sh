#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes into target/classes) and runs
# aapt over the app's, Capacitor's and the AARs' resources: target/resources.ap_ for Robolectric,
# and the R classes of the library packages in target/generated-sources/r. It links against the
# framework resources of android-all 14, which Maven unpacks to target/framework: Debian's
# framework-res.apk (API 29) lacks android:lStar, which androidx.core declares.
set -euo pipefail
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/assets" "$T/classes" "$T/generated-sources/r"
res=() pkgs=()
for aar in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 does not take the <id name="..."/> shorthand of newer AARs
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
jar cfM "$T/framework.apk" -C "$T/framework" .
cp -r "$CAP/assets/." src/main/assets/. "$T/assets/"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$T/framework.apk" \
  -S src/main/res -S "$CAP/res" "${res[@]}" -A "$T/assets" -F "$T/resources.ap_" \
  -m -J "$T/generated-sources/r" --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
