#!/usr/bin/env bash
# Hands the unpacked AARs (target/aar) on: their classes.jar go to target/classes, their res/ to
# aapt, which makes R for the app and each library package and packs the resources APK that
# Robolectric loads (binary resource mode, through com/android/tools/test_config.properties).
set -euo pipefail
out=$1 framework=$2
root=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out/classes/com/android/tools" "$out/generated-sources/r"
res=(-S "$root/src/main/res") pkgs=()
for file in "$out"/aar/*.aar; do
  aar=${file%.aar}
  if [ ! -d "$aar" ]; then
    unzip -qo "$file" -d "$aar"
    # aapt (v1) knows no <id> tag: write those ids as items
    find "$aar" -path '*/res/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  fi
  [ -f "$aar/classes.jar" ] && (cd "$out/classes" && unzip -qo "$aar/classes.jar" -x 'META-INF/*')
  for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && (cd "$out/classes" && unzip -qo "$jar" -x 'META-INF/*'); done
  if [ -s "$aar/R.txt" ]; then
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
  -I "$framework" -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/resources.ap_"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=bt.com.ssp_ble
PROPS
