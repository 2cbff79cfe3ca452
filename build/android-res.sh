#!/usr/bin/env bash
# Generates R.java (app + every library package that has an R.txt) and the binary resource
# apk that Robolectric reads, from src/main/res, src/main/assets and the res/ of every unpacked AAR.
# usage: android-res.sh <basedir> <app-package> [<more R packages, colon-separated>]
set -euo pipefail
B=$1; PKG=$2
T=$B/target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
OUT=$T/generated-sources/r
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }
rm -rf "$OUT" "$T/aar-res" "$T/aar/main" "$T/aar/test"; mkdir -p "$OUT" "$T/aar-res"
# maven-dependency-plugin copied the AAR files (it has no 'aar' unarchiver): unpack each into its own dir
for kind in main test; do
  mkdir -p "$T/aar/$kind"
  for f in "$T/aar/$kind-files"/*.aar; do
    [ -f "$f" ] || continue
    unzip -q -o "$f" -d "$T/aar/$kind/$(basename "$f" .aar)"
  done
done
S_ARGS=(-S "$B/src/main/res")
PKGS=()
for d in "$T"/aar/main/* "$T"/aar/test/*; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    n=$(basename "$d")
    cp -r "$d/res" "$T/aar-res/$n"
    S_ARGS+=(-S "$T/aar-res/$n")
  fi
  if [ -s "$d/R.txt" ] && [ -n "$p" ] && [ "$p" != "$PKG" ]; then PKGS+=("$p"); fi
done
# aapt 10 (Debian) links against API 29 framework-res: drop attributes that API 29 lacks.
grep -rlE 'android:lStar' "$T/aar-res" | xargs -r sed -i -e '/<attr name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//g'
# aapt 1 lacks aapt2's <id name="x"/> shorthand.
grep -rlE '<id name=' "$T/aar-res" | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
PKGS+=($(echo "${3:-}" | tr ':' ' '))
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -I "$FW" "${S_ARGS[@]}" -A "$B/src/main/assets" \
  -J "$OUT" --extra-packages "$EXTRA" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS
echo "android-res: $(echo "$EXTRA" | tr ':' '\n' | wc -l) library R packages, $(( ${#S_ARGS[@]} / 2 )) res dirs"
