#!/usr/bin/env bash
# The Android resource step of the Maven build (run by maven-antrun in generate-sources).
# 1. Unpacks the AARs that maven-dependency copied: their classes into target/classes (test AARs into
#    target/test-classes), their res/ into target/aar-res (aapt v1 wants <item type="id"> for <id/>).
# 2. Builds android-compat.apk, a stand-in "android" package holding only android:lStar (API 31),
#    which Debian's aapt (API 29) lacks and androidx.core's resources use.
# 3. Runs aapt over the app's and the libraries' resources: the libraries' R.java files and
#    target/peltatra.ap_ (resources + assets), which Robolectric loads through test_config.properties.
set -euo pipefail
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW is missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$T/aar-x" "$T/aar-res"
mkdir -p "$T/classes" "$T/test-classes" "$T/aar-x" "$T/aar-res" "$T/generated-sources/aapt"
RES_ARGS=()
PACKAGES=()
unpack() { # $1 = aar, $2 = classes folder, $3 = keep resources (yes/no)
  local aar=$1 out=$2 name x
  name=$(basename "$aar" .aar)
  x="$T/aar-x/$name"
  unzip -q -o "$aar" -d "$x"
  [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d "$out"
  for j in "$x"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
  if [ "$3" = yes ] && [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    cp -r "$x/res" "$T/aar-res/$name"
    find "$T/aar-res/$name" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"( */>)#<item type="id" name="\1"\2#g' {} +
    RES_ARGS+=(-S "$T/aar-res/$name")
  fi
  # A library whose R.txt lists resources needs its own R class (androidx.recyclerview's is committed).
  if [ "$3" = yes ] && [ -s "$x/R.txt" ]; then
    local pkg
    pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && [ "$pkg" != androidx.recyclerview ] && PACKAGES+=("$pkg")
  fi
  return 0
}
for a in "$T"/aar/main/*.aar; do unpack "$a" "$T/classes" yes; done
for a in "$T"/aar/test/*.aar; do [ -f "$a" ] && unpack "$a" "$T/test-classes" no; done

# The one-attribute "android" package for android:lStar, with its real id.
C="$T/android-compat"
mkdir -p "$C/res/values"
cat > "$C/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$C/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$C/AndroidManifest.xml" -S "$C/res" -F "$T/android-compat.apk" 2>&1 | grep -v 'beyond type entryCount' || true

custom=${PACKAGES[0]}
extra=$(IFS=:; echo "${PACKAGES[*]:1}")
rm -f "$T/peltatra.ap_"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${RES_ARGS[@]}" \
  -A src/main/assets \
  -I "$FW" -I "$T/android-compat.apk" \
  -J "$T/generated-sources/aapt" \
  --custom-package "$custom" --extra-packages "$extra" \
  -F "$T/peltatra.ap_" 2>&1 | grep -v 'beyond type entryCount' || true
[ -f "$T/peltatra.ap_" ] || { echo "aapt failed" >&2; exit 1; }

# Where Robolectric finds the app's manifest and resources.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$T" && pwd)/peltatra.ap_
android_custom_package=com.peltatra
PROPS
